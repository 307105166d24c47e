package com.eltenix.analytics.internal.services.abtests;

import com.eltenix.analytics.internal.backend.repository.InvolvedExperiment;
import com.eltenix.analytics.internal.backend.repository.RemoteConfig;
import com.eltenix.analytics.internal.domain.events.abTests.SuitableExperiments;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Asks the backend for the remote config and for an offer; the answers reach the callbacks set
 * here: the config and no-connection callbacks on the thread the requests run on, the offer and
 * user-changed callbacks on the incoming queue.
 */
public interface IAbTestConfigService {

    /**
     * Requests the remote config with the stored versions and the user card.
     */
    void receiveABConfig();

    /**
     * Requests an offer for the suitable experiments.
     */
    void receiveAbBackendOffers();

    void setConfigUpdate(Function1<RemoteConfig, Unit> onConfig);

    /**
     * Also told when the config came later than the config waiting time.
     */
    void setConfigUpdateNoConnection(Function0<Unit> onNoConnection);

    /**
     * Gets the experiments the user joined and the suitable ones the offer was asked for.
     */
    void setOfferUpdate(Function2<List<InvolvedExperiment>, SuitableExperiments, Unit> onOffer);

    void setOfferNoConnection(Function0<Unit> onNoConnection);

    /**
     * Told instead of setOfferUpdate when the active user changed while the offer was requested.
     */
    void setOfferUserChanged(Function1<Throwable, Unit> onUserChanged);
}

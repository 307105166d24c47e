package com.eltenix.analytics.internal.platform.repository;

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener;
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener;

public interface IPlayServiceRepository {

    /**
     * Connects to the Play Store referrer service; the listener receives the install referrer or the
     * reason it is not available.
     */
    void startInstallReferrerConnection(IInstallReferrerStartConnectionListener installReferrerListener);

    /**
     * Closes the connection; the listener hears of the close or of the failure to close.
     */
    void stopInstallReferrerConnection(IInstallReferrerStopConnectionListener installReferrerListener);
}

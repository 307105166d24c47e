/*
 * Reads and writes the active project row by changing the project object held by the state manager
 * and saving it by _id. Device questions are passed on to the device, application, Google, Huawei
 * and Play Store repositories. applyConfig records whether user counting was just turned off, and
 * checkIfNeedRemoveUsersData reads that flag later. Values taken from the config, such as the
 * parameter and currency limits, are read from the state manager's active config on each call and
 * are not cached here.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.events.correncyPayment.Transaction
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.repository.IApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import com.eltenix.analytics.internal.platform.repository.IGoogleApiRepository
import com.eltenix.analytics.internal.platform.repository.IHuaweiApiRepository
import com.eltenix.analytics.internal.platform.repository.IPlayServiceRepository
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.utils.digestHex
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active project row (config, tracking flag, referrer mark) and the device facts read through
 * the platform repositories.
 */
internal class ProjectService(
    private val stateManager: IStateManager,
    private val projectRepository: IRepository,
    private val applicationRepository: IApplicationRepository,
    private val deviceRepository: IDeviceRepository,
    private val googleApiRepository: IGoogleApiRepository,
    private val huaweiApiRepository: IHuaweiApiRepository,
    private val playServiceRepository: IPlayServiceRepository
) : IProjectService {
    /**
     * Only applyConfig sets this, and it keeps its value until the next call, so
     * checkIfNeedRemoveUsersData answers for the most recent config.
     */
    private var needRemoveUsersData = false

    private fun config() = stateManager.activeConfig()

    private fun updateProject(change: (Project) -> Unit) {
        val project = stateManager.getActiveProject()
        change(project)
        projectRepository.updateRow(project)
    }

    override fun applyConfig(config: ConfigEntry) {
        // This is computed before the new config is written, by comparing the active config with
        // the incoming one. It is true only when counting goes from on to off; off to off, on to
        // on and off to on all give false.
        needRemoveUsersData = config().userCounting && !config.userCounting
        updateProject { it.configuration = config.toJson() }
    }

    override fun checkIfNeedRemoveUsersData(): Boolean = needRemoveUsersData

    override fun getDeviceConstants() = with(deviceRepository) {
        DeviceConstants(
            deviceVersionKey = getDeviceVersionKey(),
            osKey = getOsKey(),
            manufacturer = getManufacturer(),
            model = getModel(),
            timezoneOffset = getTimezoneOffset(),
            isRooted = isRooted(),
            userAgent = getUserAgent(),
            deviceType = getDeviceType(),
            androidId = getAndroidId(),
            odin = getODIN(),
            language = getLanguage()
        )
    }

    override fun getDeviceResolution() = with(deviceRepository) {
        DeviceResolution(getScreenDPI(), getScreenResolution(), getScreenInches())
    }

    /**
     * A purchase counts while its purchaseState is 0 (purchased; history records carry none).
     * Order ids, or purchase tokens where a record has no order id, are grouped by productId.
     */
    override fun getActualPurchaseList(purchases: List<JSONObject>): List<Transaction> =
        purchases.filter { it.optInt("purchaseState", 0) == 0 && it.has("productId") }
            .groupBy { it.getString("productId") }
            .map { (productId, items) ->
                Transaction(productId, JSONArray(items.map { it.optString("orderId", it.optString("purchaseToken")) }))
            }

    /**
     * The platform is worked out from the manufacturer on each call, and for Other no advertising
     * id is looked up at all.
     */
    override fun getAdvertisingId(): AdvertisingIdResult = when (getDeviceOwner()) {
        DTDPlatformOwner.Google -> AdvertisingIdResult.from(googleApiRepository.getAdvertisingId())
        DTDPlatformOwner.Huawei -> AdvertisingIdResult.from(huaweiApiRepository.getTokenData())
        DTDPlatformOwner.Other -> AdvertisingIdResult.NoAdvertisingId
    }

    override fun getDeviceIdentifiers(): DeviceIdentifiers = stateManager.getDeviceIdentifiers()

    override fun getDeviceOwner(): DTDPlatformOwner = DTDPlatformOwner.of(deviceRepository.getManufacturer())

    /**
     * This is the limit on how many currency names the resource totals keep, read from the active
     * config on each call.
     */
    override fun getNumberOfCurrencies(): Int = config().currencyCount

    override fun getObfuscatedAccountId(): String {
        // A user without its own id falls back to the device identifier, so every user with no id
        // on one device gets the same hashed value.
        val accountId = stateManager.getActiveUser().userId ?: getDeviceIdentifiers().deviceIdentifier
        return accountId.digestHex("SHA-256")
    }

    override fun getReferrerData(handler: (String) -> Unit) {
        // This is built first so the setup callback can close the connection; its callbacks only
        // log.
        val stopListener = object : IInstallReferrerStopConnectionListener {
            override fun referrerConnectionClosed() = Logger.debug("Install referrer connection closed")
            override fun referrerServiceNoDefinition() = Logger.debug("Install referrer library is missing")
            override fun referrerObjectNotExist() = Logger.debug("Install referrer connection is already gone")
        }
        playServiceRepository.startInstallReferrerConnection(object : IInstallReferrerStartConnectionListener {
            override fun referrerSetupFinished(state: InstallReferrerState) {
                // Only a state that carries referrer data reaches the handler, and the handler
                // runs on the incoming queue instead of inside this callback.
                if (state is InstallReferrerState.InstallReferrerData) {
                    QueueManager.runIncoming { handler(state.installReferrer) }
                } else {
                    Logger.debug("Install referrer is not available: ${state.javaClass.simpleName}")
                }
                // The connection is stopped after every setup result, whether or not a referrer
                // was delivered.
                playServiceRepository.stopInstallReferrerConnection(stopListener)
            }

            // A disconnect only logs: the handler is not called and nothing retries.
            override fun referrerServiceDisconnected() = Logger.debug("Install referrer service disconnected")
        })
    }

    override fun getSDKVersion(): String = applicationRepository.getSdkVersionName()

    override fun getTrackingAvailable(): Boolean = stateManager.getActiveProject().trackingAvailable

    /**
     * Both setters go through updateProject, so the flag is saved at once.
     */
    override fun setTrackingAvailable(available: Boolean) = updateProject { it.trackingAvailable = available }

    override fun isRefererSent(): Boolean = stateManager.getActiveProject().isReferralSent

    override fun setRefererSent(sent: Boolean) = updateProject { it.isReferralSent = sent }

    override fun isUserCounting(): Boolean = config().userCounting

    override fun paramsCount(): Int = config().eventParamsCount

    /**
     * The validator gets the config as it stands at this call, so a later applyConfig reaches the
     * validator only after another call.
     */
    override fun updateValidator() = Validator.updateConfig(config())
}

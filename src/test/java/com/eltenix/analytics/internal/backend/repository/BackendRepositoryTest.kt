/*
 * Drives a BackendRepository built from Network, ContentBuilder with ZstdCompressor and JsonParser
 * against a BackendStub, so each request is encoded, sent and parsed for real before its result is
 * checked. Before each test, API.TEST_PROXY_URL is pointed at the stub. After each test, the stub
 * is stopped and the URL is cleared, so requests only reach the stub and the shared URL does not
 * outlive the test. Results are cast with as to the expected type, so an unexpected result type
 * fails the test with a ClassCastException before any assertion runs.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.ConfigNoConnection
import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.backend.repository.contentbuilder.ContentBuilder
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.datacompression.ZstdCompressor
import com.eltenix.analytics.internal.modues.anticheat.Receipt
import com.eltenix.analytics.internal.network.Network
import com.eltenix.stubs.backend.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** Every BackendRepository request through the real network stack against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BackendRepositoryTest {
    /**
     * App key the stub answers for; the failure test shows that any other key gets status 403.
     */
    private val app = "stub-app-key"
    /**
     * JUnit creates a new instance for each test method, so each test gets its own stub and
     * stub.reports holds only that test's reports.
     */
    private val stub = BackendStub()
    private val repository = BackendRepository(Network(), ContentBuilder(ZstdCompressor()), JsonParser())

    /**
     * The user is always user-1 and the device defaults to device-1; the report test reads both
     * back as the UserId and DeviceId headers.
     */
    private fun message(data: String, device: String = "device-1") = BackendMessage(data, Identifiers(device, userId = "user-1"))

    @Before
    fun pointAtStub() {
        // TEST_PROXY_URL is shared static state and must be set before any request, or the
        // repository does not send to the stub.
        API.TEST_PROXY_URL = stub.url
    }

    @After
    fun stopStub() {
        stub.stop()
        // Cleared so the stub's address is not left behind for other test classes.
        API.TEST_PROXY_URL = ""
    }

    @Test
    fun configIsTheAppsSdkConfigFromSettings() {
        // The stub's settings give eventParamsCount 20 and exclude excluded_event under the ce
        // code.
        val config = repository.requestConfig(app, message("""{"sdkVersion":"2.6.0"}""")) as ConfigEntry
        assertEquals(20, config.eventParamsCount)
        assertTrue(config.isExcluded("ce", "excluded_event"))
    }

    @Test
    fun identificationGivesEachDeviceAStableId() {
        // The same device is asked twice, then device-2 once; the ids must match for the pair and
        // differ for the other device.
        val first = repository.requestBackendUserData(app, message("{}")) as SummaryBackendData
        val again = repository.requestBackendUserData(app, message("{}")) as SummaryBackendData
        val other = repository.requestBackendUserData(app, message("{}", "device-2")) as SummaryBackendData
        assertEquals(first.userIdentifications.eltenixId, again.userIdentifications.eltenixId)
        assertNotEquals(first.userIdentifications.eltenixId, other.userIdentifications.eltenixId)
        // Only the first request for a device reports a new user, so the expected flags are true
        // and then false.
        assertEquals(listOf(true, false), listOf(first.userData.isNewUser, again.userData.isNewUser))
    }

    @Test
    fun reportIsKeptDecodedWithItsHeaders() {
        // One package holding one rp event priced 2.5.
        val body = """{"packages":[{"sdkVersion":"2.6.0","events":[{"code":"rp","price":2.5}]}]}"""
        assertEquals(AnalyticsReport.Success, repository.sendAnalytics(app, message(body), "report-1"))
        // single() also checks that exactly one report reached the stub.
        val report = stub.reports.single()
        assertEquals("device-1", report.headers["DeviceId"])
        assertEquals("user-1", report.headers["UserId"])
        assertEquals("rp", report.json.getJSONArray("packages").getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("code"))
        // The identification then counts the reported payment.
        assertEquals(1L, (repository.requestBackendUserData(app, message("{}")) as SummaryBackendData).userData.paymentsCount)
    }

    @Test
    fun receiptIsValidOnlyWithItsSignature() {
        // A fresh 2048-bit RSA pair, so the signature below is made over exactly these receipt
        // bytes.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val receipt = """{"orderId":"GPA.1","productId":"gems"}"""
        // SHA1withRSA over the receipt's UTF-8 bytes, Base64 encoded.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(receipt.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        val valid = repository.sendVerifyReceipt(app, message(Receipt(receipt, signature, key).toJson()))
        // One trailing space changes the signed bytes, so the same signature must give
        // ReceiptNotValid.
        val forged = repository.sendVerifyReceipt(app, message(Receipt("$receipt ", signature, key).toJson()))
        // A key that cannot be decoded gives ReceiptServerError, not ReceiptNotValid.
        val unreadable = repository.sendVerifyReceipt(app, message(Receipt(receipt, signature, "not a key").toJson()))
        assertEquals(DTDReceiptStatus.ReceiptValid, valid.receiptStatus)
        assertEquals(DTDReceiptStatus.ReceiptNotValid, forged.receiptStatus)
        assertEquals(DTDReceiptStatus.ReceiptServerError, unreadable.receiptStatus)
    }

    @Test
    fun remoteConfigComesFromSettings() {
        // The body carries empty sdkBody and userCard objects, yet the parameters still come from
        // the stub's settings.
        val config = repository.requestABTestConfig(app, message("""{"sdkBody":{},"userCard":{}}""")) as RemoteConfig
        assertEquals("hello", config.remoteParameters.parameters["greeting"])
        assertEquals(50, config.defaultParameters.defaults["coins"])
        // Both experiments are returned in settings order, 7 then 8.
        assertEquals(listOf(7L, 8L), config.abExperiments.map { it.experimentId })
        assertEquals("US", config.userProperties?.country)
        // The remote config answer also carries identification, so it has an eltenixId.
        assertTrue(config.summaryBackendData.userIdentifications.eltenixId != null)
    }

    @Test
    fun offerPutsTheDeviceIntoOneGroupOfTheFirstRunningExperiment() {
        fun offer(ids: String) =
            (repository.requestABTestOffer(app, message("""{"suitableExperiments":[$ids]}""")) as InvolvedExperiments).involvedExperiments
        // Offering 7 and 8 places the device only in 8, because 7 has ended, as the last check
        // shows.
        val first = offer("7,8").single()
        assertEquals(8L, first.id)
        assertTrue(first.group in listOf("A", "B"))
        // Offering 8 alone again gives the same id and group, so the group chosen for a device is
        // stable.
        assertEquals(first, offer("8").single())
        assertTrue(offer("7").isEmpty()) // experiment 7 has ended
    }

    @Test
    fun errorStatusAndNoServerMapToTheFailureResults() {
        // With an unknown app key, identification keeps the 403 status, config falls back to
        // ConfigNoConnection and the receipt check gives ReceiptServerError.
        assertEquals(403, (repository.requestBackendUserData("unknown-app", message("{}")) as BackendUserDataErrorWithResponse).responseCode)
        assertEquals(ConfigNoConnection, repository.requestConfig("unknown-app", message("{}")))
        assertEquals(DTDReceiptStatus.ReceiptServerError, repository.sendVerifyReceipt("unknown-app", message("{}")).receiptStatus)

        // Once the stub is stopped no server answers, so each request gives its no-connection
        // result, or AnalyticsReport.Error for reports.
        stub.stop()
        assertEquals(ConfigNoConnection, repository.requestConfig(app, message("{}")))
        assertEquals(BackendUserDataNoConnection, repository.requestBackendUserData(app, message("{}")))
        assertEquals(RemoteConfigNoConnection, repository.requestABTestConfig(app, message("{}")))
        assertEquals(RemoteOfferNoConnection, repository.requestABTestOffer(app, message("{}")))
        assertEquals(AnalyticsReport.Error, repository.sendAnalytics(app, message("{}"), "report-2"))
    }
}

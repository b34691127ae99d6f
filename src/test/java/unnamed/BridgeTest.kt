package unnamed

import android.util.Base64
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pairing.PairingServer

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val host = Host()
    private val server = PairingServer(0)
    private val wallet = "com.example.wallet"

    @After
    fun stop() = server.stop()

    private fun map(method: String, arguments: Map<String, Any?>? = null) = host.call(method, arguments).value as Map<*, *>

    private fun list(method: String, arguments: Map<String, Any?>? = null) = host.call(method, arguments).value as List<*>

    private fun allow(packageName: String = wallet) {
        host.call("setDiscoveryMode", mapOf("enabled" to true))
        host.post(packageName, mapOf("title" to "Info", "text" to "Halo"))
        host.call("sendVerificationResult", mapOf("packageName" to packageName))
    }

    private fun code(json: String) = "ORBITEX-GOPAY1." +
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test
    fun listenerStatus() {
        host.access(true)
        host.listener.onListenerConnected()
        val status = map("collectListenerStatus")
        assertEquals(true, status["notificationAccessGranted"])
        assertEquals(true, status["listenerConnected"])
    }

    @Test
    fun discoveryModeClampsMinutesAndSwitchesOff() {
        val until = host.call("setDiscoveryMode", mapOf("enabled" to true, "minutes" to 99)).value as Long
        assertTrue(until - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        assertEquals(until, map("collectListenerStatus")["discoveryActiveUntil"])
        assertNull(host.call("setDiscoveryMode", mapOf("enabled" to false)).value)
        host.post(wallet, mapOf("text" to "Halo"))
        assertEquals(emptyList<Any>(), list("listDiscoveredApps"))
    }

    @Test
    fun discoveredAppIsVerifiedIntoTheAllowlist() {
        allow()
        val discovered = list("listDiscoveredApps").single() as Map<*, *>
        assertEquals(listOf(wallet, 1, true), listOf(discovered["packageName"], discovered["notificationCount"], discovered["allowed"]))
        assertEquals(wallet, (list("listAllowedApps").single() as Map<*, *>)["packageName"])
        assertEquals("NOT_OBSERVED: Paket belum pernah teramati mengirim notifikasi di perangkat ini.",
            host.call("sendVerificationResult", mapOf("packageName" to "com.example.other")).error)
        assertEquals("INVALID_ARGUMENT: Missing packageName", host.call("sendVerificationResult", mapOf("packageName" to " ")).error)
    }

    @Test
    fun pairingDeliversCapturedEvents() {
        allow()
        host.post(wallet, mapOf("title" to "Masuk", "text" to "Kamu menerima Rp25.000 dari Budi"))
        val status = map("pairDevice", mapOf("code" to server.pairingCode.chunked(20).joinToString("\n")))
        assertEquals(listOf(true, "Stand-in server"), listOf(status["enrolled"], status["deviceName"]))
        host.settle()
        assertEquals(200, map("buildPairingStatus")["lastHttpStatus"])
        val stats = map("getDeliveryStats")
        assertEquals(listOf(1, 1, 0), listOf(stats["delivered"], stats["withPaymentEvidence"], stats["pending"]))
        assertTrue(server.received.single().contains("\"parsedAmount\":25000"))
    }

    @Test
    fun badPairingCodesAnswerTheirErrors() {
        val url = "http://127.0.0.1:1"
        val secret = "A".repeat(43)
        val errors = listOf(
            "nope", "ORBITEX-GOPAY1.@@@", code("""{"url":"$url"}"""), code("""{"v":1,"url":"ftp://x"}"""),
            code("""{"v":1,"url":"$url","device_id":"a b"}"""), code("""{"v":1,"url":"$url","device_id":"device-01","secret":"QUJD"}""")
        ).map { host.call("pairDevice", mapOf("code" to it)).error!! }
        // Each kind of bad code answers its own error.
        assertEquals(6, errors.filter { it.startsWith("INVALID_ARGUMENT: ") }.toSet().size)
        assertEquals("INVALID_ARGUMENT: Missing code", host.call("pairDevice").error)
        assertEquals(true, map("pairDevice", mapOf("code" to code("""{"v":1,"url":"$url/","device_id":"device-01","secret":"$secret"}""")))["enrolled"])
        assertEquals(url, map("buildPairingStatus")["serverUrl"])
    }

    @Test
    fun capturedEventsAreFilteredAndLimited() {
        allow()
        host.post(wallet, mapOf("title" to "Masuk", "text" to "Rp10.000"))
        host.post(wallet, mapOf("title" to "Promo", "text" to "Diskon"))
        assertEquals(1, list("listCapturedEvents", mapOf("limit" to 0)).size)
        val parsed = list("listCapturedEvents", mapOf("parsingStatus" to "PARSED")).single() as Map<*, *>
        assertEquals(listOf(10_000L, "IDR", listOf("TITLE", "TEXT")), listOf(parsed["parsedAmount"], parsed["currency"], parsed["contentFields"]))
        assertEquals(0, list("listCapturedEvents", mapOf("deliveryStatus" to "DELIVERED")).size)
        assertEquals(2, map("getDeliveryStats")["awaitingParse"])
    }

    @Test
    fun diagnosticsAndRebindFollowAccess() {
        host.access(false)
        assertEquals(false, map("collectDiagnostics")["notificationAccessGranted"])
        assertEquals(false, host.call("requestListenerRebind").value)
        host.access(true)
        assertEquals(35, map("collectDiagnostics")["sdkInt"])
        assertEquals(true, host.call("requestListenerRebind").value)
    }

    @Test
    fun settingsScreensOpenTheFirstThatStarts() {
        assertEquals(true, host.call("openNotificationListenerSettings").value)
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(host.activity.application).nextStartedActivity.action)
        assertEquals(true, host.call("openAppDetailsSettings").value)
        shadowOf(host.activity.application).checkActivities(true)
        assertEquals(false, host.call("openBatteryOptimizationSettings").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("NOT_IMPLEMENTED: null", host.call("nothing").error)
    }
}

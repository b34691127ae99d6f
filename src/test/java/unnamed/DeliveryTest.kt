package unnamed

import host.Host
import id.merchantbridge.gopay_notification_bridge.data.db.BridgeDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pairing.PairingServer

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private val host = Host()
    private val queue = host.container.queue
    private val server = PairingServer(0)

    @After
    fun stop() = server.stop()

    private fun data(title: String?, text: String?, key: String = "k") =
        NotificationData("com.example.wallet", key, 1L, null, title, text, null, null, emptyList(), null, null)

    private fun events() = runBlocking { queue.queryEvents(10, null, null) }

    private fun deliverOne(): NotificationRow {
        runBlocking { queue.submit(data("Masuk", "Rp5.000")) }
        host.call("pairDevice", mapOf("code" to server.pairingCode))
        return events().single()
    }

    @Test
    fun captureStoresOnceAndDrainQueues() = runBlocking {
        val stored = queue.submit(data("Masuk", "Rp5.000")) as CaptureResult.Stored
        assertEquals(true, stored.contentProtected)
        assertEquals(CaptureResult.Duplicate, queue.submit(data("Masuk", "Rp5.000")))
        // The same text moved to another field, or another notification key, is a new notification.
        assertEquals(true, queue.submit(data("Masuk Rp5.000", "")) is CaptureResult.Stored)
        assertEquals(true, queue.submit(data("Masuk", "Rp5.000", key = "k2")) is CaptureResult.Stored)
        assertEquals(3, queue.drain(2))
        val counts = queue.countByStatus()
        assertEquals(listOf(3, 3, 3), listOf(counts.total, counts.parsed, counts.captured))
    }

    @Test
    fun drainKeepsParseErrorsWithoutRepeatsAndMarksUnreadableContent() = runBlocking {
        queue.submit(data("Promo", "Diskon"))
        queue.drain(10)
        assertEquals("[\"AMOUNT_NOT_FOUND\"]", events().single().parseErrorsJson)
        val context = host.container.context
        NotificationQueue(BridgeDatabase(context), ApiClient(context.getSharedPreferences("other", 0)), IdProvider())
            .submit(data("Masuk", "Rp5.000"))
        queue.drain(10)
        val unreadable = events().first()
        assertEquals(listOf("UNPARSEABLE", "[\"CONTENT_UNREADABLE\"]"), listOf(unreadable.parseStatus, unreadable.parseErrorsJson))
    }

    @Test
    fun onlySendingCountsAnAttempt() = runBlocking {
        queue.submit(data("Masuk", "Rp5.000"))
        val row = queue.updateStatus(queue.updateStatus(events().single(), DeliveryStatus.SENDING), DeliveryStatus.RETRYING, "X", "y")
        assertEquals(listOf(1, "RETRYING", "X", null), listOf(row.attempts, row.deliveryStatus, row.lastErrorCode, row.deliveredAt))
        assertEquals(row, events().single())
    }

    @Test
    fun deliveredWithTheServersAck() {
        val row = deliverOne()
        assertEquals(listOf("DELIVERED", "ack-1", 1), listOf(row.deliveryStatus, row.lastErrorMessage, row.attempts))
    }

    @Test
    fun badSignatureFailsTheEvent() {
        host.call("pairDevice", mapOf("code" to server.pairingCode))
        val paired = host.container.pairing.loadEnrollment()!!
        host.container.pairing.enrollment = Enrollment(paired.serverUrl, paired.deviceId, null, ByteArray(32), 0)
        runBlocking { queue.submit(data("Masuk", "Rp5.000")) }
        host.container.scheduleDelivery()
        host.settle()
        assertEquals(listOf("FAILED", "HTTP_401"), events().single().let { listOf(it.deliveryStatus, it.lastErrorCode) })
        assertEquals(0, server.received.size)
    }

    @Test
    fun unreachableServerLeavesTheEventToRetry() {
        server.stop()
        val row = deliverOne()
        assertEquals(listOf("RETRYING", "NETWORK"), listOf(row.deliveryStatus, row.lastErrorCode))
    }
}

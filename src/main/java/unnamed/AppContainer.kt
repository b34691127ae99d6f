/*
 * Builds the app's long-lived objects once per process and runs deliveries. The database backs
 * both the queue and the allowlist, and one ApiClient is shared by the queue and the pairing
 * store. Every capture and delivery coroutine runs on one scope limited to a single IO thread at a
 * time. scheduleDelivery marks each queued or retrying event as SENDING, posts it signed to the
 * server, maps the HTTP result to the event's next status, and records the last attempt in the
 * pairing preferences.
 */
package unnamed

import android.content.Context
import id.merchantbridge.gopay_notification_bridge.data.db.BridgeDatabase
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The one set of stores and services of the app's process, shared by the listener and the bridge. */
class AppContainer(val context: Context) {
    private val database = BridgeDatabase(context)
    private val cipher = ApiClient(context.getSharedPreferences("content_keys", Context.MODE_PRIVATE))
    val queue = NotificationQueue(database, cipher, IdProvider())
    val allowlist = Allowlist(context, database)
    val pairing = PairingStore(context.getSharedPreferences("pairing", Context.MODE_PRIVATE), cipher)
    val diagnostics = Diagnostics()

    /** One lane off the main thread, so captures and deliveries run in turn. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** When paired, drains the queue, then sends each queued or retrying event to the server. */
    fun scheduleDelivery() {
        // With no stored enrollment, nothing is launched and rows keep their status until a later
        // call made after pairing.
        val enrollment = pairing.loadEnrollment() ?: return
        scope.launch {
            // Runs inside the launched block, so it waits its turn behind earlier captures on the
            // single lane.
            queue.drain(BATCH)
            // Both lists are read before any event is sent, up to 100 each, so one run handles at
            // most 200 events. Events are sent one at a time, each finishing before the next.
            for (event in queue.queryEvents(BATCH, null, "QUEUED") + queue.queryEvents(BATCH, null, "RETRYING")) {
                deliver(enrollment, queue.updateStatus(event, DeliveryStatus.SENDING))
            }
        }
    }

    /**
     * A 2xx reply delivers the event with the server's ack, a 4xx fails it, anything else leaves it
     * to be retried.
     */
    private suspend fun deliver(enrollment: Enrollment, event: NotificationRow) {
        val body = JSONObject()
            .put("eventId", event.idKey)
            .put("packageName", event.source)
            .put("notificationPostedAt", event.time)
            .put("capturedAt", event.receivedAt)
            .put("parsingStatus", event.parseStatus)
            .put("parsedAmount", event.amount)
            .put("currency", event.currency)
            .put("merchantName", event.reason)
            .put("paymentEvidenceStatus", event.ledgerStatus)
            .toString()
        // Taken once and used both as the signed timestamp and as last_attempt_at, so the two
        // always agree.
        val attemptAt = System.currentTimeMillis()
        // Any exception from post, such as a timeout or a refused connection, becomes a failed
        // Result instead of ending the loop.
        val reply = runCatching { post(enrollment, body, attemptAt) }
        val editor = pairing.preferences.edit().putLong("last_attempt_at", attemptAt)
        // The HTTP status is written only when a reply arrived; after a network failure the
        // previous value stays.
        reply.getOrNull()?.let { editor.putInt("last_http_status", it.first) }
        editor.apply()
        // A failure marks the event RETRYING with code NETWORK and returns before the status
        // mapping.
        val (code, text) = reply.getOrElse {
            queue.updateStatus(event, DeliveryStatus.RETRYING, "NETWORK", it.message)
            return
        }
        // For example, 201 delivers the event with the body's "ack" string, or null if the body
        // has none. 409 fails it with HTTP_409 and the body as the message, and 503 leaves it
        // RETRYING with HTTP_503.
        when (code) {
            in 200..299 -> queue.updateStatus(
                event, DeliveryStatus.DELIVERED, null, runCatching { JSONObject(text).getString("ack") }.getOrNull()
            )
            in 400..499 -> queue.updateStatus(event, DeliveryStatus.FAILED, "HTTP_$code", text)
            else -> queue.updateStatus(event, DeliveryStatus.RETRYING, "HTTP_$code", text)
        }
    }

    /** Posts the body signed with HMAC-SHA256 of "timestamp.body" under the device secret. */
    private fun post(enrollment: Enrollment, body: String, timestamp: Long): Pair<Int, String> {
        // The key is the enrollment's raw secret bytes; for timestamp T and body B, the signed
        // text is "T.B".
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(enrollment.secret, "HmacSHA256")) }
        // %02x formats each byte as two lowercase hex digits, so the 32-byte MAC becomes 64
        // characters.
        val signature = mac.doFinal("$timestamp.$body".toByteArray()).joinToString("") { "%02x".format(it) }
        val connection = URL("${enrollment.serverUrl}/events").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Device-Id", enrollment.deviceId)
            connection.setRequestProperty("X-Timestamp", timestamp.toString())
            connection.setRequestProperty("X-Signature", signature)
            // The body is encoded with the same toByteArray as the signed text, so the server
            // receives exactly the bytes that were signed.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // Codes of 400 and above carry their text on the error stream, which may be null; a
            // missing body is read as an empty string.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs after the body has been read, and also when any step throws.
            connection.disconnect()
        }
    }

    private companion object {
        const val BATCH = 100
    }
}

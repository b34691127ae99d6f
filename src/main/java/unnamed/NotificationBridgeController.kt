/*
 * Answers Flutter method-channel calls for a notification-capture bridge. Each call is launched as
 * a coroutine and handed, with its result and this controller, to CommandTransformer. The public
 * methods read and write state held by the AppContainer: allowlist preferences, the captured-event
 * queue, pairing preferences with the encrypted secret, and the diagnostics snapshot. Results are
 * returned as string-keyed maps for the channel. Pairing decodes a prefixed Base64 JSON code,
 * validates every field, and persists it under a lock on the pairing object before kicking off
 * delivery. Several methods suspend, so they must be called from a coroutine.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.service.notification.NotificationListenerService
import android.util.Base64
import id.merchantbridge.gopay_notification_bridge.listener.PaymentNotificationListenerService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Pairing codes are this prefix followed by URL-safe Base64 JSON.
private const val PAIRING_PREFIX = "ORBITEX-GOPAY1."

class NotificationBridgeController(
    private val container: AppContainer,
    private val callback: () -> Unit
) : MethodCallHandler {
    var pendingState: EventFlow? = null

    val accessChecker: NotificationAccessHelper = NotificationAccessHelper().apply {
        context = container.context
        componentName = ComponentName(container.context, PaymentNotificationListenerService::class.java)
    }
    /**
     * SupervisorJob keeps one failed call from cancelling the others. Main.immediate starts a
     * launched call synchronously when it is already on the main thread, up to its first
     * suspension.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val deliveryQueue: DeliveryQueue = DeliveryQueue { container.scheduleDelivery() }
    var eventFlow: EventFlow? = null
    var connectionState: ConnectionState? = null

    /**
     * requireArgument runs inside the IO block, so a missing or blank packageName surfaces as an
     * IllegalArgumentException thrown out of this method rather than as a channel error. A
     * Verified outcome returns the same four keys that listAllowedApps uses.
     */
    suspend fun sendVerificationResult(
        call: MethodCall,
        result: Result,
    ) {
        when (val outcome = runOnIoDispatcher {
            container.allowlist.verifyPackage(requireArgument(call, "packageName"))
        }) {
            is VerificationResult.Verified -> result.success(
                mapOf(
                    "packageName" to outcome.app.packageName,
                    "appLabel" to outcome.app.appLabel,
                    "verifiedAt" to outcome.app.verifiedAt,
                    "resolvedByPackageManager" to outcome.app.resolvedByPackageManager,
                )
            )
            VerificationResult.NotObserved -> result.error(
                "NOT_OBSERVED",
                "Paket belum pernah teramati mengirim notifikasi di perangkat ini.",
                null
            )
        }
    }

    /**
     * Each allowed app maps to the same keys as a successful verification. An empty allowlist
     * yields an empty list.
     */
    fun listAllowedApps(): List<Map<String, Any?>> =
        container.allowlist.listAllowed().map { app ->
            mapOf(
                "packageName" to app.packageName,
                "appLabel" to app.appLabel,
                "verifiedAt" to app.verifiedAt,
                "resolvedByPackageManager" to app.resolvedByPackageManager,
            )
        }

    /**
     * The allowed names are read once before mapping. Each discovered app is then flagged by
     * membership in that set, not by a separate lookup per app.
     */
    suspend fun listDiscoveredApps(): List<Map<String, Any?>> {
        val allowed = container.allowlist.allowedPackageNames()
        return container.queue.listDiscoveredApps().map { app ->
            mapOf(
                "packageName" to app.packageName,
                "appLabel" to app.appLabel,
                "firstSeenAt" to app.firstSeenAt,
                "lastSeenAt" to app.lastSeenAt,
                "notificationCount" to app.notificationCount,
                "allowed" to allowed.contains(app.packageName),
            )
        }
    }

    /**
     * Every rejection throws an IllegalArgumentException with a user-facing message. Nothing is
     * written to storage until all checks pass.
     */
    suspend fun pairDevice(code: String): Map<String, Any?> {
        val ps = container.pairing
        val now = System.currentTimeMillis()
        // Whitespace is stripped first, so a code that was wrapped or pasted across lines still
        // matches the prefix and decodes.
        val compact = code.filterNot { it.isWhitespace() }
        if (!compact.startsWith(PAIRING_PREFIX)) {
            throw IllegalArgumentException("Kode pairing tidak dikenali. Salin ulang dari Orbitex.")
        }
        // A Base64 error, a UTF-8 error and a JSON parse error all collapse into the same single
        // message.
        val json = runCatching {
            JSONObject(
                String(
                    Base64.decode(
                        compact.removePrefix(PAIRING_PREFIX),
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                    ), Charsets.UTF_8
                )
            )
        }.getOrElse {
            throw IllegalArgumentException("Kode pairing rusak atau terpotong.")
        }
        // optInt returns 0 for a missing key, so a code without a version field is rejected here.
        if (json.optInt("v") != 1) {
            throw IllegalArgumentException("Versi kode pairing tidak didukung.")
        }
        val serverUrl = json.optString("url").trimEnd('/')
        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
            throw IllegalArgumentException("Alamat server di kode pairing tidak valid.")
        }
        val deviceId = json.optString("device_id")
        if (!DEVICE_ID.matches(deviceId)) {
            throw IllegalArgumentException("ID perangkat di kode pairing tidak valid.")
        }
        // A secret that fails to decode becomes a zero-length array, so it is rejected by the size
        // check below. A valid one must decode to exactly 32 bytes, which is 43 unpadded URL-safe
        // characters.
        val secret =
            runCatching { Base64.decode(json.optString("secret"), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
                .getOrNull()
                ?: ByteArray(0)
        if (secret.size != 32) {
            throw IllegalArgumentException("Rahasia perangkat di kode pairing tidak valid.")
        }
        // A blank or missing name is stored as null.
        val deviceName = json.optString("name").takeIf { it.isNotBlank() }
        val enrollment = Enrollment(
            serverUrl = serverUrl,
            deviceId = deviceId,
            deviceName = deviceName,
            secret = secret,
            pairedAt = now
        )
        // Locking on the pairing object serialises this write with other code that synchronises on
        // it. commit() writes synchronously before the in-memory enrollment is replaced. The
        // secret is re-encoded and encrypted before storage. The previous HTTP status and attempt
        // time are cleared so they are not reported against the new server.
        synchronized(ps) {
            ps.preferences.edit().putString("base_url", serverUrl).putString("device_id", deviceId)
                .putString("device_name", deviceName).putString(
                    "protected_secret",
                    ps.cipher.encrypt(
                        Base64.encodeToString(
                            secret,
                            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                        )
                    )
                ).putLong("paired_at", now).remove("last_http_status").remove("last_attempt_at")
                .commit()
            ps.enrollment = enrollment
        }
        // After the enrollment is stored, the queue is drained with 100, delivery is scheduled,
        // and the status is read back from storage.
        container.queue.drain(100)
        container.scheduleDelivery()
        return buildPairingStatus()
    }

    /**
     * awaitingParse is whatever remains of the total after every delivery-state count is
     * subtracted. For example, total 10 with captured 3, sending 1, retrying 1, delivered 4 and
     * failedLocal 0 gives awaitingParse 1 and pending 5.
     */
    suspend fun getDeliveryStats(): Map<String, Any?> {
        val s = container.queue.countByStatus()
        return mapOf(
            "deliveryImplemented" to true,
            "totalCaptured" to s.total,
            "awaitingParse" to s.total - s.captured - s.sending - s.retrying - s.delivered - s.failedLocal,
            "withPaymentEvidence" to s.parsed,
            "queued" to s.captured,
            "sending" to s.sending,
            "retrying" to s.retrying,
            "pending" to s.sending + s.captured + s.retrying,
            "delivered" to s.delivered,
            "failed" to s.failedLocal,
            "lastCapturedAt" to s.newestReceivedAt,
            "lastSuccessfulSyncAt" to container.queue.lastSuccessfulSyncAt(),
        )
    }

    suspend fun listCapturedEvents(
        call: MethodCall
    ): List<Map<String, Any?>> {
        // The limit defaults to 100 and is clamped to 1..500 below, so 0 becomes 1 and 1000
        // becomes 500. Absent status filters are passed on as null.
        val limit = call.argument("limit") as Int? ?: 100
        val parsingStatus = call.argument("parsingStatus") as String?
        val deliveryStatus = call.argument("deliveryStatus") as String?
        return container.queue.queryEvents(
            limit.coerceIn(1, 500),
            parsingStatus,
            deliveryStatus
        ).map { event ->
            mapOf<String, Any?>(
                "eventId" to event.idKey,
                "packageName" to event.source,
                "notificationPostedAt" to event.time,
                "capturedAt" to event.receivedAt,
                "contentFields" to ContentField.entries.filter { (it.mask and event.fieldMask) != 0 }
                    .map { it.name },
                "contentStored" to (event.payload != null),
                "parsingStatus" to event.parseStatus,
                "parsedAmount" to event.amount,
                "currency" to event.currency,
                "providerReference" to event.reference,
                "merchantName" to event.reason,
                "parsingWarnings" to runCatching {
                    // A null or malformed warnings JSON gives an empty list instead of failing the
                    // whole query.
                    val array = JSONArray(event.parseErrorsJson)
                    (0 until array.length()).map { array.getString(it) }
                }.getOrDefault(emptyList()),
                "paymentEvidenceStatus" to event.ledgerStatus,
                "deliveryStatus" to event.deliveryStatus,
                "deliveryAttemptCount" to event.attempts,
                "lastDeliveryError" to event.lastErrorCode,
                "deliveredAt" to event.deliveredAt,
                "serverAck" to event.lastErrorMessage.takeIf { event.deliveryStatus == "DELIVERED" },
            )
        }
    }

    /**
     * Returns false without asking for a rebind when notification access is not granted. Any
     * throwable from requestRebind also yields false.
     */
    fun requestListenerRebind(): Boolean {
        if (!accessChecker.isNotificationListenerEnabled()) {
            return false
        }
        return runCatching {
            NotificationListenerService.requestRebind(
                ComponentName(
                    container.context,
                    PaymentNotificationListenerService::class.java
                )
            )
        }.isSuccess
    }

    /**
     * Missing or blank values throw IllegalArgumentException("Missing <key>").
     */
    fun requireArgument(call: MethodCall, key: String): String {
        val value = call.argument(key) as String?
        return value?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing $key")
    }

    /**
     * enabled defaults to false, and minutes defaults to 10 clamped to 1..30. A request for 45
     * minutes sets the end time to now plus 1,800,000 ms. Disabling removes the key and returns
     * null. apply() writes asynchronously, but later reads through the same preferences see the
     * change immediately.
     */
    fun setDiscoveryMode(call: MethodCall): Long? {
        val enabled = call.argument("enabled") as Boolean? ?: false
        val minutes = (call.argument("minutes") as Int? ?: 10).coerceIn(1, 30)
        val until = if (enabled) minutes * 60000L + System.currentTimeMillis() else null
        val editor = container.allowlist.preferences.edit()
        if (until == null) {
            editor.remove("discovery_until")
        } else {
            editor.putLong("discovery_until", until)
        }
        editor.apply()
        return until
    }

    /**
     * Listener fields come straight from the diagnostics snapshot and are null when a key is
     * absent.
     */
    fun collectListenerStatus(): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val snapshot = container.diagnostics.snapshot()
        val notificationAccessGranted = accessChecker.isNotificationListenerEnabled()
        val allowedPackageCount = container.allowlist.listAllowed().size
        val discoveryUntil = container.allowlist.preferences.getLong("discovery_until", 0)
        // discoveryActiveUntil is reported only while the stored end time lies in the future. Both
        // an expired time and the 0 default give null.
        return mapOf(
            "notificationAccessGranted" to notificationAccessGranted,
            "listenerConnected" to snapshot["listenerConnected"],
            "lastConnectedAt" to snapshot["lastConnectedAt"],
            "lastDisconnectedAt" to snapshot["lastDisconnectedAt"],
            "lastCaptureAt" to snapshot["lastCaptureAt"],
            "allowedPackageCount" to allowedPackageCount,
            "discoveryActiveUntil" to discoveryUntil.takeIf { it > 0 && it > now }
        )
    }

    /**
     * enrolled and backendConfigured both reflect only whether an enrollment loads.
     */
    fun buildPairingStatus(): Map<String, Any?> {
        val stored = container.pairing.loadEnrollment()
        // The install ID is created on first request and stored. The lock on the allowlist object
        // makes two concurrent first calls return the same value.
        val installId = synchronized(container.allowlist) {
            container.allowlist.preferences.getString(
                "install_id",
                null
            ) ?: UUID.randomUUID()
                .toString().also { container.allowlist.preferences.edit().putString("install_id", it).apply() }
        }
        // The sentinels -1 and 0 mean nothing has been recorded, and both are reported as null.
        val lastHttpStatus = container.pairing.preferences.getInt("last_http_status", -1)
        val lastAttemptAt = container.pairing.preferences.getLong("last_attempt_at", 0)
        return mapOf(
            "installId" to installId,
            "enrollmentImplemented" to true,
            "enrolled" to (stored != null),
            "backendConfigured" to (stored != null),
            "serverUrl" to stored?.serverUrl,
            "deviceId" to stored?.deviceId,
            "deviceName" to stored?.deviceName,
            "pairedAt" to stored?.pairedAt,
            "lastHttpStatus" to lastHttpStatus.takeIf { it >= 0 },
            "lastAttemptAt" to lastAttemptAt.takeIf { it > 0 }
        )
    }

    /**
     * Device details are merged over the diagnostics snapshot. With Kotlin map addition, the
     * right-hand entries win on duplicate keys, so notificationAccessGranted, allowedPackageCount
     * and lastHttpStatus here replace any snapshot values. pendingWorkCount is always null.
     */
    fun collectDiagnostics(): Map<String, Any?> {
        val snapshot = container.diagnostics.snapshot()
        // The cast assumes accessChecker.context was set to a Context, as it is in the initializer
        // above.
        val context = accessChecker.context as Context
        val powerManager: PowerManager? = context.getSystemService(PowerManager::class.java)
        return snapshot + mapOf(
            "androidRelease" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "notificationAccessGranted" to accessChecker.isNotificationListenerEnabled(),
            "ignoringBatteryOptimizations" to (powerManager?.isIgnoringBatteryOptimizations(context.packageName)),
            "allowedPackageCount" to container.allowlist.listAllowed().size,
            "lastHttpStatus" to container.pairing.preferences.getInt("last_http_status", -1).takeIf { it >= 0 },
            "pendingWorkCount" to null,
            "deliveryImplemented" to true
        )
    }

    /**
     * Returns immediately. The coroutine and CommandTransformer are responsible for answering the
     * result.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        scope.launch {
            CommandTransformer(
                call,
                result,
                this@NotificationBridgeController
            ).invoke()
        }
    }

    /**
     * Runs the block on the IO dispatcher and resumes the caller with its value, or rethrows its
     * exception in the caller.
     */
    private suspend fun <T> runOnIoDispatcher(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }
}

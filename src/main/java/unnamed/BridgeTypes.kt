/*
 * Types shared across the bridge: the device-id pattern, the content-field bits, allowlist entries
 * and their verification result, and the stored pairing.
 */
package unnamed

/** Device ids in a pairing code: letters, digits, '-' and '_', 8 to 64 of them. */
val DEVICE_ID = Regex("[A-Za-z0-9_-]{8,64}")

/** The text fields of a captured notification; each mask is its bit in the queue's field mask. */
enum class ContentField(val mask: Int) { TITLE(1), TEXT(2), BIG_TEXT(4), SUB_TEXT(8), TEXT_LINES(16) }

data class AllowedApp(
    val packageName: String,
    val appLabel: String,
    val verifiedAt: Long,
    val resolvedByPackageManager: Boolean
)

sealed class VerificationResult {
    data class Verified(val app: AllowedApp) : VerificationResult()
    object NotObserved : VerificationResult()
}

/** What the device keeps of its pairing with a server. */
class Enrollment(
    val serverUrl: String,
    val deviceId: String,
    val deviceName: String?,
    val secret: ByteArray,
    val pairedAt: Long
)

fun interface DeliveryQueue {
    fun schedule()
}

class EventFlow

class ConnectionState

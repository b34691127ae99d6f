/*
 * Data types passed between the listener, parser, queue and UI, plus UUID ids and the wall clock.
 * NotificationRow's property order is also the column order of notification_events, because the
 * DAO binds its componentN getters and calls its constructor by position. Adding, removing or
 * reordering a property must therefore be matched in the table.
 */
package unnamed

import java.util.UUID

/** One captured notification as the queue stores it. */
data class NotificationRow(
    val id: Long,
    val idKey: String,
    val contentHash: String,
    val source: String,
    val keyHash: String,
    val time: Long,
    val timestamp: Long?,
    val receivedAt: Long,
    val channelId: String?,
    val category: String?,
    val payload: String?,
    val fieldMask: Int,
    val parseStatus: String,
    val amount: Long?,
    val currency: String?,
    val reference: String?,
    val reason: String?,
    val parserVersion: Int,
    val parseErrorsJson: String,
    val ledgerStatus: String?,
    val deliveryStatus: String?,
    val attempts: Int,
    val lastErrorCode: String?,
    val nextAttemptAt: Long?,
    val deliveredAt: Long?,
    val lastErrorMessage: String?
)

/** A posted notification as the listener hands it to the queue. */
data class NotificationData(
    val source: String,
    val key: String,
    val time: Long,
    val timestamp: Long?,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val textLines: List<String>,
    val channelId: String?,
    val category: String?
)

/** The text fields that the parser reads. */
data class NotificationRecord(
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val textLines: List<String>
)

/**
 * Stored carries the new row's idKey and a contentProtected flag; Duplicate is a single shared
 * object.
 */
sealed class CaptureResult {
    data class Stored(val idKey: String, val contentProtected: Boolean) : CaptureResult()
    object Duplicate : CaptureResult()
}

data class StatusCounts(
    val total: Int,
    val parsed: Int,
    val unparseable: Int,
    val captured: Int,
    val sending: Int,
    val retrying: Int,
    val delivered: Int,
    val failedLocal: Int,
    val oldestReceivedAt: Long?,
    val newestReceivedAt: Long?
)

/**
 * The DAO and scheduleDelivery match these by their text names, such as "QUEUED" and "RETRYING",
 * so renaming a constant changes what those filters find.
 */
enum class DeliveryStatus { QUEUED, SENDING, RETRYING, DELIVERED, FAILED }

/**
 * The DAO counts these by the text "PARSED" and "UNPARSEABLE".
 */
enum class ParseStatus { PARSED, UNPARSEABLE }

/**
 * Only status is required; the parser's UNPARSEABLE result carries just errors and leaves amount,
 * currency and reason null.
 */
data class ParseResult(
    val status: ParseStatus,
    val amount: Long? = null,
    val currency: String? = null,
    val reason: String? = null,
    val errors: List<String> = emptyList()
)

/** An app whose notifications the listener saw while discovery mode was on. */
data class DiscoveredApp(
    val packageName: String,
    val appLabel: String,
    val firstSeenAt: Long,
    val lastSeenAt: Long,
    val notificationCount: Int
)

/**
 * Each call returns a new random UUID in its 36-character text form.
 */
class IdProvider {
    fun next(): String = UUID.randomUUID().toString()
}

/**
 * Wall-clock milliseconds, so values can jump when the device time is changed.
 */
object Clock {
    fun now(): Long = System.currentTimeMillis()
}

package id.merchantbridge.gopay_notification_bridge.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import unnamed.DiscoveredApp
import unnamed.NotificationRow

/** The captured events and the apps seen while discovery mode was on, in plain SQLite. */
class BridgeDatabase(context: Context) : SQLiteOpenHelper(context, "bridge.db", null, 1) {
    private val dao by lazy { NotificationEventDao(writableDatabase) }

    fun notificationEventDao(): NotificationEventDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE notification_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                id_key TEXT NOT NULL UNIQUE,
                content_hash TEXT NOT NULL UNIQUE,
                source TEXT NOT NULL,
                key_hash TEXT NOT NULL,
                time INTEGER NOT NULL,
                timestamp INTEGER,
                received_at INTEGER NOT NULL,
                channel_id TEXT,
                category TEXT,
                payload TEXT,
                field_mask INTEGER NOT NULL,
                parse_status TEXT NOT NULL,
                amount INTEGER,
                currency TEXT,
                reference TEXT,
                reason TEXT,
                parser_version INTEGER NOT NULL,
                parse_errors_json TEXT NOT NULL,
                ledger_status TEXT,
                delivery_status TEXT,
                attempts INTEGER NOT NULL,
                last_error_code TEXT,
                next_attempt_at INTEGER,
                delivered_at INTEGER,
                last_error_message TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE discovered_apps (
                package_name TEXT PRIMARY KEY,
                app_label TEXT NOT NULL,
                first_seen_at INTEGER NOT NULL,
                last_seen_at INTEGER NOT NULL,
                notification_count INTEGER NOT NULL)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/**
 * Rows whose delivery status is still null await parsing; the parse update queues them for
 * delivery.
 */
class NotificationEventDao(private val db: SQLiteDatabase) {
    /** Returns the new row id, or -1 when a row with the same content hash is stored already. */
    fun insert(row: NotificationRow): Long = db.insertWithOnConflict(
        "notification_events", null, ContentValues().apply {
            put("id_key", row.idKey)
            put("content_hash", row.contentHash)
            put("source", row.source)
            put("key_hash", row.keyHash)
            put("time", row.time)
            put("timestamp", row.timestamp)
            put("received_at", row.receivedAt)
            put("channel_id", row.channelId)
            put("category", row.category)
            put("payload", row.payload)
            put("field_mask", row.fieldMask)
            put("parse_status", row.parseStatus)
            put("amount", row.amount)
            put("currency", row.currency)
            put("reference", row.reference)
            put("reason", row.reason)
            put("parser_version", row.parserVersion)
            put("parse_errors_json", row.parseErrorsJson)
            put("ledger_status", row.ledgerStatus)
            put("delivery_status", row.deliveryStatus)
            put("attempts", row.attempts)
            put("last_error_code", row.lastErrorCode)
            put("next_attempt_at", row.nextAttemptAt)
            put("delivered_at", row.deliveredAt)
            put("last_error_message", row.lastErrorMessage)
        }, SQLiteDatabase.CONFLICT_IGNORE
    )

    fun pending(limit: Int): List<NotificationRow> =
        rows("SELECT * FROM notification_events WHERE delivery_status IS NULL ORDER BY id LIMIT ?", limit.toString())

    fun update(
        parseStatus: String,
        amount: Long?,
        currency: String?,
        reason: String?,
        errorsJson: String,
        ledgerStatus: String?,
        id: Long
    ): Int = db.update("notification_events", ContentValues().apply {
        put("parse_status", parseStatus)
        put("amount", amount)
        put("currency", currency)
        put("reason", reason)
        put("parse_errors_json", errorsJson)
        put("ledger_status", ledgerStatus)
        put("delivery_status", "QUEUED")
    }, "id = ?", arrayOf(id.toString()))

    fun updateDelivery(
        status: String,
        attempts: Int,
        lastErrorCode: String?,
        nextAttemptAt: Long?,
        deliveredAt: Long?,
        lastErrorMessage: String?,
        id: Long
    ): Int = db.update("notification_events", ContentValues().apply {
        put("delivery_status", status)
        put("attempts", attempts)
        put("last_error_code", lastErrorCode)
        put("next_attempt_at", nextAttemptAt)
        put("delivered_at", deliveredAt)
        put("last_error_message", lastErrorMessage)
    }, "id = ?", arrayOf(id.toString()))

    /** Newest first; a null status filter matches every row. */
    fun query(limit: Int, parseStatus: String?, deliveryStatus: String?): List<NotificationRow> {
        val filters = listOf("parse_status" to parseStatus, "delivery_status" to deliveryStatus).filter { it.second != null }
        return rows(
            "SELECT * FROM notification_events WHERE 1${filters.joinToString("") { " AND ${it.first} = ?" }} ORDER BY id DESC LIMIT ?",
            *(filters.map { it.second } + limit.toString()).toTypedArray()
        )
    }

    fun countAll(): Int = number("SELECT COUNT(*) FROM notification_events")!!.toInt()

    fun countParsed(): Int = number("SELECT COUNT(*) FROM notification_events WHERE parse_status = 'PARSED'")!!.toInt()

    fun countUnparseable(): Int =
        number("SELECT COUNT(*) FROM notification_events WHERE parse_status = 'UNPARSEABLE'")!!.toInt()

    fun count(statuses: List<String>): Int = number(
        "SELECT COUNT(*) FROM notification_events WHERE delivery_status IN (${statuses.joinToString { "?" }})",
        *statuses.toTypedArray()
    )!!.toInt()

    fun oldestReceivedAt(): Long? = number("SELECT MIN(received_at) FROM notification_events")

    fun newestReceivedAt(): Long? = number("SELECT MAX(received_at) FROM notification_events")

    fun lastDeliveredAt(): Long? = number("SELECT MAX(delivered_at) FROM notification_events")

    /** Adds the app on its first notification, else counts one more and moves its last sighting. */
    fun recordDiscovered(packageName: String, appLabel: String, seenAt: Long) {
        db.execSQL(
            "INSERT INTO discovered_apps VALUES (?, ?, ?, ?, 1) ON CONFLICT(package_name) DO UPDATE SET " +
                "app_label = excluded.app_label, last_seen_at = excluded.last_seen_at, " +
                "notification_count = notification_count + 1",
            arrayOf(packageName, appLabel, seenAt, seenAt)
        )
    }

    fun discoveredApps(): List<DiscoveredApp> = discovered("SELECT * FROM discovered_apps ORDER BY last_seen_at DESC")

    fun discoveredApp(packageName: String): DiscoveredApp? =
        discovered("SELECT * FROM discovered_apps WHERE package_name = ?", packageName).firstOrNull()

    private fun number(sql: String, vararg args: String?): Long? = db.rawQuery(sql, args).use {
        if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
    }

    private fun discovered(sql: String, vararg args: String?): List<DiscoveredApp> = db.rawQuery(sql, args).use { c ->
        List(c.count) {
            c.moveToPosition(it)
            DiscoveredApp(
                packageName = c.text("package_name")!!,
                appLabel = c.text("app_label")!!,
                firstSeenAt = c.long("first_seen_at")!!,
                lastSeenAt = c.long("last_seen_at")!!,
                notificationCount = c.long("notification_count")!!.toInt()
            )
        }
    }

    private fun rows(sql: String, vararg args: String?): List<NotificationRow> = db.rawQuery(sql, args).use { c ->
        List(c.count) {
            c.moveToPosition(it)
            NotificationRow(
                id = c.long("id")!!,
                idKey = c.text("id_key")!!,
                contentHash = c.text("content_hash")!!,
                source = c.text("source")!!,
                keyHash = c.text("key_hash")!!,
                time = c.long("time")!!,
                timestamp = c.long("timestamp"),
                receivedAt = c.long("received_at")!!,
                channelId = c.text("channel_id"),
                category = c.text("category"),
                payload = c.text("payload"),
                fieldMask = c.long("field_mask")!!.toInt(),
                parseStatus = c.text("parse_status")!!,
                amount = c.long("amount"),
                currency = c.text("currency"),
                reference = c.text("reference"),
                reason = c.text("reason"),
                parserVersion = c.long("parser_version")!!.toInt(),
                parseErrorsJson = c.text("parse_errors_json")!!,
                ledgerStatus = c.text("ledger_status"),
                deliveryStatus = c.text("delivery_status"),
                attempts = c.long("attempts")!!.toInt(),
                lastErrorCode = c.text("last_error_code"),
                nextAttemptAt = c.long("next_attempt_at"),
                deliveredAt = c.long("delivered_at"),
                lastErrorMessage = c.text("last_error_message")
            )
        }
    }

    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
}

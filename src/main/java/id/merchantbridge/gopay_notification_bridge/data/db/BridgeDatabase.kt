/*
 * Stores captured notification events and discovered apps in SQLite, and maps rows to and from the
 * row data classes by reflection. insert binds a NotificationRow's componentN getters by position,
 * and read calls the constructor whose parameter count equals the column count. So the column
 * order in onCreate, the constructor order of NotificationRow and DiscoveredApp, and the bind
 * indexes must all stay aligned. A new row has a null delivery status, so pending returns it;
 * update sets it to QUEUED, and updateDelivery then moves it through the delivery states.
 */
package id.merchantbridge.gopay_notification_bridge.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import unnamed.DiscoveredApp
import unnamed.NotificationRow

/** The captured events and the apps seen while discovery mode was on, in plain SQLite. */
class BridgeDatabase(context: Context) : SQLiteOpenHelper(context, "bridge.db", null, 1) {
    /**
     * Built on the first call, which opens the database and creates it on first run; every later
     * call gets the same DAO and connection.
     */
    private val dao by lazy { NotificationEventDao(writableDatabase) }

    fun notificationEventDao(): NotificationEventDao = dao

    /** The columns follow the order of the row classes' constructors. */
    override fun onCreate(db: SQLiteDatabase) {
        // Only id_key and content_hash carry constraints, and either one repeating makes INSERT OR
        // IGNORE in insert skip the row. The other columns have no declared type, so each value
        // keeps the type it was bound with.
        db.execSQL(
            "CREATE TABLE notification_events (id INTEGER PRIMARY KEY AUTOINCREMENT, id_key TEXT UNIQUE, " +
                "content_hash TEXT UNIQUE, source, key_hash, time, timestamp, received_at, channel_id, category, " +
                "payload, field_mask, parse_status, amount, currency, reference, reason, parser_version, " +
                "parse_errors_json, ledger_status, delivery_status, attempts, last_error_code, next_attempt_at, " +
                "delivered_at, last_error_message)"
        )
        // package_name is the key, so the upsert in recordDiscovered keeps one row per app; the
        // five columns line up with DiscoveredApp's constructor for read.
        db.execSQL(
            "CREATE TABLE discovered_apps (package_name TEXT PRIMARY KEY, app_label, first_seen_at, last_seen_at, " +
                "notification_count)"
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
    fun insert(row: NotificationRow): Long {
        // NULL fills the id column so the table assigns it, and the 25 placeholders take
        // properties 2 to 26. Bind indexes are 1-based, so component2 goes to index 1 and
        // component26 to index 25.
        val statement = db.compileStatement("INSERT OR IGNORE INTO notification_events VALUES (NULL${",?".repeat(25)})")
        // component1 is the id, which the table assigns.
        for (i in 2..26) {
            // Each data-class componentN getter is looked up by name, so this loop relies on
            // NotificationRow keeping exactly this property order. Strings bind as text, nulls as
            // NULL, and any Int or Long as a 64-bit integer.
            when (val value = row.javaClass.getMethod("component$i").invoke(row)) {
                null -> statement.bindNull(i - 1)
                is String -> statement.bindString(i - 1, value)
                else -> statement.bindLong(i - 1, (value as Number).toLong())
            }
        }
        // use closes the compiled statement after the insert, even when the insert throws.
        return statement.use { it.executeInsert() }
    }

    /**
     * Ordered by id, so rows come back in the order they were captured.
     */
    fun pending(limit: Int): List<NotificationRow> =
        rows("SELECT * FROM notification_events WHERE delivery_status IS NULL ORDER BY id LIMIT ?", limit.toString())

    /**
     * Stores a parse result and, in the same write, sets delivery_status to QUEUED, which takes
     * the row out of pending. Returns the number of rows changed: 1 for an existing id, 0
     * otherwise.
     */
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
        // A null amount, currency, reason or ledger status writes NULL over any earlier value.
        put("amount", amount)
        put("currency", currency)
        put("reason", reason)
        put("parse_errors_json", errorsJson)
        put("ledger_status", ledgerStatus)
        put("delivery_status", "QUEUED")
    }, "id = ?", arrayOf(id.toString()))

    /**
     * Every column listed below is overwritten, so the caller passes values it wants to keep, such
     * as the running attempt count; a null clears the stored error, retry time or delivery time.
     */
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
        // Only non-null filters become conditions. For example, parseStatus null and
        // deliveryStatus "QUEUED" give "WHERE 1 AND delivery_status = ?" with the arguments
        // ["QUEUED", limit]. WHERE 1 lets every filter begin with AND.
        val filters = listOf("parse_status" to parseStatus, "delivery_status" to deliveryStatus).filter { it.second != null }
        return rows(
            "SELECT * FROM notification_events WHERE 1${filters.joinToString("") { " AND ${it.first} = ?" }} ORDER BY id DESC LIMIT ?",
            *(filters.map { it.second } + limit.toString()).toTypedArray()
        )
    }

    /**
     * COUNT(*) always returns one non-null row, so the !! in these counts cannot fail.
     */
    fun countAll(): Int = number("SELECT COUNT(*) FROM notification_events")!!.toInt()

    fun countParsed(): Int = number("SELECT COUNT(*) FROM notification_events WHERE parse_status = 'PARSED'")!!.toInt()

    fun countUnparseable(): Int =
        number("SELECT COUNT(*) FROM notification_events WHERE parse_status = 'UNPARSEABLE'")!!.toInt()

    /**
     * Writes one placeholder per status; for example, [QUEUED, RETRYING] gives IN (?, ?) with the
     * two names as arguments.
     */
    fun count(statuses: List<String>): Int = number(
        "SELECT COUNT(*) FROM notification_events WHERE delivery_status IN (${statuses.joinToString { "?" }})",
        *statuses.toTypedArray()
    )!!.toInt()

    /**
     * MIN and MAX return a NULL row on an empty table, which number turns into null rather than 0.
     */
    fun oldestReceivedAt(): Long? = number("SELECT MIN(received_at) FROM notification_events")

    fun newestReceivedAt(): Long? = number("SELECT MAX(received_at) FROM notification_events")

    /**
     * MAX skips the NULL delivered_at of undelivered rows, so null comes back only when no row has
     * been delivered.
     */
    fun lastDeliveredAt(): Long? = number("SELECT MAX(delivered_at) FROM notification_events")

    /** Adds the app on its first notification, else counts one more and moves its last sighting. */
    fun recordDiscovered(packageName: String, appLabel: String, seenAt: Long) {
        // A single statement inserts or updates, so nothing is read first. On conflict,
        // first_seen_at stays untouched while the label and last_seen_at take the new values. For
        // example, three sightings give count 3, with first_seen_at taken from the first.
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

    /**
     * Reads the first column of the first row as a Long. An empty result or a NULL value gives
     * null, and use closes the cursor.
     */
    private fun number(sql: String, vararg args: String?): Long? = db.rawQuery(sql, args).use {
        if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
    }

    private fun discovered(sql: String, vararg args: String?): List<DiscoveredApp> = read(DiscoveredApp::class.java, sql, args)

    private fun rows(sql: String, vararg args: String?): List<NotificationRow> = read(NotificationRow::class.java, sql, args)

    /** Builds one object a row through its constructor, whose parameters follow the columns. */
    private fun <T> read(type: Class<T>, sql: String, args: Array<out String?>): List<T> = db.rawQuery(sql, args).use { c ->
        val constructor = type.constructors.single { it.parameterCount == c.columnCount }
        // The constructor is chosen by parameter count alone, and single throws when none or
        // several match, so the query must return exactly the target class's fields. c.count rows
        // become a list of that size; the cursor moves to each position before its object is
        // built.
        List(c.count) { position ->
            c.moveToPosition(position)
            // Int::class.java is the primitive int, so only non-null Int parameters read through
            // getInt. String parameters read text and everything else reads getLong. A NULL column
            // passes null, which only a nullable parameter accepts.
            type.cast(constructor.newInstance(*Array(c.columnCount) { i ->
                when {
                    c.isNull(i) -> null
                    constructor.parameterTypes[i] == String::class.java -> c.getString(i)
                    constructor.parameterTypes[i] == Int::class.java -> c.getInt(i)
                    else -> c.getLong(i)
                }
            }))
        }
    }
}

/*
 * Stores each captured notification as a database row and later reparses queued rows from their
 * encrypted copy. submit encrypts the content with ApiClient, parses the plain fields with
 * NotificationParser, hashes them and inserts one row. drain reads pending rows back, decrypts and
 * reparses them, and writes the new parse fields. updateStatus advances a row's delivery fields,
 * and the other methods pass queries and counts through to the same DAO.
 */
package unnamed

import id.merchantbridge.gopay_notification_bridge.data.db.BridgeDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class NotificationQueue(
    private val database: BridgeDatabase,
    private val client: ApiClient,
    private val idProvider: IdProvider
) {
    suspend fun submit(input: NotificationData): CaptureResult {
        // If encryption fails the row is still stored, with a null payload and
        // CONTENT_PROTECTION_FAILED added to its errors.
        val protectedPayload = runCatching {
            client.encrypt(input.toJson())
        }.getOrNull()

        val parsed = NotificationParser.parse(
            NotificationRecord(
                title = input.title,
                text = input.text,
                bigText = input.bigText,
                subText = input.subText,
                textLines = input.textLines
            )
        )
        val errors = buildList {
            if (protectedPayload == null) add("CONTENT_PROTECTION_FAILED")
            addAll(parsed.errors)
        }

        // The event timestamp takes precedence over time when both exist; this value only feeds
        // the hash, and the row keeps both fields.
        val rawTime = input.timestamp ?: input.time
        val idKey = idProvider.next()
        // Fields are joined with the ASCII unit separator and each text line ends with the record
        // separator, so field boundaries stay distinct in the hash; null text fields hash the same
        // as empty ones.
        val hash = sha256(
            buildString {
                append("v1").append(FIELD_SEPARATOR)
                append(input.source).append(FIELD_SEPARATOR)
                append(input.key).append(FIELD_SEPARATOR)
                append(rawTime).append(FIELD_SEPARATOR)
                append(input.title.orEmpty()).append(FIELD_SEPARATOR)
                append(input.text.orEmpty()).append(FIELD_SEPARATOR)
                append(input.bigText.orEmpty()).append(FIELD_SEPARATOR)
                append(input.subText.orEmpty()).append(FIELD_SEPARATOR)
                input.textLines.forEach { append(it).append(ITEM_SEPARATOR) }
            }
        )
        val keyHash = sha256(input.key)
        val now = Clock.now()
        val row = NotificationRow(
            id = 0L,
            idKey = idKey,
            contentHash = hash,
            source = input.source,
            keyHash = keyHash,
            time = input.time,
            timestamp = input.timestamp,
            receivedAt = now,
            channelId = input.channelId,
            category = input.category,
            payload = protectedPayload,
            fieldMask = captureFieldMask(input),
            parseStatus = parsed.status.name,
            amount = parsed.amount,
            currency = parsed.currency,
            reference = null,
            reason = parsed.reason,
            parserVersion = 1,
            parseErrorsJson = JSONArray(errors).toString(),
            ledgerStatus = if (parsed.status == ParseStatus.PARSED) "DETECTED" else null,
            deliveryStatus = null,
            attempts = 0,
            lastErrorCode = null,
            nextAttemptAt = null,
            deliveredAt = null,
            lastErrorMessage = null
        )
        // A row id of -1 is reported as Duplicate; any other id counts as stored, and the flag
        // says whether the encrypted payload was kept.
        val rowId = database.notificationEventDao().insert(row)
        return if (rowId == -1L) {
            CaptureResult.Duplicate
        } else {
            CaptureResult.Stored(row.idKey, protectedPayload != null)
        }
    }

    suspend fun drain(limit: Int): Int {
        var count = 0
        // Batches of up to limit rows are fetched until pending returns none, so each update must
        // take its row out of what pending returns or the loop does not end; count sums what each
        // update reports.
        while (true) {
            val rows = database.notificationEventDao().pending(limit)
            if (rows.isEmpty()) return count
            rows.forEach { row ->
                val errors = runCatching {
                    // Stored errors that are not a valid JSON array of strings are treated as an
                    // empty list.
                    val array = JSONArray(row.parseErrorsJson)
                    List(array.length()) { array.getString(it) }
                }.getOrDefault(emptyList())
                // A row without payload becomes UNPARSEABLE with no new error, as submit already
                // recorded CONTENT_PROTECTION_FAILED for it; a payload that fails to decrypt or
                // decode adds CONTENT_UNREADABLE.
                val parsed = row.payload?.let { cipher ->
                    runCatching { ParserConfig.decode(client.decrypt(cipher)) }.getOrNull()?.let(NotificationParser::parse)
                } ?: ParseResult(
                    status = ParseStatus.UNPARSEABLE,
                    errors = if (row.payload == null) emptyList() else listOf("CONTENT_UNREADABLE")
                )
                // Old and new errors are merged without repeats, so reruns do not grow the list;
                // for example [A] plus [A, B] stores [A, B].
                count += database.notificationEventDao().update(
                    parseStatus = parsed.status.name,
                    amount = parsed.amount,
                    currency = parsed.currency,
                    reason = parsed.reason,
                    errorsJson = JSONArray((errors + parsed.errors).distinct()).toString(),
                    ledgerStatus = if (parsed.status == ParseStatus.PARSED) "DETECTED" else null,
                    id = row.id
                )
            }
        }
    }

    /**
     * Each figure is a separate DAO query, so the counts can come from different moments; captured
     * counts QUEUED rows.
     */
    suspend fun countByStatus(): StatusCounts =
        StatusCounts(
            total = database.notificationEventDao().countAll(),
            parsed = database.notificationEventDao().countParsed(),
            unparseable = database.notificationEventDao().countUnparseable(),
            captured = database.notificationEventDao().count(listOf("QUEUED")),
            sending = database.notificationEventDao().count(listOf("SENDING")),
            retrying = database.notificationEventDao().count(listOf("RETRYING")),
            delivered = database.notificationEventDao().count(listOf("DELIVERED")),
            failedLocal = database.notificationEventDao().count(listOf("FAILED")),
            oldestReceivedAt = database.notificationEventDao().oldestReceivedAt(),
            newestReceivedAt = database.notificationEventDao().newestReceivedAt()
        )

    suspend fun updateStatus(
        event: NotificationRow,
        status: DeliveryStatus,
        errorCode: String? = null,
        errorMessage: String? = null
    ): NotificationRow {
        val now = Clock.now()
        // attempts rises by one only on SENDING, for example 2 becomes 3, and nextAttemptAt is
        // then set to now; deliveredAt is cleared for every status except DELIVERED, and null
        // error arguments erase the previous error.
        val updated = event.copy(
            deliveryStatus = status.name,
            attempts = event.attempts + if (status == DeliveryStatus.SENDING) 1 else 0,
            nextAttemptAt = if (status == DeliveryStatus.SENDING) now else event.nextAttemptAt,
            deliveredAt = if (status == DeliveryStatus.DELIVERED) now else null,
            lastErrorCode = errorCode,
            lastErrorMessage = errorMessage
        )
        database.notificationEventDao().updateDelivery(
            status = status.name,
            attempts = updated.attempts,
            lastErrorCode = errorCode,
            nextAttemptAt = updated.nextAttemptAt,
            deliveredAt = updated.deliveredAt,
            lastErrorMessage = errorMessage,
            id = event.id
        )
        // The returned copy carries the same delivery fields just written, so callers can keep
        // using it without reloading.
        return updated
    }

    suspend fun queryEvents(limit: Int, parseStatus: String?, deliveryStatus: String?): List<NotificationRow> =
        database.notificationEventDao().query(limit, parseStatus, deliveryStatus)

    suspend fun lastSuccessfulSyncAt(): Long? = database.notificationEventDao().lastDeliveredAt()

    suspend fun recordDiscovered(packageName: String, appLabel: String, seenAt: Long) =
        database.notificationEventDao().recordDiscovered(packageName, appLabel, seenAt)

    suspend fun listDiscoveredApps(): List<DiscoveredApp> = database.notificationEventDao().discoveredApps()

    private companion object {
        const val FIELD_SEPARATOR = '\u001F'
        const val ITEM_SEPARATOR = '\u001E'

        // Bit set of the text fields that carry non-blank content.
        fun captureFieldMask(input: NotificationData): Int {
            var mask = 0
            if (!input.title.isNullOrBlank()) mask = mask or 1
            if (!input.text.isNullOrBlank()) mask = mask or (1 shl 1)
            if (!input.bigText.isNullOrBlank()) mask = mask or (1 shl 2)
            if (!input.subText.isNullOrBlank()) mask = mask or (1 shl 3)
            if (input.textLines.any { it.isNotBlank() }) mask = mask or (1 shl 4)
            return mask
        }

        // Returns the digest as 64 lowercase hex characters.
        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        // Missing fields are written as JSON null rather than dropped, so the encrypted object
        // always has all five keys.
        fun NotificationData.toJson(): String =
            JSONObject()
                .put("title", title ?: JSONObject.NULL)
                .put("text", text ?: JSONObject.NULL)
                .put("bigText", bigText ?: JSONObject.NULL)
                .put("subText", subText ?: JSONObject.NULL)
                .put("textLines", JSONArray(textLines))
                .toString()
    }
}

/*
 * Pulls the amount and counterpart out of a notification's text fields, and reads stored field
 * JSON back into a NotificationRecord for parsing. The first field holding a rupiah amount decides
 * the result; when no field holds one, the result is UNPARSEABLE with the error AMOUNT_NOT_FOUND.
 */
package unnamed

import org.json.JSONObject

/**
 * Finds a rupiah amount ("Rp25.000", "Rp 1.250.000,00") in the text fields, title first. The
 * name after "dari" or "ke" in the same field is kept as the reason.
 */
object NotificationParser {
    /**
     * Dots are thousands separators, and a comma starts up to two decimals, which are matched but
     * dropped. For example, "Rp 1.250.000,00" captures "1.250.000", which becomes the amount
     * 1250000.
     */
    private val AMOUNT = Regex("""Rp\.?\s?(\d{1,3}(?:\.\d{3})+|\d+)(?:,\d{1,2})?""", RegexOption.IGNORE_CASE)
    private val COUNTERPART = Regex("""\b(?:dari|ke)\s+([^.,\n]+)""", RegexOption.IGNORE_CASE)

    fun parse(record: NotificationRecord): ParseResult {
        // Fields are tried in this order: title, text, big text, sub text, then each text line;
        // null fields are skipped.
        val fields = listOfNotNull(record.title, record.text, record.bigText, record.subText) + record.textLines
        for (field in fields) {
            val match = AMOUNT.find(field) ?: continue
            // toLongOrNull gives null for a digit run too long for a Long, so a PARSED result can
            // still carry a null amount. The reason is searched only in the field that held the
            // amount, and it ends at a period, comma or newline: "Rp25.000 dari ABC." gives the
            // reason "ABC".
            return ParseResult(
                status = ParseStatus.PARSED,
                amount = match.groupValues[1].replace(".", "").toLongOrNull(),
                currency = "IDR",
                reason = COUNTERPART.find(field)?.groupValues?.get(1)?.trim()
            )
        }
        return ParseResult(status = ParseStatus.UNPARSEABLE, errors = listOf("AMOUNT_NOT_FOUND"))
    }
}

/** Reads back the JSON that the queue's toJson writes. */
object ParserConfig {
    /**
     * textLines must be present as an array, or getJSONArray throws JSONException; a missing or
     * null text key becomes null through optText.
     */
    fun decode(json: String): NotificationRecord {
        val o = JSONObject(json)
        val lines = o.getJSONArray("textLines")
        return NotificationRecord(
            title = o.optText("title"),
            text = o.optText("text"),
            bigText = o.optText("bigText"),
            subText = o.optText("subText"),
            textLines = List(lines.length()) { lines.getString(it) }
        )
    }

    private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else getString(name)
}

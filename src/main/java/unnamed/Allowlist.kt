/*
 * Keeps the allowlist in the "allowlist" preferences file. verifyPackage adds an entry only for a
 * package already in discovered_apps, listAllowed and allowedPackageNames read the entries back,
 * and labelOf asks the package manager. The listener reads its discovery_until key from this same
 * file, and the prefix keeps that key out of the allowed set.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import id.merchantbridge.gopay_notification_bridge.data.db.BridgeDatabase
import org.json.JSONObject

/** The apps whose notifications are captured, kept in preferences as "allowed:<package>". */
class Allowlist(private val context: Context, private val database: BridgeDatabase) {
    val preferences: SharedPreferences = context.getSharedPreferences("allowlist", Context.MODE_PRIVATE)

    /** Allows a package only once the listener has observed it. */
    fun verifyPackage(packageName: String): VerificationResult {
        // A package that was never seen during discovery mode is refused, and nothing is written.
        val observed = database.notificationEventDao().discoveredApp(packageName) ?: return VerificationResult.NotObserved
        val label = labelOf(packageName)
        // The installed app's label wins over the one recorded at discovery, and
        // resolvedByPackageManager records which source was used. Verifying again overwrites the
        // entry with a new verifiedAt.
        val app = AllowedApp(packageName, label ?: observed.appLabel, System.currentTimeMillis(), label != null)
        preferences.edit().putString(
            PREFIX + packageName,
            JSONObject().put("appLabel", app.appLabel).put("verifiedAt", app.verifiedAt)
                .put("resolvedByPackageManager", app.resolvedByPackageManager).toString()
        ).apply()
        return VerificationResult.Verified(app)
    }

    /**
     * Every prefixed key must hold the JSON string that verifyPackage writes. Sorting by package
     * name gives a stable order.
     */
    fun listAllowed(): List<AllowedApp> = preferences.all.filterKeys { it.startsWith(PREFIX) }.map { (key, value) ->
        val json = JSONObject(value as String)
        AllowedApp(key.removePrefix(PREFIX), json.getString("appLabel"), json.getLong("verifiedAt"), json.getBoolean("resolvedByPackageManager"))
    }.sortedBy { it.packageName }

    fun allowedPackageNames(): Set<String> =
        preferences.all.keys.filter { it.startsWith(PREFIX) }.map { it.removePrefix(PREFIX) }.toSet()

    /** The label that the package manager gives an installed app, else null. */
    fun labelOf(packageName: String): String? = runCatching {
        // runCatching turns the lookup failure for a package the manager cannot find into null.
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrNull()

    private companion object {
        const val PREFIX = "allowed:"
    }
}

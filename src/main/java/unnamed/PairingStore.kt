/*
 * loadEnrollment returns the cached enrollment when one is set; otherwise it reads the preferences
 * under the store's lock, decrypts the secret through the cipher and caches the result. A missing
 * base URL, secret or device id gives null without caching anything, so the next call reads the
 * preferences again.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Base64

/** The pairing with a server: kept in preferences, the secret protected through the cipher. */
class PairingStore(val preferences: SharedPreferences, val cipher: ApiClient) {
    @Volatile
    var enrollment: Enrollment? = null

    fun loadEnrollment(): Enrollment? = enrollment ?: synchronized(this) {
        val url = preferences.getString("base_url", null) ?: return null
        val secret = preferences.getString("protected_secret", null) ?: return null
        // The decrypted secret is URL-safe, unpadded Base64 text, and its decoded bytes become the
        // HMAC key. paired_at reads as 0 when it was never stored.
        Enrollment(
            serverUrl = url,
            deviceId = preferences.getString("device_id", null) ?: return null,
            deviceName = preferences.getString("device_name", null),
            secret = Base64.decode(cipher.decrypt(secret), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            pairedAt = preferences.getLong("paired_at", 0)
        ).also { enrollment = it }
    }
}

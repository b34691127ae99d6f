/*
 * Holds one 256-bit AES key, created with SecureRandom on first use and stored as Base64 under
 * "content_key". Each call uses a fresh 12-byte IV and a 128-bit tag, and decrypt splits the IV
 * off the front of what encrypt produced.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Protects content with AES-GCM under a key the app keeps in its own preferences: encrypt returns
 * the protected form (IV first, Base64), decrypt reads it back.
 */
class ApiClient(private val preferences: SharedPreferences) {
    private val key: SecretKeySpec by lazy {
        val stored = preferences.getString("content_key", null)
        val bytes = stored?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(32).also {
            SecureRandom().nextBytes(it)
            // commit writes the key at once, before anything is encrypted under it; if the key
            // were lost, earlier output could not be read back.
            preferences.edit().putString("content_key", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
        }
        SecretKeySpec(bytes, "AES")
    }

    fun encrypt(plain: String): String {
        // A new random IV on every call keeps GCM from repeating an IV under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(protected: String): String {
        val bytes = Base64.decode(protected, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal checks the tag and throws AEADBadTagException when the data or the key does not
        // match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }
}

package keys

import android.content.Context
import java.security.MessageDigest

/**
 * Gives the same 16-character key on every call for one app and seed: the first 16 hex chars of
 * SHA-256(packageName + seed). AppUtils uses it as the AES key of its stored values, and as the GCM
 * IV of those stored before each write got its own nonce.
 */
class RandomKeyGenerator(private val seed: Int) {
    fun generate(context: Context): String {
        val digest = MessageDigest.getInstance("SHA-256").digest((context.packageName + seed).toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }.substring(0, 16)
    }
}

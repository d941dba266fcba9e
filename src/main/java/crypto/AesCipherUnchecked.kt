/*
 * Same AES-CBC encrypt and decrypt scheme as AesCipher, but the constructor takes the key first
 * and the IV second, and decrypt's parameter is non-nullable so Kotlin callers cannot pass null.
 * One Cipher, built in init, is shared by both methods and re-initialised per call, so calls on
 * one instance must not overlap.
 */
package crypto

import app.util.AppUtils
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A wrapper class for running AES operations
 *
 * Unlike [AesCipher], decrypt does not accept a null input.
 */
class AesCipherUnchecked(val secretKey: String, val iv: String) {

    private val codec: AppUtils = AppUtils()

    private val ivSpec: IvParameterSpec =
        IvParameterSpec(iv.toByteArray(Charsets.UTF_8))

    private val keySpec: SecretKeySpec =
        SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")

    private var cipher: Cipher? = null

    @Throws(Exception::class)
    fun decrypt(arg: String): ByteArray {
        if(arg.isEmpty()) {
            // Thrown before the try, so this message carries no "[decrypt]" prefix.
            throw Exception("Empty string")
        }

        return try {
            cipher!!.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            // With NoPadding, the byte count from the hex text must be a multiple of 16, or
            // doFinal throws.
            var decriped = cipher!!.doFinal(codec.hexToBytes(arg))
            if (decriped.size > 0) {
                var numOfZeros = 0
                for (i in decriped.size - 1 downTo 0) {
                    if (decriped[i].toInt() == 0) {
                        numOfZeros++
                    } else break
                }
                if (numOfZeros > 0) {
                    val decripedSize = decriped.size - numOfZeros
                    val tempArr = ByteArray(decripedSize)
                    System.arraycopy(decriped, 0, tempArr, 0, decriped.size - numOfZeros)
                    decriped = tempArr
                }
            }
            decriped
        } catch (ex: Exception) {
            // Only the message survives; the original exception is not attached as a cause.
            throw Exception("[decrypt] ${ex.message}")
        }
    }

    @Throws(Exception::class)
    fun encrypt(arg: String?): ByteArray {
        if(arg.isNullOrEmpty()) {
            throw Exception("Empty string")
        }

        return try {
            cipher!!.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val padded = codec.padWithNulls(arg)!!
            val data = padded.toByteArray(Charsets.UTF_8)
            // Fails unless the padded UTF-8 bytes are a multiple of 16 long; every failure here
            // comes back prefixed "[Cryptosec]".
            cipher!!.doFinal(data)
        } catch (ex: Exception) {
            throw Exception("[Cryptosec] ${ex.message}")
        }
    }

    init {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        }
    }
}

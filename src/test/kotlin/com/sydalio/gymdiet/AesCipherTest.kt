package com.sydalio.gymdiet

import app.util.AppUtils
import crypto.AesCipher
import crypto.AesCipherUnchecked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AesCipherTest {
    @Test
    fun roundTripStripsOnlyTheZeroPaddingAndRefusesEmptyInput() {
        val request = AesCipherUnchecked(TestSupport.REQUEST_KEY, TestSupport.REQUEST_IV)
        val response = AesCipher(TestSupport.REQUEST_IV, TestSupport.REQUEST_KEY)
        val hex = AppUtils()
        // A whole block gets a whole block of padding, counted in UTF-8 bytes; a NUL inside the
        // text is not padding.
        for (text in listOf("""{"parama":"1"}""", "0123456789abcdef", "a\u0000b", "héllo")) {
            val sealed = request.encrypt(text)
            assertEquals((text.toByteArray().size / 16 + 1) * 16, sealed.size)
            assertEquals(text, String(response.decrypt(hex.toHexString(sealed))))
            assertEquals(text, String(request.decrypt(hex.toHexString(response.encrypt(text)))))
        }
        listOf({ request.encrypt("") }, { request.decrypt("") }, { response.encrypt(null) }, { response.decrypt("") })
            .forEach { refused -> assertThrows(Exception::class.java) { refused() } }
    }
}

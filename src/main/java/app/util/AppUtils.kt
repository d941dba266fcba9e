/*
 * Collects app-wide helpers: building the Retrofit API, storing values in encrypted preferences,
 * hex conversion, device and network checks, and per-ad failure throttling. Values are stored
 * under the "ntd" preferences through readEncrypted, writeEncrypted and removeEncrypted, and each
 * value also carries its own AES-GCM layer. detectVpnOrBlockedApps and the two ad methods keep
 * their state only through those three calls. The ad methods share keys built as a prefix plus the
 * ad number plus item1.parama. Timestamps are written as "yyyy-MM-dd HH:mm:ss" text in the default
 * locale and time zone, and read back the same way.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import keys.RandomKeyGenerator
import network.ApiInterceptor
import network.ConnectSec
import java.net.NetworkInterface
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import org.json.JSONArray
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppUtils {

    /**
     * The Retrofit instance is built only when connectSec.retrofit holds none. Otherwise the
     * existing one is returned, ignoring this client and gson.
     */
    fun buildApi(context: Context, baseurl: String?): ApiInter {
        // ApiConfig.baseUrl is set on every call, before the check on connectSec.retrofit, so it
        // changes even when an existing Retrofit is returned.
        ApiConfig.baseUrl = baseurl
        val connectSec = ConnectSec(context)

        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // Every request goes through ApiInterceptor with this ConnectSec.
        builder.addInterceptor(ApiInterceptor(connectSec))
        // Connect and read each allow up to 120 seconds before the call fails.
        builder.connectTimeout(120L, TimeUnit.SECONDS)
        builder.readTimeout(120L, TimeUnit.SECONDS)

        val okHttp3Client = builder.build()

        // A lenient Gson accepts JSON that strict parsing would reject.
        val gson: Gson = GsonBuilder()
            .setLenient()
            .create()

        if (connectSec.retrofit == null) {
            val builder1: Retrofit.Builder = Retrofit.Builder()
            // Retrofit throws IllegalArgumentException here if the URL is null, cannot be parsed,
            // or has a path that does not end in '/'.
            builder1.baseUrl(ApiConfig.baseUrl)
            builder1.addConverterFactory(GsonConverterFactory.create(gson))
            builder1.client(okHttp3Client)
            connectSec.retrofit = builder1.build()
        }
        return connectSec.retrofit!!.create(ApiInter::class.java)
    }

    /**
     * Returns the decrypted string stored under key, or null when no entry exists. The key string
     * from RandomKeyGenerator(5) must equal the one used in writeEncrypted, or the GCM tag check in
     * doFinal throws. A value without its own nonce, stored before writes had one, is read with
     * the fixed IV.
     */
    fun readEncrypted(context: Context, key: String): Any? {
        // Each call builds a new master key and preferences handle, so the three storage methods
        // share nothing in memory, only the "ntd" file.
        var builder = MasterKey.Builder(context)
        builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val preferences = EncryptedSharedPreferences.create(
            context,
            "ntd",
            builder.build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ) as EncryptedSharedPreferences

        // The whole map is decrypted and scanned linearly for the requested key.
        val map = preferences.all

        val keyGenerator = RandomKeyGenerator(5)
        val IV = keyGenerator.generate(context)

        val keyGenerator1 = RandomKeyGenerator(5)
        val key1 = keyGenerator1.generate(context)

        for ((key2, value) in map) {
            if (key2 == key) {
                val value = value.toString()
                val charset = Charsets.UTF_8
                // The AES key is the UTF-8 bytes of the generated string, so that string must
                // encode to 16, 24 or 32 bytes, or init throws.
                val secretKeySpec = SecretKeySpec(key1.toByteArray(charset), "AES")
                val ivParameterSpec = IvParameterSpec(IV.toByteArray(charset))
                var cipher: Cipher?

                cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val stored = Base64.decode(value, Base64.DEFAULT)
                // The current layout is tried first: the first 12 bytes are the nonce and the rest
                // is ciphertext with a 128-bit tag. A GeneralSecurityException, such as a failed
                // tag check, switches to the fixed-IV layout over the whole buffer.
                val plaintext = try {
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, GCMParameterSpec(128, stored, 0, 12))
                    cipher.doFinal(stored, 12, stored.size - 12)
                } catch (e: GeneralSecurityException) {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                    cipher.doFinal(stored)
                }
                // The result is always a String, although the declared return type is Any?.
                val plaintextString = String(plaintext, charset)
                return plaintextString
            }
        }
        return null
    }

    /**
     * The value is stored as its toString() text, AES-GCM encrypted under a fresh 12-byte nonce that
     * goes before the ciphertext, Base64 encoded, inside the "ntd" preferences, which encrypt it
     * again.
     */
    fun writeEncrypted(context: Context, key: String, value: Any) {

        var builder = MasterKey.Builder(context)
        builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val preferences =
            EncryptedSharedPreferences.create(
                context,
                "ntd",
                builder.build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ) as EncryptedSharedPreferences


        val keyGenerator1 = RandomKeyGenerator(5)
        val key2 = keyGenerator1.generate(context)
        val editor = preferences.edit()

        val value = value.toString()
        val charset = Charsets.UTF_8
        val secretKeySpec = SecretKeySpec(key2.toByteArray(charset), "AES")
        // Each write gets a fresh random nonce, so the same value encrypts to different text each
        // time.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        var cipher: Cipher?
        cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, GCMParameterSpec(128, nonce))
        // The stored layout is the 12-byte nonce followed by the ciphertext and tag, which is what
        // the first attempt in readEncrypted expects.
        val ciphertext = nonce + cipher.doFinal(value.toByteArray(charset))
        val encryptedText = Base64.encodeToString(ciphertext, Base64.DEFAULT)
        editor.putString(key, encryptedText) // Save the encrypted data
        // commit writes synchronously; its Boolean result is ignored.
        editor.commit()

    }

    fun removeEncrypted(context: Context, key: String) {
        var builder = MasterKey.Builder(context)
        builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        val preferences =
            EncryptedSharedPreferences.create(
                context,
                "ntd",
                builder.build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ) as EncryptedSharedPreferences
        val editor = preferences.edit()
        // Removing a key that does not exist leaves the preferences unchanged.
        editor.remove(key).commit()
    }

    @JvmField
    var hexDigits = charArrayOf(
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f'
    )

    /**
     * Each byte becomes two lowercase hex characters, high nibble first. The 0xF0 mask drops sign
     * extension: byte -1 gives (-1 and 0xF0) = 0xF0, which shifts to 15 and gives 'f', so the
     * output is "ff".
     */
    fun toHexString(b: ByteArray): String {
        val sb = CharArray(b.size * 2)
        var i = 0
        while (i < b.size) {
            sb[2 * i] = hexDigits[(b[i].toInt() and 0xF0).ushr(4)]
            sb[2 * i + 1] = hexDigits[b[i].toInt() and 0x0F]
            i++
        }
        return String(sb)
    }

    /**
     * Returns null for strings shorter than 2 characters. An odd trailing character is ignored,
     * because len = length / 2, so "abc" gives one byte. A non-hex pair throws
     * NumberFormatException.
     */
    fun hexToBytes(str: String): ByteArray? {
        if (str.length < 2) {
            return null
        } else {
            val len = str.length / 2
            val buffer = ByteArray(len)
            for (i in 0..len - 1) {
                buffer[i] =
                    (str.substring(i * 2, i * 2 + 2)).toInt(16).toByte()
            }
            return buffer
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network, as well as when the active one is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun isEmulator(): Boolean {
        // Returns true if any single Build field matches one of these patterns; a match on only
        // one field is enough.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains(
                "google_sdk"
            )
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains(
                "Genymotion"
            )
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk" == Build.PRODUCT)
            return true
        return false
    }

    interface Callback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE and never requests it.
     */
    fun isPermissionGranted(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is mapped
            // to false.
            packageManager.getPackageInfo(packagename, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Returns true only when no up interface has a tunnel-like name, the fixed package is absent,
     * and no package named in list is installed. A null context, a null paramb, a null interface
     * list, or stored text that is not a JSON array throws inside the try block, so result stays
     * false.
     */
    fun detectVpnOrBlockedApps(context: Context?, list: ArrayList<DataDetails>?): Boolean {
        var result = false
        try {
            val currentDate = Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateTime = dateFormat.format(currentDate)
            var clean = true
            // Holds the name of the interface being tested, or "" when it is down
            var iface = ""
            // The loop does not stop at the first match, so one timestamp is appended to "paramj"
            // for every matching interface.
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only an interface that is up is tested, under its own name.
                iface = if (intf.isUp) intf.name else ""
                // Names are matched by substring, so "tun0" and "tun1" both match "tun".
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp") || iface.contains(
                        "tun0"
                    )
                    ||
                    iface.contains("ppp0") || iface.contains("pptp0")
                ) {
                    // Each record reads the existing JSON array, appends one entry and rewrites
                    // it, so entries build up across calls.
                    val vpnSettings = readEncrypted(context!!, "paramj")
                    if (vpnSettings == null) {
                        val jsonArray = JSONArray()
                        jsonArray.put(dateTime)
                        val json = jsonArray.toString()
                        writeEncrypted(context!!, "paramj", json)
                    } else {
                        val json = vpnSettings.toString()
                        val jsonArray = JSONArray(json)
                        jsonArray.put(dateTime)
                        writeEncrypted(context!!, "paramj", jsonArray.toString())
                    }
                    clean = false
                }
            }

            val packageName = "com.gmail.heagoo.appdm.pro"
            // context!! runs here on every path, so a null context always ends in the catch block.
            if (isPackageInstalled(packageName, context!!.packageManager)) {
                val vpnSettings = readEncrypted(context!!, "paramk")
                if (vpnSettings == null) {
                    val jsonArray = JSONArray()
                    jsonArray.put("3")
                    val json = jsonArray.toString()


                    writeEncrypted(context!!, "paramk", json)
                } else {
                    val json = vpnSettings.toString()
                    val jsonArray = JSONArray(json)
                    jsonArray.put("3")
                    writeEncrypted(context!!, "paramk", jsonArray.toString())
                }
                clean = false
            }

            if (list != null) {
                for (details in list) {
                    // Every installed listed package appends "3" followed by its parama to the
                    // same "paramk" array used by the fixed package.
                    if (isPackageInstalled(details.paramb!!, context!!.packageManager)) {
                        val vpnSettings = readEncrypted(context!!, "paramk")
                        if (vpnSettings == null) {
                            val jsonArray = JSONArray()
                            jsonArray.put("3" + details.parama)
                            val json = jsonArray.toString()
                            writeEncrypted(context!!, "paramk", json)
                        } else {
                            val json = vpnSettings.toString()
                            val jsonArray = JSONArray(json)
                            jsonArray.put("3" + details.parama)
                            writeEncrypted(context!!, "paramk", jsonArray.toString())
                        }
                        clean = false
                    }
                }
            }


            result = clean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }


    /**
     * padding is always 1 to 16, never 0, counted in UTF-8 bytes, which the ciphers encrypt. For
     * example, 10 bytes get 6 nulls and total 16, while 16 bytes get 16 more and total 32.
     */
    fun padWithNulls(input: String): String {
        val blockSize = 16
        val padding = blockSize - input.toByteArray(Charsets.UTF_8).size % blockSize
        var paddedString = input
        if (padding > 0) {
            for (i in 0 until padding) {
                paddedString += '\u0000'
            }
        }
        return paddedString
    }

    /**
     * Returns 0 without touching storage unless paramx is "1". Otherwise it returns the updated
     * fail count for this ad number and item.
     */
    fun updateAdFailCount(context: Activity, item1: DataDetails, ad: Int, setval: Int): Int {


        var adFailCount = 0
        if (item1.paramx.equals("1")) {
            val currentDateTime = Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            val currentDateTimeString = dateFormat.format(currentDateTime)
            val adFailCountObj = readEncrypted(context, "ad_fail" + ad + item1.parama)
            // A stored count that is not an integer throws NumberFormatException.
            adFailCount = if (adFailCountObj != null) adFailCountObj.toString().toInt() else 0

            val lastAdFailTimestampObj = readEncrypted(context, "last_ad_fail_timestamp" + ad + item1.parama)

            // True only when a previous call left a timestamp that is more than 60 whole minutes
            // old; with no stored timestamp it is false.
            val lastFailOverAnHourAgo: Boolean = lastAdFailTimestampObj != null && TimeUnit.MILLISECONDS.toMinutes(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTimeString)!!.time -
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastAdFailTimestampObj.toString()).time
            ) > 60L

            // A nonzero setval is added unless more than an hour has passed since the last call. A
            // setval of 0, or a gap of over an hour, resets the count to 0 and clears the block
            // timestamp.
            if (setval != 0 && !lastFailOverAnHourAgo) {
                adFailCount += setval // Increase ad fail count
                writeEncrypted(context, "ad_fail" + ad + item1.parama, adFailCount.toString())
            } else {
                adFailCount = 0
                writeEncrypted(context, "ad_fail" + ad + item1.parama, "0") // Reset fail count
                removeEncrypted(context, "ad_fail_timestamp" + ad + item1.parama) // Clear the timestamp
            }
            // The last-call time is rewritten on every path, so the one-hour window is measured
            // from the most recent call.
            writeEncrypted(context, "last_ad_fail_timestamp" + ad + item1.parama, currentDateTimeString) // Update last fail timestamp

            // Ad numbers 0 and 3 use paramaa and 1 and 2 use paramy. A null field throws, and any
            // other number gets a limit of 0.
            val maxAdFailCount = when (ad) {
                0 -> item1.paramaa!!.toInt()
                1, 2 -> item1.paramy!!.toInt()
                3 -> item1.paramaa!!.toInt()
                else -> 0
            }

            // The limit itself is still allowed: with paramaa "2", a count of 2 plus setval 1
            // gives 3 > 2, so the block timestamp is written.
            if (adFailCount > maxAdFailCount) {
                writeEncrypted(context, "ad_fail_timestamp" + ad + item1.parama, currentDateTimeString) // Set the timestamp
            }
        }
        return adFailCount
    }

    /**
     * Returns true when paramx is not "1", when no count is stored, or when no block timestamp
     * exists. Only a block timestamp that is still inside its wait time returns false.
     */
    fun isAdRetryAllowed(context: Activity, item1: DataDetails, ad: Int): Boolean {
        if (item1.paramx.equals("1")) {
            val adFailCount = readEncrypted(context, "ad_fail" + ad + item1.parama)
            if (adFailCount != null) {
                val adFailTimestamp = readEncrypted(context, "ad_fail_timestamp" + ad + item1.parama)
                if (adFailTimestamp != null) {
                    // Formatting and then parsing the current time drops the milliseconds, and
                    // toMinutes truncates. For example, 9 minutes 59 seconds counts as 9.
                    val isTimeAllowed: Boolean = TimeUnit.MILLISECONDS.toMinutes(
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                                Date()
                            )
                        )!!.time -
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(adFailTimestamp.toString()).time
                    ).toString().toInt() >= when (ad) {
                        // The wait time in minutes comes from paramab for ads 0 and 3 and from
                        // paramz for ads 1 and 2; any other ad number waits 0 minutes.
                        0 -> item1.paramab!!.toInt()
                        1, 2 -> item1.paramz!!.toInt()
                        3 -> item1.paramab!!.toInt()
                        else -> 0
                    }

                    if (isTimeAllowed) {
                        // Reset the fail count and timestamp before allowing the next ad load
                        removeEncrypted(context, "ad_fail" + ad + item1.parama) // Reset fail count
                        removeEncrypted(context, "ad_fail_timestamp" + ad + item1.parama) // Clear the timestamp
                    } else {
                        return false
                    }
                }
            }

        }
        return true
    }

    /**
     * The seven string extras are copied into target, which is changed in place and returned. An
     * extra missing from source is put on target as a null string.
     */
    fun copyIntentExtras(target: Intent, source: Intent): Intent {
        target.putExtra("com_data_a", source.getStringExtra("com_data_a"))
        target.putExtra("com_data_b", source.getStringExtra("com_data_b"))
        target.putExtra("com_data_c", source.getStringExtra("com_data_c"))
        target.putExtra("com_data_d", source.getStringExtra("com_data_d"))
        target.putExtra("com_data_e", source.getStringExtra("com_data_e"))
        target.putExtra("com_data_f", source.getStringExtra("com_data_f"))
        target.putExtra("adset", source.getStringExtra("adset"))
        return target
    }
}

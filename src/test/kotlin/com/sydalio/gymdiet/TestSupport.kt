/*
 * Shared setup for the Robolectric tests. Loading the object installs the in-memory
 * AndroidKeyStore provider and sets the VM name, before any test needs them. server() starts a
 * BackendServer with the fixed keys. handOff registers a device on that server and packs its
 * address, the keys, the token and the adset answer into an Intent for the chosen screen. waitFor
 * then drives the main looper until a condition holds, because the server answers on its own
 * thread.
 */
package com.sydalio.gymdiet

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sydalio.gymdiet.Activity.HomeActivity
import host.FakeAndroidKeyStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/** What the tests share: the host's keystore, the backend replacement and the hand-off extras. */
object TestSupport {
    /**
     * Each value is 16 ASCII characters, which BackendServer uses as an AES-128 key or IV.
     */
    const val REQUEST_KEY = "reqkey0123456789"
    const val REQUEST_IV = "reqiv01234567890"
    const val RESPONSE_KEY = "respkey012345678"
    const val RESPONSE_IV = "respiv0123456789"
    const val TOKEN = "test-token"

    init {
        // The host's part: a device has an AndroidKeyStore, and Retrofit sees a Dalvik VM there
        // and calls back on the main looper.
        FakeAndroidKeyStore.install()
        System.setProperty("java.vm.name", "Dalvik")
    }

    fun server(): BackendServer {
        // Port 0 lets the system choose a free port; baseUrl() reads the chosen port back after
        // start().
        val server = BackendServer(0, REQUEST_KEY, REQUEST_IV, RESPONSE_KEY, RESPONSE_IV)
        server.start()
        return server
    }

    /** An ad entry that turns ads and visit tracking on; [fields] overrides its values. */
    fun adEntry(vararg fields: Pair<String, String>): JsonObject {
        val entry = JsonObject()
        // The pairs in fields come after the defaults, so addProperty overwrites any default with
        // the same name.
        listOf("parama" to "1", "paramac" to "2", "paramad" to "1", "paramae" to "1", "paramb" to "1", "paramd" to "0",
            "paraml" to "1", "paramr" to "1", "paramk" to "1", "paramx" to "1", "paramaa" to "2", "paramab" to "30",
            "paramy" to "2", "paramz" to "30").plus(fields).forEach { entry.addProperty(it.first, it.second) }
        return entry
    }

    fun config(server: BackendServer): String {
        val config = JsonObject()
        config.addProperty("data", server.baseUrl())
        config.add("dataa", JsonArray())
        return config.toString()
    }

    /** The extras SplashActivity hands on, for a device registered with the server. */
    fun handOff(server: BackendServer, target: Class<*> = HomeActivity::class.java, device: String = "device-1"): Intent {
        // Registering the same device again reuses its existing user and returns parami "0"
        // instead of "1".
        val adset = server.register(device, TOKEN, 1)
        return Intent(RuntimeEnvironment.getApplication(), target)
            .putExtra("com_data_a", config(server))
            .putExtra("com_data_b", RESPONSE_IV).putExtra("com_data_c", RESPONSE_KEY)
            .putExtra("com_data_d", REQUEST_KEY).putExtra("com_data_e", REQUEST_IV)
            .putExtra("com_data_f", TOKEN)
            .putExtra("adset", adset.toString())
    }

    /** Runs the main looper until [done] holds: the replacement answers on its own thread. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Gives up after 15 seconds, idling the looper and checking the condition again every 20
        // ms.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}

/*
 * Drives SplashActivity's hand-off once the API is ready, against an in-process BackendServer.
 * readySplash waits for the activity's own config step, then sets the config, API, ciphers and
 * update manager so that onApiReady talks to the test server with TestSupport's keys. handOff
 * polls started activities until one with an explicit component appears. The tests cover a new
 * device, a known device, a cancelled update, an outdated version and a refused registration. Each
 * test gets its own server, stopped after it.
 */
package com.sydalio.gymdiet

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.util.AppUtils
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.gson.JsonParser
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.IntroActivity
import com.sydalio.gymdiet.Activity.SplashActivity
import crypto.AesCipher
import crypto.AesCipherUnchecked
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashHandOffTest {
    private val server = TestSupport.server()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.stop()

    private fun readySplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waiting for drl means the fields below are set after the config step has run.
        TestSupport.waitFor("the config step") { splash.drl != null }
        // What action 0 would have set, on the replacement's address and keys.
        splash.decodedConfig = TestSupport.config(server)
        splash.apiInter = AppUtils().buildApi(splash, server.baseUrl())
        splash.requestCipher = AesCipherUnchecked(TestSupport.REQUEST_KEY, TestSupport.REQUEST_IV)
        splash.responseCipher = AesCipher(TestSupport.RESPONSE_IV, TestSupport.RESPONSE_KEY)
        // A plain fake reports no update, so the update check lets the hand-off go on.
        splash.appUpdateManager = FakeAppUpdateManager(splash)
        return splash
    }

    private fun handOff(): Intent {
        var started: Intent? = null
        TestSupport.waitFor("the hand-off") {
            // Intents without an explicit component are skipped; the result stays null until the
            // next screen is started.
            started = generateSequence { app.nextStartedActivity }.firstOrNull { intent -> intent.component != null }
            started != null
        }
        return started!!
    }

    @Test
    fun newDeviceRegistersAndGoesToIntroWithTheExtras() {
        // No "duid" is stored, so onApiReady registers the device on "serviceb/apia" with the
        // token and then opens Intro.
        val splash = readySplash()
        splash.onApiReady()

        val started = handOff()
        assertEquals(IntroActivity::class.java.name, started.component!!.className)
        assertEquals(splash.fbToken, server.received("serviceb/apia")[0].get("paramb").asString)
        assertEquals(TestSupport.REQUEST_KEY, started.getStringExtra("com_data_d"))
    }

    @Test
    fun knownDeviceGoesHomeWithTheExtras() {
        val splash = readySplash()
        // The server knows the device and the stored "duid" matches, so the flow goes to Home and
        // updates that user's token.
        server.register("device-known", "old-token", 1)
        splash.appUtils.writeEncrypted(splash, "duid", "device-known")
        splash.onApiReady()

        val started = handOff()
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        val adset = JsonParser.parseString(started.getStringExtra("adset")).asJsonObject
        assertEquals("0", adset["parami"].asString)
        assertEquals(adset["parama"].asString, splash.appUtils.readEncrypted(splash, "uid"))
        assertEquals(splash.fbToken, server.user(adset["parama"].asString)!!["token"].asString)
        // The extras carry the decoded config, the response IV and key, the request IV and the
        // token, in that order of keys.
        assertEquals(listOf(splash.decodedConfig, TestSupport.RESPONSE_IV, TestSupport.RESPONSE_KEY, TestSupport.REQUEST_IV, splash.fbToken),
            listOf("com_data_a", "com_data_b", "com_data_c", "com_data_e", "com_data_f").map { started.getStringExtra(it) })
        assertTrue(splash.isFinishing)
    }

    @Test
    fun cancelledUpdateFlowGoesOnToTheNextScreen() {
        val splash = readySplash()
        val store = FakeAppUpdateManager(splash)
        // Only the IMMEDIATE type is allowed, so onApiReady starts that flow and holds the
        // hand-off.
        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        splash.appUpdateManager = store
        splash.onApiReady()
        TestSupport.waitFor("the update flow") { store.isImmediateFlowVisible }
        // nextStartedActivity returns null here because nothing is started while the flow is
        // visible.
        assertNull(app.nextStartedActivity)

        // A cancelled result for the update request code lets the hand-off continue to Intro.
        shadowOf(splash).callOnActivityResult(splash.updateRequestCode, Activity.RESULT_CANCELED, null)
        assertEquals(IntroActivity::class.java.name, handOff().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun outdatedVersionOffersOnlyTheStorePage() {
        // A minimum version above the app's makes onApiReady show the update dialog instead of
        // moving on.
        server.minVersion = 2
        val splash = readySplash()
        splash.onApiReady()
        TestSupport.waitFor("the update dialog") { splash.updateDialog?.isShowing == true }

        // The positive button opens the store page for the package, dismisses the dialog and
        // leaves the splash running.
        splash.updateDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val store = generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("market://details?id=com.sydalio.gymdiet", store.dataString)
        assertFalse(splash.updateDialog!!.isShowing)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun refusedRegistrationShowsItsMsg() {
        val splash = readySplash()
        // An empty "duid" makes the server refuse, and the activity toasts the server's message
        // and leaves adset unset.
        splash.appUtils.writeEncrypted(splash, "duid", "")
        splash.onApiReady()

        TestSupport.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Missing device id or token", ShadowToast.getTextOfLatestToast())
        assertNull(splash.adset)
    }
}

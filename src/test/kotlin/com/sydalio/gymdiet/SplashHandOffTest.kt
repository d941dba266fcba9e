package com.sydalio.gymdiet

import org.robolectric.RuntimeEnvironment
import app.util.AppUtils
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.sydalio.gymdiet.Activity.IntroActivity
import com.sydalio.gymdiet.Activity.SplashActivity
import crypto.AesCipher
import crypto.AesCipherUnchecked
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashHandOffTest {
    @Test
    fun newDeviceRegistersAndGoesToIntroWithTheExtras() {
        val server = TestSupport.server()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Thread.sleep(500)
        // What action 0 would have set, on the replacement's address and keys.
        splash.decodedConfig = TestSupport.config(server)
        splash.apiInter = AppUtils().buildApi(splash, server.baseUrl())
        splash.requestCipher = AesCipherUnchecked(TestSupport.REQUEST_KEY, TestSupport.REQUEST_IV)
        splash.responseCipher = AesCipher(TestSupport.RESPONSE_IV, TestSupport.RESPONSE_KEY)
        splash.appUpdateManager = FakeAppUpdateManager(splash)

        splash.onApiReady()

        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: android.content.Intent? = null
        TestSupport.waitFor("the hand-off") {
            generateSequence { app.nextStartedActivity }.firstOrNull { intent -> intent.component != null }?.let { intent -> started = intent }
            started != null
        }
        assertEquals(IntroActivity::class.java.name, started!!.component!!.className)
        assertEquals(splash.fbToken, server.received("serviceb/apia")[0].get("paramb").asString)
        assertEquals(TestSupport.REQUEST_KEY, started!!.getStringExtra("com_data_d"))
        server.stop()
    }
}

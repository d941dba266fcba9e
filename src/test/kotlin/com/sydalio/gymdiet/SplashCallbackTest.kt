/*
 * Tests SplashCallback's two callbacks on SplashActivity: onSuccess picks between an update flow
 * and the update dialog, and onComplete handles the token task. The tests pass 2 for update
 * handling and 1 for the token step. RecordingUpdateManager delegates all of AppUpdateManager to a
 * FakeAppUpdateManager through Kotlin's by delegation. It overrides only the two
 * startUpdateFlowForResult overloads and unregisterListener, so it can record the options and the
 * listener while the fake still changes its state.
 */
package com.sydalio.gymdiet

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import app.ui.SplashCallback
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.sydalio.gymdiet.Activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The library's FakeAppUpdateManager, with the flows asked for and the listener let go kept. */
internal class RecordingUpdateManager(private val fake: FakeAppUpdateManager) : AppUpdateManager by fake {
    /**
     * One entry per started flow, in order. The int-type overload records defaultOptions(type), so
     * both overloads can be checked the same way.
     */
    val flows = mutableListOf<AppUpdateOptions>()
    /**
     * The last listener passed to unregisterListener; null until the activity unregisters one.
     */
    var unregistered: InstallStateUpdatedListener? = null

    override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, code: Int): Boolean {
        flows += AppUpdateOptions.defaultOptions(type)
        // The call is still forwarded, so the fake's visible flow state is updated as the
        // assertions expect.
        return fake.startUpdateFlowForResult(info, type, activity, code)
    }

    override fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, code: Int): Boolean {
        flows += options
        return fake.startUpdateFlowForResult(info, activity, options, code)
    }

    override fun unregisterListener(listener: InstallStateUpdatedListener) {
        unregistered = listener
        fake.unregisterListener(listener)
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashCallbackTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh, fully set-up
     * SplashActivity.
     */
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun updateInfoPicksTheFlowOrTheDialog() {
        splash.adset = """{"paramh":"1"}"""
        val both = FakeAppUpdateManager(splash)
        val updates = RecordingUpdateManager(both)
        splash.appUpdateManager = updates

        // 2 with both types allowed: the immediate flow, asset packs kept, the listener registered first.
        both.setUpdateAvailable(2)
        // setUpdateAvailable with no type leaves both update types allowed on the fake, and the
        // callback chooses IMMEDIATE.
        SplashCallback(splash, 2).onSuccess(both.appUpdateInfo.result)
        assertTrue(both.isImmediateFlowVisible)
        assertEquals(AppUpdateType.IMMEDIATE, updates.flows.single().appUpdateType())
        assertFalse(updates.flows.single().allowAssetPackDeletion())
        assertNotNull(splash.installStateListener)

        // No update: showUpdateDialog.
        SplashCallback(splash, 2).onSuccess(FakeAppUpdateManager(splash).appUpdateInfo.result)
        assertEquals(1, updates.flows.size)
        assertTrue(splash.updateDialog!!.isShowing)
    }

    @Test
    fun tokenFailureRestartsToCloseAndNoNetworkToasts() {
        // A failed token task restarts SplashActivity with finishApplication and exactly
        // FLAG_ACTIVITY_CLEAR_TOP, and finishes the current one.
        SplashCallback(splash, 1).onComplete(Tasks.forException<String>(Exception("no token")))
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("finishApplication", false))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags)
        assertTrue(splash.isFinishing)

        // apiInter is not set: a request would throw.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network makes the device look offline, so after storing the token the
        // callback stops at the internet error toast.
        shadowOf(network).setActiveNetworkInfo(null)
        SplashCallback(splash, 1).onComplete(Tasks.forResult("token-1"))
        assertEquals("token-1", splash.fbToken)
        assertEquals(splash.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast())
    }
}

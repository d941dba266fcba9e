/*
 * Tests SplashActivity's launch and the SplashTask steps. The application class initialises
 * Audience Network, and a launcher start shows the splash and runs the config step without
 * building ciphers or the API. SplashTask with 2 runs a flexible update from the flow through
 * install. A resume reruns the check for an update already in progress or downloaded. SplashTask
 * with 3 asks for storage only when it is not granted.
 */
package com.sydalio.gymdiet

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import app.ui.SplashTask
import com.facebook.ads.AudienceNetworkAds
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.sydalio.gymdiet.Activity.SplashActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashLaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null intent lets Robolectric start the activity with its default intent.
     */
    private fun splash(intent: Intent? = null) = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    @Test
    fun launcherInitialisesAdsShowsTheSplashAndOutlivesTheConfigStep() {
        // The application class is AppInitialize, and ads are already initialised before any
        // activity starts.
        assertTrue(app is AppInitialize)
        assertTrue(AudienceNetworkAds.isInitialized(app))

        val splash = splash(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(splash.findViewById<View>(R.id.tv_app_name).isShown && splash.findViewById<View>(R.id.progress).isShown)
        TestSupport.waitFor("the config step") { splash.drl != null }
        // The step read the hidden strings (they ship empty) and stopped before the ciphers and the API.
        assertEquals("", splash.decodedConfig)
        assertNull(splash.responseCipher)
        assertNull(splash.apiInter)
        assertFalse(splash.isFinishing)

        // The finishApplication extra makes the activity finish during setup.
        assertTrue(splash(Intent(app, SplashActivity::class.java).putExtra("finishApplication", true)).isFinishing)
    }

    @Test
    fun availableUpdateRunsFromTheFlowToInstalled() {
        val splash = splash()
        val fake = FakeAppUpdateManager(splash)
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        val updates = RecordingUpdateManager(fake)
        splash.appUpdateManager = updates

        SplashTask(splash, 2).run()
        // Idling runs the update callbacks the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fake.isConfirmationDialogVisible)
        assertEquals(AppUpdateType.FLEXIBLE, updates.flows.single().appUpdateType())
        assertFalse(updates.flows.single().allowAssetPackDeletion())

        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        // The state changes reach the activity's install listener on the main looper, which shows
        // the RESTART snackbar once the update is downloaded.
        shadowOf(Looper.getMainLooper()).idle()
        // DOWNLOADED: the snackbar's RESTART completes the update; INSTALLED unregisters the listener.
        splash.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(fake.isInstallSplashScreenVisible)
        fake.installCompletes()
        // assertSame requires the very listener the activity registered to be the one it
        // unregistered.
        assertSame(splash.installStateListener, updates.unregistered)
    }

    @Test
    fun resumedSplashRestartsAnUpdateInProgressAndOffersADownloadedOne() {
        // Only create() runs, so the resume check waits until the fake has been put into an
        // accepted, in-progress flexible update.
        val screen = Robolectric.buildActivity(SplashActivity::class.java).create()
        val splash = screen.get()
        val fake = FakeAppUpdateManager(splash)
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        fake.startUpdateFlowForResult(fake.appUpdateInfo.result, AppUpdateType.FLEXIBLE, splash, 1)
        fake.userAcceptsUpdate()
        val updates = RecordingUpdateManager(fake)
        splash.appUpdateManager = updates
        // Idles the main looper, then returns the snackbar's action view, or null if no snackbar
        // is shown.
        fun snackbar() = shadowOf(Looper.getMainLooper()).idle().let { splash.findViewById<View>(com.google.android.material.R.id.snackbar_action) }

        // In progress (3): the immediate flow is restarted.
        screen.start().resume()
        assertNull(snackbar())
        assertEquals(AppUpdateType.IMMEDIATE, updates.flows.single().appUpdateType())

        // Downloaded (11): RESTART completes the update.
        fake.downloadStarts()
        fake.downloadCompletes()
        // Pausing and resuming reruns the check, which now finds the update downloaded and shows
        // the snackbar.
        screen.pause().resume()
        snackbar()!!.performClick()
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun storageIsAskedForOnlyWhenNotGranted() {
        val splash = splash()
        // Robolectric grants nothing by default, so the task asks for write and then read storage
        // together.
        SplashTask(splash, 3).run()
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(splash).lastRequestedPermission.requestedPermissions)

        // Granting only write storage is enough for a new activity's task to request nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val granted = splash()
        SplashTask(granted, 3).run()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}

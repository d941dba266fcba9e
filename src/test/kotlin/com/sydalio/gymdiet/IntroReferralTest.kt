/*
 * Drives the intro screen's referral flow under Robolectric against a local test server. Each test
 * builds IntroActivity from a hand-off intent and first sets or removes the server config property
 * "paramu", which decides whether a code goes through a verification dialog before anything is
 * submitted. Requests are read back from the server by path, with "serviceh/apib" receiving the
 * checks and "serviceh/apia" the submissions, each carrying the code in "paramd". Work that
 * finishes in the background is awaited by polling views through TestSupport.waitFor.
 */
package com.sydalio.gymdiet

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ui.ActionClickListener
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.IntroActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroReferralTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and no
     * added refer code carries over.
     */
    private val server = TestSupport.server()

    @After
    fun stop() = server.stop()

    /**
     * The config is changed before the activity is built. A different device lets a second
     * activity in the same test start from its own hand-off.
     */
    private fun intro(verifyFirst: Boolean, device: String = "device-1"): IntroActivity {
        if (verifyFirst) server.config.addProperty("paramu", "1") else server.config.remove("paramu")
        return Robolectric.buildActivity(IntroActivity::class.java, TestSupport.handOff(server, IntroActivity::class.java, device)).setup().get()
    }

    /**
     * Home is started only after background work, so this polls until a started intent with a
     * component appears and then checks that it targets HomeActivity.
     */
    private fun home(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        TestSupport.waitFor("HomeActivity") {
            // generateSequence ends when nextStartedActivity returns null, so each poll drains
            // everything queued so far and skips intents without a component.
            started = generateSequence { app.nextStartedActivity }.firstOrNull { it.component != null }
            started != null
        }
        assertEquals(HomeActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    /**
     * Fails with a NullPointerException if no verification dialog has been created yet.
     */
    private fun dialogView(intro: IntroActivity, id: Int) = intro.verifyDialog!!.findViewById<TextView>(id)

    @Test
    fun knownCodeIsVerifiedSubmittedAndHomeStarts() {
        // Registering the code first makes the server's check succeed, so the dialog action
        // switches to Proceed.
        server.addReferCode("424242")
        val intro = intro(verifyFirst = true)
        intro.findViewById<EditText>(R.id.et_ref_num).setText("424242")
        intro.findViewById<Button>(R.id.btn_refer_submit).performClick()
        val action = dialogView(intro, R.id.btn_verify_action)
        TestSupport.waitFor("the verification") { action.text == "Proceed" }
        assertEquals("424242", server.received("serviceh/apib").single()["paramd"].asString)

        action.performClick()
        val started = home()
        // Proceeding submits the code: the server's user for the app's parama records it as
        // referredBy, and Home receives the request key under "com_data_d".
        assertEquals("424242", server.user(intro.loadapp.parama!!)!!["referredBy"].asString)
        assertEquals(TestSupport.REQUEST_KEY, started.getStringExtra("com_data_d"))
        assertTrue(intro.isFinishing)
    }

    @Test
    fun emptyNumberGetsTheFieldErrorAndAnUnknownCodeItsMsgAndARetry() {
        val intro = intro(verifyFirst = true)
        val field = intro.findViewById<EditText>(R.id.et_ref_num)
        val submit = intro.findViewById<Button>(R.id.btn_refer_submit)
        // With an empty field, nothing is sent and no dialog is created, only the field error.
        submit.performClick()
        assertEquals("Please enter refer number", field.error)
        assertNull(intro.verifyDialog)

        field.setText("999999")
        submit.performClick()
        // The close button turning visible marks the end of a failed verification.
        TestSupport.waitFor("the refusal") { intro.btnClose.visibility == View.VISIBLE }
        assertEquals("Invalid refer code", dialogView(intro, R.id.tv_verify_msg).text)
        val retry = dialogView(intro, R.id.btn_verify_action)
        assertEquals("Retry", retry.text)
        // Retry hides close at once and sends the same code again. The check path therefore sees
        // it twice, and nothing reaches the submission path.
        retry.performClick()
        assertEquals(View.GONE, intro.btnClose.visibility)
        TestSupport.waitFor("the retry") { intro.btnClose.visibility == View.VISIBLE }
        assertEquals(listOf("999999", "999999"), server.received("serviceh/apib").map { it["paramd"].asString })
        assertTrue(server.received("serviceh/apia").isEmpty())
    }

    @Test
    fun actionTypesSkipRetryAndClose() {
        // 0 with paramu "1": the code is cleared and an empty one verified in the dialog.
        val intro = intro(verifyFirst = true)
        // The code is set so that clearing by type 0 is observable: every recorded check below
        // carries an empty code.
        intro.referCode = "123"
        ActionClickListener(intro, 0).onClick(null)
        assertTrue(intro.verifying && intro.verifyDialog!!.isShowing)
        TestSupport.waitFor("the verification") { intro.btnClose.visibility == View.VISIBLE }
        // 2, 3, 4: close hidden, verification asked again.
        for (type in 2..4) {
            ActionClickListener(intro, type).onClick(null)
            assertEquals(View.GONE, intro.btnClose.visibility)
            TestSupport.waitFor("retry $type") { intro.btnClose.visibility == View.VISIBLE }
        }
        // One empty check from type 0 plus one each from types 2, 3 and 4 makes four.
        assertEquals(List(4) { "" }, server.received("serviceh/apib").map { it["paramd"].asString })
        // 1: close hidden, dialog dismissed.
        ActionClickListener(intro, 1).onClick(null)
        assertEquals(View.GONE, intro.btnClose.visibility)
        assertFalse(intro.verifyDialog!!.isShowing)

        // 0 otherwise: the referral is submitted with no code and Home starts.
        val skipping = intro(verifyFirst = false, device = "device-2")
        // Without "paramu", type 0 skips verification and submits an empty code straight away.
        ActionClickListener(skipping, 0).onClick(null)
        home()
        assertEquals("", server.received("serviceh/apia").single()["paramd"].asString)
    }
}

package com.sydalio.gymdiet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import chat.ChatAdapter
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sydalio.gymdiet.Activity.HelpActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpChatTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun text(list: RecyclerView, position: Int, id: Int): String {
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun chatIsListedNewestFirstSentMessagesComeBackAndABroadcastReloads() {
        val server = TestSupport.server()
        val intent = TestSupport.handOff(server, HelpActivity::class.java)
        server.addReply(JsonParser.parseString(intent.getStringExtra("adset")).asJsonObject["parama"].asString, "Welcome", "")
        AppUtils().writeEncrypted(app, "duid", "device-1")
        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        val list = help.findViewById<RecyclerView>(R.id.rvChatSupport)
        TestSupport.waitFor("the chat") { list.adapter?.itemCount == 1 }
        assertEquals("Welcome", text(list, 0, R.id.tv_reply))
        assertTrue(text(list, 0, R.id.tv_date_reply).matches(Regex("\\d\\d:\\d\\d [AP]M \\d\\d \\w{3}")))

        val field = help.findViewById<EditText>(R.id.etMsg)
        field.setText("Hello")
        help.findViewById<View>(R.id.btnSendMsg).performClick()
        TestSupport.waitFor("the sent message") { list.adapter?.itemCount == 2 && field.text.isEmpty() }
        assertEquals("Hello", text(list, 0, R.id.tv_message))
        assertEquals("Welcome", text(list, 1, R.id.tv_reply))

        help.findViewById<View>(R.id.btnSendMsg).performClick()
        assertEquals("Please enter message", field.error)
        app.sendBroadcast(Intent("vefQueRes"))
        TestSupport.waitFor("the reload") { server.received("servicei/apib").size == 2 }
        assertEquals(1, server.received("servicei/apia").size)

        // A send the network fails: the spinner goes, the text stays for another try.
        server.stop()
        field.setText("Again")
        help.findViewById<View>(R.id.btnSendMsg).performClick()
        TestSupport.waitFor("the failure") { ShadowToast.getTextOfLatestToast() == help.getString(R.string.failure_error) }
        assertEquals(View.GONE, help.findViewById<View>(R.id.loadingView).visibility)
        assertEquals("Again", field.text.toString())
    }

    @Test
    fun aRefusedListShowsNoDataAndTheServersMessage() {
        val server = TestSupport.server()
        val intent = TestSupport.handOff(server, HelpActivity::class.java)
        AppUtils().writeEncrypted(app, "duid", "another-device")
        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        TestSupport.waitFor("the refusal") { help.findViewById<View>(R.id.noDataView).visibility == View.VISIBLE }
        assertEquals("Unknown id parama", ShadowToast.getTextOfLatestToast())
        server.stop()
    }

    @Test
    fun chatRowsPickTheirSideByParamcAndShowALinkButtonOnlyWithALink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val details = Gson().fromJson("""{"dataa":[
            {"parama":"mine","paramb":"https://example.com/m","paramc":"0","paramd":"2024-01-02 13:05:00"},
            {"parama":"reply","paramb":"https://example.com/r","paramc":"1","paramd":"2024-03-04 09:10:00"},
            {"parama":"no kind","paramc":null,"paramd":"not a date"},
            {"parama":"plain reply","paramb":"","paramc":"1","paramd":"2024-03-04 09:10:00"}]}""", DataArDetails::class.java)
        val adapter = ChatAdapter(details, activity)
        val rows = (0..3).map { adapter.onCreateViewHolder(FrameLayout(activity), 0).also { h -> adapter.onBindViewHolder(h, it) } }
        val reply = rows.map { it.replyLayout.visibility == View.VISIBLE && it.messageLayout.visibility == View.GONE }
        assertEquals(listOf(true, false, true, false), reply)
        assertEquals(listOf("plain reply", "no kind", "reply", "mine"), rows.mapIndexed { i, h -> (if (reply[i]) h.replyText else h.messageText).text.toString() })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
            rows.mapIndexed { i, h -> (if (reply[i]) h.replyLink else h.messageLink).visibility })
        assertEquals("" to "01:05 PM 02 Jan", rows[1].messageDate.text.toString() to rows[3].messageDate.text.toString())
        assertEquals("09:10 AM 04 Mar", rows[2].replyDate.text.toString())
        val opened = listOf(rows[2].replyLink, rows[3].messageLink).map { it.performClick(); shadowOf(activity).nextStartedActivity }
        assertEquals(listOf("https://example.com/r", "https://example.com/m").map(Uri::parse), opened.map { it.data })
        assertTrue(opened.all { it.action == Intent.ACTION_VIEW })
    }
}

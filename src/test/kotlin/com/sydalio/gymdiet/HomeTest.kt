package com.sydalio.gymdiet

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.util.AppUtils
import chat.ReadListAdapter
import com.facebook.ads.AudienceNetworkAds
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sydalio.gymdiet.Activity.HelpActivity
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.InfoActivity
import com.sydalio.gymdiet.Activity.LikeActivity
import com.sydalio.gymdiet.Activity.ReadActivity
import com.sydalio.gymdiet.Activity.SaveActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import crypto.AesCipherUnchecked
import keys.RandomKeyGenerator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val utils = AppUtils()

    @Before
    fun setUp() {
        server = TestSupport.server()
    }

    @After
    fun tearDown() {
        server.stop()
        AudienceNetworkAds.failLoads = false
    }

    private fun start(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, TestSupport.handOff(server)).setup().get()

    private fun startLoaded(): HomeActivity = start().also { h -> TestSupport.waitFor("the quotes") { h.quotesAdapter != null } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextScreen(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component != null }

    private fun setConfig(vararg fields: Pair<String, String>, ads: List<JsonObject> = emptyList(), notes: List<JsonObject> = emptyList()) {
        fields.forEach { server.config.addProperty(it.first, it.second) }
        server.config.add("dataa", JsonArray().apply { ads.forEach { add(it) } })
        server.config.add("datab", JsonArray().apply { notes.forEach { add(it) } })
    }

    private fun json(vararg fields: Pair<String, String>) = JsonObject().apply { fields.forEach { addProperty(it.first, it.second) } }

    /** kind, id, parami, paramj, paraml, paramk, paramm */
    private fun visit(vararg v: String) = json(*listOf("parama", "paramb", "parami", "paramj", "paraml", "paramk", "paramm").zip(v).toTypedArray())

    private fun note(id: String, audience: String, time: String, link: String = "") = json("parama" to id, "paramb" to id,
        "paramc" to "msg $id", "paramd" to audience, "parame" to "", "paramf" to "1", "paramg" to link, "paramh" to "1", "parami" to time)

    /** Posts [fields] to [path] as a client would, for state the screens under test do not make. */
    private fun post(path: String, vararg fields: Pair<String, String>) {
        val data = utils.toHexString(AesCipherUnchecked(TestSupport.REQUEST_KEY, TestSupport.REQUEST_IV).encrypt(JSONObject(fields.toMap()).toString()))
        utils.buildApi(app, server.baseUrl()).reqApia(path.substringBefore('/'), path.substringAfter('/'), data).execute()
    }

    /** Reports [times] counted visits of entry [id] for device-1, as ReadActivity does. */
    private fun report(id: String, times: Int) {
        val user = server.register("device-1", TestSupport.TOKEN, 1)
        repeat(times) { post("serviceg/apib", "parama" to user["parama"].asString, "paramb" to user["paramab"].asString,
            "paramc" to TestSupport.TOKEN, "paramd" to id, "parame" to "q1") }
    }

    private fun holder(home: HomeActivity, position: Int): ReadListAdapter.ReadViewHolder {
        val rv = home.findViewById<RecyclerView>(R.id.rvQuotes)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(position) as ReadListAdapter.ReadViewHolder
    }

    /** The "ntd" preferences that AppUtils stores its encrypted values in. */
    private fun ntd() = EncryptedSharedPreferences.create(app, "ntd",
        MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    private fun border(view: View) = shadowOf(view.background).createdFromResId

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun homeShowsQuotesVisitRowsNotesAndBannerThenOpensReadAndCaches() {
        (1..6).forEach { server.addQuote("q$it", "Quote $it", "") }
        // One row per pass and three passes, the first reported: markers "1" (done), "2" (failed), then none.
        server.addVisitEntry(visit("0", "v1", "1", "3", "2", "0", "0"))
        report("v1", 2)
        setConfig("params" to "1", "paramc" to "false", ads = listOf(TestSupport.adEntry("paramd" to "1")),
            notes = listOf(note("n1", "0", "2020-01-01 00:00:00")))
        val home = startLoaded()
        idle()

        assertEquals(6, home.quotesAdapter!!.readDetails!!.dataa!!.size)
        assertEquals(listOf(R.drawable.round_brdr_normal, R.drawable.round_brdr_suc, R.drawable.round_brdr_normal,
            R.drawable.round_brdr_fil, R.drawable.round_brdr_normal, R.drawable.round_brdr_ci),
            (0..5).map { border(holder(home, it).cardLayout) })
        assertEquals("Quote 1", holder(home, 0).quoteText.text.toString())
        // The notification dialog showed and was recorded; the banner loaded into its container.
        assertEquals("n1", (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_notify_title)).text.toString())
        assertTrue(utils.readEncrypted(home, "ntfctndt").toString().contains("\"n1\""))
        val banner = home.findViewById<ViewGroup>(R.id.llBannerContainer)
        assertEquals(2, banner.childCount)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_banner).visibility)

        // Row 0 waits for its first visit: the interstitial shows and the Read intent is parked.
        holder(home, 0).cardLayout.performClick()
        assertEquals("q1", home.pendingIntent!!.getStringExtra("position"))
        idle()
        val read = nextScreen()!!
        assertEquals(ReadActivity::class.java.name, read.component!!.className)
        assertEquals("true", read.getStringExtra("count_visit"))
        assertEquals(1, read.getIntExtra("count_inter_imp", 0))
        assertEquals(TestSupport.RESPONSE_KEY, read.getStringExtra("com_data_c"))
        assertNull(home.pendingIntent)
        // Row 2 comes after an unfinished row.
        holder(home, 2).cardLayout.performClick()
        assertEquals("Please complete previous read first.", ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen())
        // Row 1 is done: it opens directly.
        holder(home, 1).cardLayout.performClick()
        val done = nextScreen()!!
        assertEquals("q2", done.getStringExtra("position"))
        assertFalse(done.hasExtra("count_visit"))

        val dialogs = ShadowDialog.getShownDialogs().size
        val balance = ntd().getString("upnts", null)
        val again = startLoaded()
        // The same balance stored again: each write takes its own nonce.
        assertNotEquals(balance, ntd().getString("upnts", null))
        assertEquals(1, server.received("servicea/apia").size)
        assertEquals(1, server.received("serviceg/apia").size)
        assertEquals(6, again.quotesAdapter!!.itemCount)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun withoutNetworkHomeShowsNoDataAndRetryLoads() {
        server.addQuote("q1", "Quote 1", "")
        setConfig()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val home = start()
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.noDataView).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.rvQuotes).visibility)
        connectivity.setActiveNetworkInfo(network)
        findText(home.window.decorView, "RETRY")!!.performClick()
        TestSupport.waitFor("the quotes") { home.quotesAdapter != null }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.rvQuotes).visibility)
        // Without an ad entry a tap opens the quote at once.
        holder(home, 0).cardLayout.performClick()
        assertEquals("q1", nextScreen()!!.getStringExtra("position"))
    }

    @Test
    fun drawerItemsOpenScreensAndSendIntents() {
        setConfig("params" to "1", "paramc" to "true", "paramd" to "Get the app", "paramg" to "https://t.me/gymdiet",
            "parame" to "com.example.store", "paramf" to "Maker")
        val home = startLoaded()
        for ((id, screen) in listOf(R.id.llLikeQuotes to LikeActivity::class.java, R.id.llSavedQuotes to SaveActivity::class.java,
            R.id.llAboutApp to InfoActivity::class.java, R.id.llWSupportQuery to HelpActivity::class.java)) {
            home.findViewById<View>(id).performClick()
            val intent = nextScreen()!!
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(TestSupport.REQUEST_IV, intent.getStringExtra("com_data_e"))
        }
        val sent = listOf(R.id.llTelegramApp, R.id.llShareApp, R.id.llRateApp, R.id.llMoreApp).map {
            home.findViewById<View>(it).performClick()
            shadowOf(app).nextStartedActivity
        }
        assertEquals("https://t.me/gymdiet", sent[0].dataString)
        val share = sent[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Get the app \n\nReferral Code " + home.loadapp.paramx, share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("market://details?id=com.example.store", sent[2].dataString)
        assertEquals("https://play.google.com/store/apps/developer?id=Maker", sent[3].dataString)
    }

    @Test
    fun redeemTakesTheFloorOfThePointsAndShowsARefusal() {
        server.referPoints = 12.5
        setConfig("params" to "1", ads = listOf(TestSupport.adEntry("paraml" to "0")))
        val owner = server.register("device-1", TestSupport.TOKEN, 1)
        val other = server.register("device-2", TestSupport.TOKEN, 1)
        post("serviceh/apia", "parama" to other["parama"].asString, "paramb" to other["paramab"].asString,
            "paramc" to TestSupport.TOKEN, "paramd" to owner["paramx"].asString)
        val home = startLoaded()
        assertEquals("12.5", utils.readEncrypted(home, "upnts"))

        fun redeem(number: String, offline: Boolean = false) {
            home.findViewById<View>(R.id.llRedeem).performClick()
            TestSupport.waitFor("the redeem dialog") { home.redeemDialog?.isShowing == true }
            home.redeemDialog!!.findViewById<EditText>(R.id.et_ref_num)!!.setText(number)
            if (offline) server.stop()
            home.redeemDialog!!.findViewById<Button>(R.id.btn_submit)!!.performClick()
        }
        redeem("")
        assertEquals("Please enter number", home.redeemDialog!!.findViewById<EditText>(R.id.et_ref_num)!!.error)
        assertEquals(0, server.received("serviced/apib").size)
        home.redeemDialog!!.dismiss()
        redeem("9876543210")
        TestSupport.waitFor("the redeem") { ShadowToast.getTextOfLatestToast() == "Redeem request received" }
        assertEquals("12", server.received("serviced/apib")[0]["parama"].asString)
        assertEquals("0.5", utils.readEncrypted(home, "upnts"))
        assertEquals("0.5", server.user(owner["parama"].asString)!!["paramw"].asString)
        // Half a point left: the floor is 0, which the server refuses.
        redeem("9876543210")
        TestSupport.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid amount" }
        assertEquals("0.5", utils.readEncrypted(home, "upnts"))

        // Requests the network fails, the submit and then the points: each hides the spinner again.
        val failure = home.getString(R.string.failure_error)
        home.redeemDialog!!.dismiss()
        redeem("9876543210", offline = true)
        TestSupport.waitFor("the failed submit") { ShadowToast.getTextOfLatestToast() == failure }
        assertEquals(View.GONE, home.findViewById<View>(R.id.loadingView).visibility)
        home.redeemDialog!!.dismiss()
        ShadowToast.reset()
        home.findViewById<View>(R.id.llRedeem).performClick()
        TestSupport.waitFor("the failed points request") { ShadowToast.getTextOfLatestToast() == failure }
        assertEquals(View.GONE, home.findViewById<View>(R.id.loadingView).visibility)
    }

    @Test
    fun aRefusedQuotesAnswerIsNotCachedAndAnUnreadableVisitListStillShowsTheQuotes() {
        server.addQuote("q1", "Quote 1", "")
        server.addVisitEntry(visit("0", "v1", "1", "1", "x", "0", "0"))
        setConfig("params" to "1", ads = listOf(TestSupport.adEntry()))
        Robolectric.buildActivity(HomeActivity::class.java, TestSupport.handOff(server).putExtra("com_data_f", "wrong")).setup()
        TestSupport.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid token" }
        assertNull(utils.readEncrypted(app, "qlst"))

        // The next launch asks again; the visit entry's paraml is no number.
        val home = startLoaded()
        assertEquals(2, server.received("servicea/apia").size)
        assertEquals(home.getString(R.string.failure_error), ShadowToast.getTextOfLatestToast())
        assertEquals(1, home.quotesAdapter!!.itemCount)
        assertNull(utils.readEncrypted(app, "vlst"))
    }

    @Test
    fun aValueStoredWithTheFixedIvStillReads() {
        val secret = RandomKeyGenerator(5).generate(app).toByteArray()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), IvParameterSpec(secret))
        ntd().edit().putString("uid", Base64.encodeToString(cipher.doFinal("u1".toByteArray()), Base64.DEFAULT)).commit()
        assertEquals("u1", utils.readEncrypted(app, "uid"))
    }

    @Test
    fun backClosesTheDrawerThenExitAndByeDialogsFinishHome() {
        setConfig(ads = listOf(TestSupport.adEntry("paraml" to "0")))
        val home = startLoaded()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        home.onBackPressed()
        // The host draws no frames: step the drawer's close animation as drawing would.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(home.exitDialog)

        home.onBackPressed()
        idle()
        val exit = home.exitDialog!!
        assertTrue(exit.isShowing)
        assertTrue(exit.findViewById<ViewGroup>(R.id.ads_rl)!!.childCount > 0)
        exit.findViewById<View>(R.id.btn_exit_no)!!.performClick()
        assertFalse(exit.isShowing)

        home.onBackPressed()
        home.exitDialog!!.findViewById<View>(R.id.btn_exit_yes)!!.performClick()
        idle()
        val bye = home.byeDialog!!
        assertTrue(bye.isShowing)
        assertFalse(home.exitDialog!!.isShowing)
        assertTrue(bye.findViewById<ViewGroup>(R.id.ads_rl)!!.childCount > 0)
        bye.findViewById<View>(R.id.btn_exit_ok)!!.performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun visitEntriesExpandIntoPlainRowsAndMarkers() {
        server.addQuote("q1", "Quote 1", "")
        // The example of loadVisitList's comment (a pass and a read reported), a paramk block of kind "1" (a pass
        // reported), a list without passes (a read reported), and an entry whose passes are all done.
        server.addVisitEntry(visit("0", "v1", "3", "2", "2", "0", "0"))
        server.addVisitEntry(visit("1", "v2", "1", "0", "0", "3", "2"))
        server.addVisitEntry(visit("0", "v3", "2", "0", "0", "0", "0"))
        server.addVisitEntry(visit("0", "v4", "1", "1", "0", "1", "0"))
        setConfig("params" to "1", ads = listOf(TestSupport.adEntry()))
        report("v1", 5)
        report("v2", 2)
        report("v3", 1)
        report("v4", 4)
        val home = startLoaded()
        val rows = home.quotesAdapter!!.readDetails!!.dataa!!.map { "${it.parama}:${it.paramc}:${it.paramb}" }
        assertEquals(listOf("v1:0:1", "v1:0:null", "v1:0:null", "v1:1:1", "v1:0:1", "v1:0:null", "v1:0:null", "v1:1:2",
            "v2:0:null", "v2:4:1", "v2:0:null", "v2:4:2", "v2:0:null", "v2:4:null", "v3:0:1", "v3:0:null",
            "v4:0:1", "v4:1:1", "v4:0:1", "v4:2:1"), rows)
    }

    @Test
    fun readIntentResultsAndRowBorders() {
        val activity = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("com_data_d", "key")).setup().get()
        fun rows(vararg r: Pair<String?, String?>) = DataArDetails().apply { dataa = ArrayList(r.map { DataDetails().apply { paramb = it.first; paramc = it.second } }) }
        val quotes = DataArDetails().apply { dataa = ArrayList((1..5).map { n -> DataDetails().apply { parama = "q$n"; paramb = "Quote $n" } }) }
        val adapter = ReadListAdapter(true, rows("1" to "0", null to "0", null to "1"), quotes, null, activity)

        // 0: done row and rows past the visit list open directly.
        assertEquals("q1", adapter.createReadIntent(0, 1)!!.getStringExtra("position"))
        assertFalse(adapter.createReadIntent(4, 1)!!.hasExtra("count_visit"))
        // 3: the first unfinished row counts a visit.
        val visit = adapter.createReadIntent(1, 1)!!
        assertEquals("true", visit.getStringExtra("count_visit"))
        assertEquals(1, visit.getIntExtra("count_inter_imp", 0))
        assertEquals("key", visit.getStringExtra("com_data_d"))
        assertFalse(adapter.createReadIntent(1, 0)!!.hasExtra("count_inter_imp"))
        // 1: an unfinished row before it.
        assertNull(adapter.createReadIntent(2, 0))
        assertEquals("Please complete previous read first.", ShadowToast.getTextOfLatestToast())
        // Rows without paramc: 4 up to the finished count, 2 past it.
        adapter.readDetails = rows("1" to "0", null to null, null to "0", null to null)
        assertEquals("true", adapter.createReadIntent(1, 0)!!.getStringExtra("count_visit"))
        assertNull(adapter.createReadIntent(3, 0))

        adapter.readDetails = rows("1" to "1", "2" to "1", null to "3", null to "0")
        val parent = FrameLayout(activity)
        assertEquals(listOf(R.drawable.round_brdr_suc, R.drawable.round_brdr_fil, R.drawable.round_brdr_ci,
            R.drawable.round_brdr_normal, R.drawable.round_brdr_normal), (0..4).map { p ->
            adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, p) }.cardLayout.let(::border)
        })
    }

    @Test
    fun notificationsFollowTheAudienceAndShowAgainOnlyWhenNewer() {
        val time = "2021-06-01 00:00:00"
        utils.writeEncrypted(app, "ntfctndt", """{"datab":[{"parama":"A","paramj":"$time"},{"parama":"B","paramj":"$time"}]}""")
        setConfig("paramc" to "true", notes = listOf(note("A", "1", "2021-07-01 00:00:00", "https://example.com/a"),
            note("B", "2", "2021-05-01 00:00:00"), note("C", "2", "2021-05-01 00:00:00"), note("D", "0", "2021-07-01 00:00:00")))
        val home = start()
        idle()
        val shown = ShadowDialog.getShownDialogs()
        assertEquals(listOf("A", "C"), shown.map { it.findViewById<TextView>(R.id.tv_notify_title).text.toString() })
        val stored = utils.readEncrypted(home, "ntfctndt").toString()
        assertTrue(stored.contains("\"A\"") && stored.contains("\"C\"") && !stored.contains("\"B\""))
        shown[0].findViewById<View>(R.id.btn_notify_link).performClick()
        assertEquals("https://example.com/a", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(shown[0].isShowing)

        for ((mode, audiences) in listOf("true" to "12", "false" to "02", "" to "")) {
            home.loadapp.paramc = mode
            val list = ArrayList<DataDetails>()
            listOf("0", "1", "2").forEach { home.showNotifyDialog(DataDetails().apply { paramb = "t"; paramc = "m"; paramd = it }, list) }
            assertEquals(audiences, list.joinToString("") { it.paramd!! })
        }
    }

    @Test
    fun adFailuresHoldRetriesPerTypeAndResetAfterAnHour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val d = DataDetails().apply { parama = "9"; paramx = "1"; paramaa = "1"; paramy = "2"; paramab = "30"; paramz = "10" }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        fun minutesAgo(m: Int) = format.format(Date(System.currentTimeMillis() - m * 60000L))

        // Banner (0) and the Read native (3) hold after paramaa failures, interstitial (1) and native (2) after paramy.
        for ((ad, limit) in listOf(0 to 1, 3 to 1, 1 to 2, 2 to 2)) {
            for (n in 1..limit) assertEquals(n, utils.updateAdFailCount(activity, d, ad, 1))
            assertTrue(utils.isAdRetryAllowed(activity, d, ad))
            utils.updateAdFailCount(activity, d, ad, 1)
            assertFalse(utils.isAdRetryAllowed(activity, d, ad))
        }
        // The hold lasts paramab minutes for 0 and 3, paramz for 1 and 2; then the count starts again.
        utils.writeEncrypted(activity, "ad_fail_timestamp09", minutesAgo(31))
        utils.writeEncrypted(activity, "ad_fail_timestamp19", minutesAgo(9))
        assertTrue(utils.isAdRetryAllowed(activity, d, 0))
        assertNull(utils.readEncrypted(activity, "ad_fail09"))
        assertFalse(utils.isAdRetryAllowed(activity, d, 1))
        utils.writeEncrypted(activity, "ad_fail_timestamp19", minutesAgo(11))
        assertTrue(utils.isAdRetryAllowed(activity, d, 1))
        // A failure more than 60 minutes after the last one restarts the count instead of holding.
        utils.writeEncrypted(activity, "ad_fail29", "2")
        utils.removeEncrypted(activity, "ad_fail_timestamp29")
        utils.writeEncrypted(activity, "last_ad_fail_timestamp29", minutesAgo(61))
        utils.updateAdFailCount(activity, d, 2, 1)
        assertEquals("0", utils.readEncrypted(activity, "ad_fail29"))
        assertTrue(utils.isAdRetryAllowed(activity, d, 2))
        // A load resets the count and lifts the hold; without paramx "1" nothing is counted.
        d.parama = "8"
        utils.updateAdFailCount(activity, d, 0, 1)
        utils.updateAdFailCount(activity, d, 0, 1)
        assertEquals(0, utils.updateAdFailCount(activity, d, 0, 0))
        assertTrue(utils.isAdRetryAllowed(activity, d, 0))
        assertEquals(1, utils.updateAdFailCount(activity, d, 0, 1))
        d.paramx = "0"
        assertEquals(0, utils.updateAdFailCount(activity, d, 0, 1))
    }

    @Test
    fun aListedPackageInstalledFailsTheCheck() {
        val list = arrayListOf(DataDetails().apply { parama = "7"; paramb = "com.blocked.app" })
        assertTrue(utils.detectVpnOrBlockedApps(app, list))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.blocked.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.blocked.app" }
        })
        assertFalse(utils.detectVpnOrBlockedApps(app, list))
        assertEquals("[\"37\"]", utils.readEncrypted(app, "paramk"))
    }

    @Test
    fun hexAndPadding() {
        assertEquals("000aff7f", utils.toHexString(byteArrayOf(0, 10, -1, 127)))
        assertArrayEquals(byteArrayOf(0, 10, -1, 127), utils.hexToBytes("000AFF7F"))
        assertArrayEquals(byteArrayOf(-85), utils.hexToBytes("abc"))
        assertNull(utils.hexToBytes("a"))
        assertEquals("0123456789" + "\u0000".repeat(6), utils.padWithNulls("0123456789"))
        assertEquals(32, utils.padWithNulls("0123456789abcdef").length)
        assertEquals(16, utils.padWithNulls("").length)
    }
}

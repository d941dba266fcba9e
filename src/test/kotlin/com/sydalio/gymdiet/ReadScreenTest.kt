/*
 * Tests the quote-reading screen under Robolectric against an in-process backend. visitServer
 * builds a config with one ad entry, two quotes and one visit entry. readOf seeds the encrypted
 * "qlst", "vlst" and "vres" stores and opens a ReadActivity on q1. The tests then fire ad
 * listeners and clicks, and check the stored values and the reports the server received on
 * "serviceg/apib". AudienceNetworkAds.failLoads and AdManager.interstitialAd are static, so they
 * carry over between reads within a test, and reset clears the flag after each test.
 */
package com.sydalio.gymdiet

import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ad.AdManager
import app.ui.ReadAdCallback
import app.ui.ReadBannerAdContinueListener
import app.ui.ReadBannerAdRecordingListener
import app.ui.ReadNativeAdRecordingListener
import app.ui.ReadNativeAdRetryListener
import app.util.AppUtils
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.NativeBannerAd
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.ReadActivity
import com.sydalio.gymdiet.Activity.SaveActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ReadScreenTest {
    /**
     * Values written through utils against this context are the ones the activities read back in
     * these tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val utils = AppUtils()
    /**
     * Passed to every onError call below; no test checks its message.
     */
    private val noFill = AdError("No fill")

    // A 1x1 PNG; Glide loads data URIs itself.
    private val background = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="

    @After
    fun reset() {
        // The flag is static, so a test that makes loads fail would otherwise make ads fail in
        // every later test.
        AudienceNetworkAds.failLoads = false
    }

    /** Two quotes, visit entry "5" of [rows] rows in each of [passes] passes of both blocks, ads and visits on. */
    private fun visitServer(rows: String = "2", passes: String = "0"): BackendServer {
        // "params" and the single ad entry in "dataa" turn ads on; q2 has an empty background, so
        // only q1 has an image to load.
        val server = TestSupport.server()
        server.config.addProperty("params", "1")
        server.config.add("dataa", JsonArray().apply { add(TestSupport.adEntry()) })
        server.addQuote("q1", "First quote", background)
        server.addQuote("q2", "Second quote", "")
        // paramb "5" is the entry's id: it comes back as the report's paramd and in the "clk5"
        // key. parami is the row count, and paramj and paramk get the pass count.
        server.addVisitEntry(JsonObject().apply {
            listOf("parama" to "0", "paramb" to "5", "parami" to rows, "paramj" to passes, "paramk" to passes,
                "paraml" to "0", "paramm" to "0").forEach { addProperty(it.first, it.second) }
        })
        return server
    }

    /** "qlst", "vlst" and "vres" as HomeActivity writes them for [visitServer]; then a Read of q1. */
    private fun readOf(server: BackendServer, rows: String, vararg extras: Pair<String, Any>): ReadActivity {
        // vlst has two rows for entry "5" with paramc "0", and vres repeats the visit entry with
        // the given row count and paramd "0", so the read starts from a fresh, uncounted visit.
        utils.writeEncrypted(app, "qlst", """{"flag":true,"dataa":[{"parama":"q1","paramb":"First quote","paramc":""}]}""")
        utils.writeEncrypted(app, "vlst", """{"dataa":[{"parama":"5","paramc":"0"},{"parama":"5","paramc":"0"}]}""")
        utils.writeEncrypted(app, "vres", """{"dataa":[{"parama":"0","paramb":"5","parami":"$rows","paramd":"0","paramj":"0","paramk":"0"}]}""")
        val intent = TestSupport.handOff(server, ReadActivity::class.java).putExtra("position", "q1")
        // An Int value becomes an Int extra; any other value is cast to String, so a value of
        // another type throws ClassCastException here.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        // setup() runs create, start and resume, so the ad loads and the visit logic start before
        // this returns.
        return Robolectric.buildActivity(ReadActivity::class.java, intent).setup().get()
    }

    /**
     * Decrypts "vlst", parses it as DataArDetails and returns the first row's paramb, which the
     * tests wait to read "1" once a visit is completed.
     */
    private fun vlstRow0(): String? = Gson().fromJson(utils.readEncrypted(app, "vlst").toString(), DataArDetails::class.java).dataa!![0].paramb

    private fun reports(server: BackendServer): Int {
        // A fixed wait lets background requests reach the server, and idling the main looper runs
        // their posted callbacks. A report arriving after the 300 ms is not counted, so a zero
        // here means only "none yet".
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        return server.received("serviceg/apib").size
    }

    @Test
    fun homeRowOpensACountedReadThatReportsItsVisitLikesAndSaves() {
        val server = visitServer()
        val homeScreen = Robolectric.buildActivity(HomeActivity::class.java, TestSupport.handOff(server)).setup()
        val home = homeScreen.get()
        val rows = home.findViewById<RecyclerView>(R.id.rvQuotes)
        TestSupport.waitFor("the home rows") { utils.readEncrypted(home, "vres") != null && rows.adapter?.itemCount == 2 }
        // Without a measure and layout the RecyclerView has bound no holders, and
        // findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_card_main).performClick()
        // Drains started activities, skipping intents with no explicit component, until the
        // ReadActivity launch is found.
        val readIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component != null }
        assertEquals("true", readIntent.getStringExtra("count_visit"))

        val read = Robolectric.buildActivity(ReadActivity::class.java, readIntent).setup().get()
        assertEquals("First quote", read.findViewById<TextView>(R.id.tvQuote).text.toString())
        TestSupport.waitFor("the background and the visit report") {
            // The data-URI background decodes to a BitmapDrawable, and vlstRow0 becomes "1" when
            // the visit completes; both happen asynchronously.
            read.findViewById<View>(R.id.rlQuoteView).background is BitmapDrawable && vlstRow0() == "1"
        }
        assertEquals(View.GONE, read.findViewById<View>(R.id.tv_banner).visibility)
        // single() also asserts that the read sent exactly one report.
        val report = server.received("serviceg/apib").single()
        assertEquals("5" to "q1", report.get("paramd").asString to report.get("parame").asString)
        assertEquals("1", utils.readEncrypted(read, "upnts"))
        // Pausing and resuming reruns home's resume logic, which shows the points toast and
        // rebinds the rows.
        homeScreen.pause().resume()
        assertEquals("You can redem your points", ShadowToast.getTextOfLatestToast())
        // The rows rebind on resume, so they are laid out again before holder 0 is looked up.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        val row0 = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_card_main)
        assertEquals(R.drawable.round_brdr_suc, shadowOf(row0.background).createdFromResId)

        read.findViewById<View>(R.id.ivLike).performClick()
        // The first click adds the quote to "fqlst" and the second removes it, so like toggles.
        assertTrue(utils.readEncrypted(read, "fqlst").toString().contains("First quote"))
        read.findViewById<View>(R.id.ivLike).performClick()
        assertFalse(utils.readEncrypted(read, "fqlst").toString().contains("First quote"))
        read.findViewById<View>(R.id.ivSave).performClick()
        // The save writes into "GymDiet" under external storage; single() requires exactly one
        // file there.
        val saved = File(Environment.getExternalStorageDirectory(), "GymDiet").listFiles()!!.single()
        // Bytes 1 to 3 of a PNG signature are the ASCII letters "PNG".
        assertEquals("PNG", String(saved.readBytes(), 1, 3))
        val quoteView = read.findViewById<View>(R.id.rlQuoteView)
        // In a PNG, the IHDR width and height are big-endian 4-byte ints at offsets 16 and 20.
        // ByteBuffer is big-endian by default, and each .int advances 4 bytes, so the pair reads
        // width then height.
        val size = ByteBuffer.wrap(saved.readBytes(), 16, 8)
        assertEquals(quoteView.width to quoteView.height, size.int to size.int)
        val save = Robolectric.buildActivity(SaveActivity::class.java, TestSupport.handOff(server, SaveActivity::class.java)).setup().get()
        // SaveActivity lists the saved file's absolute path as its only entry.
        assertEquals(listOf(saved.absolutePath), save.quotesImageList)
        server.stop()
    }

    @Test
    fun eachModeLoadsThroughItsListenersAndFailedAdsShowPlaceholdersAndStoreFailCounts() {
        val server = visitServer()
        // The interstitial is static, so it is cleared first; the null that follows then shows
        // that this read loaded none.
        AdManager.interstitialAd = null
        readOf(server, "2")
        assertNull("a plain read loads no interstitial", AdManager.interstitialAd)
        assertEquals(0, reports(server))
        // count_inter_imp 1 with count_visit makes the read go through the interstitial path, and
        // the visit still completes.
        readOf(server, "2", "count_visit" to "true", "count_inter_imp" to 1)
        TestSupport.waitFor("the visit behind the interstitial") { vlstRow0() == "1" }

        // From here every ad load fails, so the failure flags, placeholders and stored fail counts
        // are set.
        AudienceNetworkAds.failLoads = true
        val failedPlain = readOf(server, "2")
        assertEquals(View.VISIBLE, failedPlain.findViewById<View>(R.id.tv_banner).visibility)
        assertEquals(View.VISIBLE, failedPlain.findViewById<View>(R.id.tv_native).visibility)
        // The plain read stores a fail count of "1" under both "ad_fail01" and "ad_fail31".
        assertEquals("1" to "1", utils.readEncrypted(app, "ad_fail01") to utils.readEncrypted(app, "ad_fail31"))
        assertTrue(failedPlain.bannerAdFailed && failedPlain.nativeAdFailed && failedPlain.canContinue)

        val counted = readOf(server, "2", "count_visit" to "true")
        // In a counted read the failed banner clears canContinue, unlike in the plain read above.
        assertTrue(counted.bannerAdError && counted.bannerAdFailed && !counted.canContinue)
        assertEquals("1", utils.readEncrypted(app, "ad_fail11"))
        val behind = readOf(server, "2", "count_visit" to "true", "count_inter_imp" to 1)
        assertTrue(behind.bannerFailed && behind.fallbackBanner && !behind.bannerAdFailed && !behind.canContinue)
        // The one report is the visit completed earlier in this test; neither failing counted read
        // added one.
        assertEquals("both failed: no further visit", 1, reports(server))
        server.stop()
    }

    @Test
    fun aClickAtTheEntrysCountStoresItsTimeAndCompletesTheVisitUnlessParamkIsZero() {
        val server = visitServer("3")
        // With loads failing, onAdLoaded never fires, so only a click can complete the visit.
        AudienceNetworkAds.failLoads = true // nothing completes the visit on load
        val clicks = listOf<(ReadActivity) -> Unit>({ ReadAdCallback(it).onClicked() },
            { ReadBannerAdRecordingListener(it).onAdClicked(AdView(it, "", AdSize.BANNER_HEIGHT_50)) },
            { ReadNativeAdRecordingListener(it).onAdClicked(NativeBannerAd(it, "")) })
        // done is the iteration index. The server outlives the iterations, so done is also the
        // number of visits earlier iterations completed.
        clicks.forEachIndexed { done, click ->
            val read = readOf(server, "3", "count_visit" to "true")
            // The entry is the read's own in-memory object, so setting paramd and paramk below
            // changes what the next click sees.
            val entry = read.appData.dataa!![read.adPosition]
            utils.removeEncrypted(app, "clk5")
            // With app_count "2", a click stores "clk5" when paramd is "3" and not when it is "2".
            utils.writeEncrypted(app, "app_count", "2")
            entry.paramd = "2"
            click(read)
            assertNull(utils.readEncrypted(app, "clk5"))
            entry.paramd = "3"
            click(read)
            assertNotNull(utils.readEncrypted(app, "clk5"))
            assertNotNull(utils.readEncrypted(app, "app_count"))
            // paramk is "0" from visitServer, so the stored click sent no report.
            assertEquals(done, reports(server))
            utils.removeEncrypted(app, "clk5")
            // With paramk "1" the same click also removes "app_count" and completes the visit,
            // which adds exactly one report.
            entry.paramk = "1"
            click(read)
            assertNotNull(utils.readEncrypted(app, "clk5"))
            assertNull(utils.readEncrypted(app, "app_count"))
            TestSupport.waitFor("the completed visit") { vlstRow0() == "1" }
            assertEquals(done + 1, server.received("serviceg/apib").size)
        }
        server.stop()
    }

    @Test
    fun aClickAtTheMarkerAfterThePassReadsStoresItsTimeAndCompletesTheVisit() {
        val server = visitServer("1", passes = "1")
        val homeScreen = Robolectric.buildActivity(HomeActivity::class.java, TestSupport.handOff(server)).setup()
        val rows = homeScreen.get().findViewById<RecyclerView>(R.id.rvQuotes)
        // Resuming home refreshes its rows before each click, so the second call sees the state
        // the first read left.
        fun readRow(position: Int): ReadActivity {
            homeScreen.pause().resume()
            TestSupport.waitFor("the home rows") { rows.adapter?.itemCount == 2 }
            rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
            rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rl_card_main).performClick()
            val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component != null }
            assertEquals("true", intent.getStringExtra("count_visit"))
            return Robolectric.buildActivity(ReadActivity::class.java, intent).setup().get()
        }
        // The pass's one read, then its marker: the click there counts.
        readRow(0)
        TestSupport.waitFor("the read's report") { server.received("serviceg/apib").size == 1 && vlstRow0() == "1" }
        val marker = readRow(1)
        // Opening the marker read sends a second report before any click.
        TestSupport.waitFor("the marker's report") { server.received("serviceg/apib").size == 2 }
        utils.writeEncrypted(app, "app_count", "1")
        // Child 1 of the native banner frame is the ad view that the click goes to.
        marker.findViewById<ViewGroup>(R.id.framefbnativeBanner).getChildAt(1).performClick()
        assertNotNull(utils.readEncrypted(app, "clk5"))
        assertNull(utils.readEncrypted(app, "app_count"))
        // After the click, the stored visit entry's paramd is back at "0".
        assertEquals("0", Gson().fromJson(utils.readEncrypted(app, "vres").toString(), DataArDetails::class.java).dataa!![0].paramd)
        server.stop()
    }

    @Test
    fun showAdAfterAFailureNeedsNothingShownAReadyInterstitialAndParambOne() {
        val server = visitServer()
        val read = readOf(server, "2", "count_visit" to "true")
        val banner = AdView(read, "", AdSize.BANNER_HEIGHT_50)
        val native = NativeBannerAd(read, "")
        // Each call first loads an interstitial and idles the looper so the load completes. It
        // then clears adShown and sets the three inputs before firing the event, and returns
        // whether the event showed the ad.
        fun shown(ready: Boolean, paramb: String, retry: Boolean, event: () -> Unit): Boolean {
            shadowOf(Looper.getMainLooper()).idle()
            AdManager.loadInterstitial(read, read.adDetails!!, null)
            shadowOf(Looper.getMainLooper()).idle()
            read.adShown = false; read.adReady = ready; read.adDetails!!.paramb = paramb; read.retryAllowed = retry
            event()
            return read.adShown
        }
        val errors = listOf({ ReadBannerAdRecordingListener(read).onError(banner, noFill) },
            { ReadNativeAdRecordingListener(read).onError(native, noFill) }, { ReadNativeAdRetryListener(read).onError(native, noFill) })
        // For every error listener, the ad shows only when adReady is true and paramb is "1".
        for (error in errors) {
            assertTrue(shown(true, "1", true, error))
            assertFalse(shown(false, "1", true, error))
            assertFalse(shown(true, "0", true, error))
        }
        // With retry not allowed, the retry listener's error shows nothing, while the native
        // recording listener's error still shows the ad.
        assertFalse(shown(true, "1", false, errors[2]))
        assertTrue(shown(true, "1", false, errors[1]))
        // A load on the retry listener shows the ad even with adReady false and paramb "0".
        assertTrue(shown(false, "0", false) { ReadNativeAdRetryListener(read).onAdLoaded(native) })
        // adShown is set before the banner loads, so the loaded interstitial is not shown again
        // and stays loaded.
        shown(true, "1", true) { read.adShown = true; ReadBannerAdRecordingListener(read).onAdLoaded(banner) }
        assertTrue("shown once: the loaded interstitial is kept", AdManager.interstitialAd!!.isAdLoaded)
        server.stop()
    }

    @Test
    fun aFailedBannerBehindAnInterstitialContinuesOnlyWhenRunningAllowedParambOneAndNativeAnswered() {
        val server = visitServer()
        AudienceNetworkAds.failLoads = true
        val read = readOf(server, "2", "count_visit" to "true", "count_inter_imp" to 1)
        val banner = AdView(read, "", AdSize.BANNER_HEIGHT_50)
        fun reported(stopped: Boolean, paramb: String, ready: Boolean): Boolean {
            // canContinue and nativeAdError are reset on every call, so each case starts from the
            // same state.
            read.canContinue = true; read.nativeAdError = false
            read.isStopped = stopped; read.adDetails!!.paramb = paramb; read.isReady = ready
            ReadBannerAdContinueListener(read).onError(banner, noFill)
            // Reports accumulate on the server, so the one case that reports must come last; any
            // earlier report would make every later check true.
            return reports(server) > 0
        }
        assertFalse(reported(true, "1", true))
        assertFalse(reported(false, "0", true))
        assertFalse(reported(false, "1", false))
        assertTrue(reported(false, "1", true))
        server.stop()
    }
}

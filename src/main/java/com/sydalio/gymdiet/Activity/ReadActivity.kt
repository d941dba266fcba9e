/*
 * Shows one quote and, for a counted visit, reports that read to the server once the ad conditions
 * allow. onCreate loads the quote list from encrypted storage, finds the quote, decides whether
 * the read counts, and starts up to three ads: interstitial, banner and native banner. Their
 * listeners write flags such as adReady, isReady and the error pairs back into this activity.
 * reportVisit is reached only through the public showAd, continueAfterBanner and
 * onClickLimitReached. checkAdFailures clears canContinue once both slots fail, which stops the
 * first two from reporting.
 */
package com.sydalio.gymdiet.Activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.NativeBannerAd
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R

import app.ad.AdManager
import app.ui.ReadAdCallback
import app.ui.ReadBackgroundTarget
import app.ui.ReadBannerAdListener
import app.ui.ReadBannerAdContinueListener
import app.ui.ReadBannerAdRecordingListener
import app.ui.ReadDataUtil
import app.ui.ReadNativeAdListener
import app.ui.ReadNativeAdRecordingListener
import app.ui.ReadNativeAdRetryListener
import app.util.AppUtils
import crypto.AesCipher
import crypto.AesCipherUnchecked
import com.google.gson.Gson

import org.json.JSONObject

import com.bumptech.glide.Glide

import retrofit2.Response

import java.io.File
import java.io.FileOutputStream
import java.util.Date

class ReadActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Public so the ad listeners can use it, as ReadBannerAdContinueListener does for
     * updateAdFailCount.
     */
    val appUtils = AppUtils()
    private val gson = Gson()

    private var apiService: ApiInter? = null
    private var decryptor: AesCipher? = null
    private var encryptor: AesCipherUnchecked? = null

    private lateinit var fbToken: String
    private lateinit var loadapp: DataArDetails

    // The quotes ("qlst", or "fqlst" from the Like screen) and the one shown.
    var response = DataArDetails()
        private set
    private var quote: DataDetails? = null
    /**
     * -1 until onCreate finds the quote; the screen finishes if no quote is found.
     */
    private var quoteIndex = -1

    // The raw visit entries ("vres") and Home's expanded rows ("vlst"), read for a counted visit.
    var appData = DataArDetails()
        private set
    private var visitList = DataArDetails()
    /**
     * True only when the read can be reported; otherwise reportVisit returns at once.
     */
    private var countVisit = false
    /**
     * Set before the request is sent, so a second caller returns even while the first answer is
     * pending, and a failed request is not retried from this screen.
     */
    private var visitReported = false

    @JvmField var adDetails: DataDetails? = null
    /**
     * Starts as the same entry as adDetails; the banner listeners read it and require it to be
     * non-null.
     */
    @JvmField var dataDetails: DataDetails? = null
    /**
     * -1 means no visit entry was matched.
     */
    @JvmField var adPosition = -1
    /**
     * Stays empty for a plain read; for a counted visit it is "clk" followed by the entry's
     * paramb, so paramb "7" gives "clk7".
     */
    @JvmField var clickTimeKey = ""

    private var adView: AdView? = null
    @JvmField var nativeBannerAd: NativeBannerAd? = null

    @JvmField var adShown = false
    @JvmField var adReady = false
    /**
     * Set in onCreate from isAdRetryAllowed with slot 3, and gates the native banner load.
     */
    @JvmField var retryAllowed = false

    @JvmField var isStopped = false
    /**
     * Starts true; only checkAdFailures clears it and nothing sets it back, so a visit lost to
     * failed ads stays lost on this screen.
     */
    @JvmField var canContinue = true
    @JvmField var isReady = false
    @JvmField var bannerFailed = false
    @JvmField var fallbackBanner = false
    /**
     * Two pairs of failure flags. checkAdFailures stops the visit when both members of one pair
     * are set: bannerAdError with nativeAdError trips it, but bannerAdError with nativeAdFailed
     * does not.
     */
    @JvmField var bannerAdError = false
    @JvmField var nativeAdError = false
    @JvmField var bannerAdFailed = false
    @JvmField var nativeAdFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras are parsed as HomeActivity parses them; a missing one throws.
        val ui_ads = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)

        apiService = appUtils.buildApi(this, ui_ads.data!!)

        // Same extra order as IntroActivity: b and c for the response cipher, d and e for the
        // request cipher.
        decryptor = AesCipher(
            intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!
        )

        encryptor = AesCipherUnchecked(
            intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!
        )

        fbToken = intent.getStringExtra("com_data_f")!!

        loadapp = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)

        // The same entry the other screens pick: the first with paramac "2" and paramad "1".
        adDetails = loadapp.dataa?.firstOrNull { it.paramac == "2" && it.paramad == "1" }
        // Both fields point to one object, so a change made through one is seen through the other.
        dataDetails = adDetails

        setContentView(R.layout.act_read)

        // Only the exact string "true" counts; a missing extra means a normal read from the main
        // list.
        val fromFav = intent.getStringExtra("from_fav_quotes") == "true"

        val quotesObj = appUtils.readEncrypted(this, if (fromFav) "fqlst" else "qlst")

        if (quotesObj != null) {
            response = gson.fromJson(quotesObj.toString(), DataArDetails::class.java)
        }

        // Guarantees a list, so the code below can use dataa without a null check.
        if (response.dataa == null) response.dataa = ArrayList()

        // "position" carries the quote's parama, not a list index.
        val quotes = ReadDataUtil.getDataList(this).filterIsInstance<DataDetails>()
        // indexOfFirst gives -1 when no quote's parama equals the extra.
        quoteIndex = quotes.indexOfFirst { it.parama == intent.getStringExtra("position") }

        if (quoteIndex < 0) {
            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()
            // finish() does not end onCreate, hence the return.
            finish()

            return
        }

        quote = quotes[quoteIndex]

        // The quote's text is in paramb and its image URL in paramc.
        findViewById<TextView>(R.id.tvQuote).text = quote!!.paramb

        // The loading view stays until ReadBackgroundTarget has set the image.
        if (!quote!!.paramc.isNullOrEmpty()) {
            Glide.with(this).load(quote!!.paramc).into(ReadBackgroundTarget(this))
        } else hideLoading()

        // Home's row at this quote's index names the visit entry (its parama is the entry's
        // paramb). Without both lists or that entry, the read is a plain one.
        if (intent.getStringExtra("count_visit") == "true" && !fromFav) {
            val vlstObj = appUtils.readEncrypted(this, "vlst")
            val vresObj = appUtils.readEncrypted(this, "vres")

            if (vlstObj != null && vresObj != null) {
                visitList = gson.fromJson(vlstObj.toString(), DataArDetails::class.java)
                appData = gson.fromJson(vresObj.toString(), DataArDetails::class.java)

                // getOrNull gives null when Home's list is too short, for example index 5 in a
                // 3-row list.
                val entryId = visitList.dataa?.getOrNull(quoteIndex)?.parama

                // The entryId check keeps a null id from matching entries whose paramb is null.
                adPosition = appData.dataa?.indexOfFirst { entryId != null && it.paramb == entryId } ?: -1
            }

            countVisit = adPosition >= 0

            if (countVisit) clickTimeKey = "clk" + appData.dataa!![adPosition].paramb
        }

        // An interstitial impression counts only on a counted visit whose extra is exactly 1; this
        // choice picks the listeners below.
        val countInterImp = countVisit && intent.getIntExtra("count_inter_imp", 0) == 1

        adDetails?.let {
            // Offline, or when detectVpnOrBlockedApps returns false, none of the ad listeners
            // below is created.
            if (appUtils.isNetworkConnected(applicationContext) && appUtils.detectVpnOrBlockedApps(this, null)) {

                // Only a counted visit shows the interstitial (showAd). adReady is set when its
                // load ends; ReadAdCallback does the click accounting.
                if (countVisit && appUtils.isAdRetryAllowed(this, it, 1)) {
                    // Delegation keeps ReadAdCallback's onLoaded and onClicked and replaces only
                    // onDone.
                    AdManager.loadInterstitial(this, it, object : AdManager.AdCallback by ReadAdCallback(this@ReadActivity) {
                        override fun onDone() {
                            // adReady reflects whether the shared interstitial is loaded when the
                            // load ends; a failed load leaves it false.
                            adReady = AdManager.interstitialAd?.isAdLoaded == true
                        }
                    })
                }

                // AdManager.loadBanner uses its own listener, so the banner is loaded here.
                if (appUtils.isAdRetryAllowed(this, it, 0)) {
                    adView = AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)

                    findViewById<LinearLayoutCompat>(R.id.llBannerContainer).addView(adView)

                    // Listener choice, in order: impression-counted visit, counted visit, plain
                    // read. For example, countVisit true with count_inter_imp 0 uses
                    // ReadBannerAdRecordingListener.
                    val bannerListener = if (countInterImp) ReadBannerAdContinueListener(this)
                    else if (countVisit) ReadBannerAdRecordingListener(this) else ReadBannerAdListener(this)

                    adView!!.loadAd(adView!!.buildLoadAdConfig().withAdListener(bannerListener).build())
                }

                retryAllowed = appUtils.isAdRetryAllowed(this, it, 3)

                if (retryAllowed) {
                    nativeBannerAd = NativeBannerAd(this, "YOUR_NATIVE_BANNER_PLACEMENT_ID")

                    // The same three-way choice as the banner's.
                    val nativeListener = if (countInterImp) ReadNativeAdRetryListener(this)
                    else if (countVisit) ReadNativeAdRecordingListener(this) else ReadNativeAdListener(this)

                    nativeBannerAd!!.loadAd(nativeBannerAd!!.buildLoadAdConfig().withAdListener(nativeListener).build())
                }
            }
        }

        findViewById<View>(R.id.ivLike).setOnClickListener(this)
        findViewById<View>(R.id.ivSave).setOnClickListener(this)
        findViewById<LinearLayoutCompat>(R.id.ivBack).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivLike -> toggleLike()
            R.id.ivSave -> saveQuote()
            R.id.ivBack -> finish()
        }
    }

    override fun onStart() {
        super.onStart()
        isStopped = false
    }

    override fun onStop() {
        isStopped = true
        super.onStop()
    }

    override fun onDestroy() {
        // Both ad objects are released; each stays null unless its slot was allowed to load.
        adView?.destroy()
        nativeBannerAd?.destroy()

        super.onDestroy()
    }

    /**
     * Shows the interstitial once. A counted visit is completed here unless both ad slots failed.
     */
    fun showAd() {
        // adShown becomes true only when showInterstitial returns true, so a show that fails can
        // be tried again on the next call.
        if (!adShown) adShown = AdManager.showInterstitial()

        // Reporting does not depend on whether the interstitial actually showed.
        if (canContinue) reportVisit()
    }

    /**
     * The banner of a visit behind an interstitial has answered: the visit is completed unless
     * both ad slots failed.
     */
    fun continueAfterBanner() {
        if (canContinue) reportVisit()
    }

    // The native slot has answered (loaded or failed).
    fun onNativeAdResult() {
        // Only records that the native slot is ready; it does not resume the flow by itself.
        isReady = true
    }

    // The required ad click was made: the visit is completed.
    fun onClickLimitReached(activity: ReadActivity) {
        // Acts on the given activity and skips the canContinue check that the other two entry
        // points make, so this path reports even after both ads failed.
        activity.reportVisit()
    }

    /**
     * Reports a counted visit once (reqApil). On success Home's row for this quote is marked
     * done in "vlst", the entry's reads are kept in "vres" and the balance in "upnts".
     */
    private fun reportVisit() {
        if (!countVisit || visitReported) return

        visitReported = true

        // If encryption fails, apiData stays empty and the request is still sent.
        var apiData = ""
        try {
            val jsonObject = JSONObject()
            jsonObject.put("parama", loadapp.parama)
            jsonObject.put("paramb", loadapp.paramab)
            jsonObject.put("paramc", fbToken)
            // paramd names the visit entry and parame names the quote.
            jsonObject.put("paramd", appData.dataa!![adPosition].paramb)
            jsonObject.put("parame", quote!!.parama)

            val data = encryptor!!.encrypt(jsonObject.toString())

            apiData = appUtils.toHexString(data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val call = apiService!!.reqApil(apiData)
        call.enqueue(object : retrofit2.Callback<CommonResponse?> {
            override fun onResponse(call: retrofit2.Call<CommonResponse?>, response: Response<CommonResponse?>) {
                try {
                    // An error response has a null body, so body()!! throws into the catch, which
                    // shows the failure toast and updates no store.
                    val decrypted = decryptor!!.decrypt(response.body()!!.data)

                    val `object` = gson.fromJson(String(decrypted, Charsets.UTF_8), DataArDetails::class.java)

                    if (`object`.flag!!) {
                        // The index is valid here, because a counted visit required
                        // visitList.dataa.getOrNull(quoteIndex) to be non-null.
                        visitList.dataa!![quoteIndex].paramb = "1"

                        appUtils.writeEncrypted(this@ReadActivity, "vlst", gson.toJson(visitList))

                        // The entry's reads in its current pass: a plain row adds one, a marker
                        // starts the next pass. The click check of this screen keeps its copy.
                        val visits = gson.fromJson(gson.toJson(appData), DataArDetails::class.java)
                        val entry = visits.dataa!![adPosition]
                        // With paramc "0" and paramd "2", "3" is stored; any other paramc stores
                        // "0". A non-numeric paramd throws, which skips vres and upnts although
                        // vlst is already written.
                        entry.paramd = if (visitList.dataa!![quoteIndex].paramc == "0") (entry.paramd!!.toInt() + 1).toString() else "0"

                        appUtils.writeEncrypted(this@ReadActivity, "vres", gson.toJson(visits))

                        // The new balance, which Home reads back on resume.
                        appUtils.writeEncrypted(this@ReadActivity, "upnts", `object`.paramw!!)
                    }

                    // The server's msg is shown whether or not flag was set.
                    Toast.makeText(this@ReadActivity, `object`.msg, Toast.LENGTH_SHORT).show()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@ReadActivity, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: retrofit2.Call<CommonResponse?>, t: Throwable) {
                t.printStackTrace()
                Toast.makeText(this@ReadActivity, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Adds this quote to "fqlst", or removes it when it is there (matched by parama). An empty
     * list is stored as it is.
     */
    private fun toggleLike() {
        var favList = DataArDetails()

        val fqlstObj = appUtils.readEncrypted(this, "fqlst")

        if (fqlstObj != null) {
            favList = gson.fromJson(fqlstObj.toString(), DataArDetails::class.java)
        }

        if (favList.dataa == null) favList.dataa = ArrayList()

        // removeAll drops every copy with this parama, so duplicates go together; the quote is
        // added only when none was there.
        val removed = favList.dataa!!.removeAll { it.parama == quote!!.parama }

        if (!removed) favList.dataa!!.add(quote!!)

        appUtils.writeEncrypted(this, "fqlst", gson.toJson(favList))

        Toast.makeText(this, if (removed) "Removed from liked quotes" else "Added to liked quotes", Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes rlQuoteView as a PNG into the folder SaveActivity lists.
     */
    private fun saveQuote() {
        try {
            val view = findViewById<RelativeLayout>(R.id.rlQuoteView)

            // maxOf(…, 1) keeps createBitmap from throwing on a view that has not been laid out
            // yet; such a view is saved as a 1x1 image.
            val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))

            // The folder is the app name without spaces, under the external storage root; mkdirs
            // returns false without an error when the folder already exists.
            val dir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name).replace(" ", ""))
            dir.mkdirs()

            // use closes the stream even when compress throws.
            FileOutputStream(File(dir, "quote_${Date().time}.png")).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }

            Toast.makeText(this, "Quote saved", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Public so ReadBackgroundTarget can call it; a layout without loadingView is left alone.
     */
    fun hideLoading() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null) {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        }
    }

    companion object {

        /**
         * When both ad slots failed, the visit cannot complete: canContinue becomes false.
         */
        @JvmStatic
        fun checkAdFailures(activity: ReadActivity) {
            // The canContinue check makes this toast appear at most once.
            if (activity.canContinue && ((activity.bannerAdError && activity.nativeAdError) || (activity.bannerAdFailed && activity.nativeAdFailed))) {
                activity.canContinue = false

                Toast.makeText(activity, "Ads could not be loaded, this visit is not counted", Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onBannerError(activity: ReadActivity) {
            // Records only the banner side; the pair trips only after the native side has set its
            // own flag.
            activity.bannerAdError = true

            checkAdFailures(activity)
        }
    }
}

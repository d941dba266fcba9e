package com.sydalio.gymdiet.Activity

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.facebook.ads.AdView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.material.snackbar.Snackbar
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R

import app.ad.AdManager
import app.ad.NativeAdBinder
import app.ad.NativeAdHolder
import app.ui.ActionClickListener
import app.ui.DialogClickListener
import app.ui.HomeInterstitialCallback
import app.ui.LinkOpenClickListener
import app.ui.ReferenceNumberClickListener
import app.util.AppUtils
import chat.ReadListAdapter
import crypto.AesCipher
import crypto.AesCipherUnchecked
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.act_home.*
import com.google.gson.Gson

import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import retrofit2.Response

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Serves as the click listener for the hamburger icon and every drawer row; onClick dispatches on
 * the view id.
 */
class HomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Helper for network checks, encrypted local storage, API building and ad retry rules. It is
     * assigned first in onCreate because every later step uses it.
     */
    lateinit var Comnst: AppUtils
    lateinit var gson: Gson

    @JvmField var exitDialog: AlertDialog? = null
    var byeDialog: AlertDialog? = null
    var notifyDialog: AlertDialog? = null
    /**
     * Replaced by showRedeemDialog on each call, so it always refers to the most recently opened
     * redeem dialog.
     */
    var redeemDialog: AlertDialog? = null

    var exitDialogBuilder: AlertDialog.Builder? = null
    var byeDialogBuilder: AlertDialog.Builder? = null
    var redeemDialogBuilder: AlertDialog.Builder? = null

    /**
     * Built in onCreate from ui_ads.data. Each request method dereferences it with !!, so they
     * depend on onCreate having run.
     */
    var apiService: ApiInter? = null
    /**
     * Decrypts every server reply. Its two key arguments come from the com_data_b and com_data_c
     * extras.
     */
    var decryptor: AesCipher? = null
    /**
     * Encrypts every request body. Its two key arguments come from the com_data_d and com_data_e
     * extras.
     */
    var encryptor: AesCipherUnchecked? = null

    /**
     * Taken from the com_data_f extra and sent in the body of every request.
     */
    lateinit var fbToken: String

    /**
     * Parsed from the com_data_a extra. Its data builds apiService, and its dataa list is passed
     * to detectVpnOrBlockedApps before each request.
     */
    lateinit var ui_ads: DataArDetails
    /**
     * Parsed from the adset extra. Its fields gate redeem, sharing, ads and requests, and paramw
     * carries the points balance as a decimal string.
     */
    lateinit var loadapp: DataArDetails
    /**
     * Set either from the qlst cache or by loadQuotes. showQuotes reads it, so it must be set
     * before showQuotes runs.
     */
    lateinit var quotesResponse: DataArDetails
    /**
     * Starts as an empty DataArDetails in onCreate, so showQuotes can build the adapter before any
     * visit rows exist. loadVisitList later fills its dataa with expanded rows.
     */
    lateinit var visitListResponse: DataArDetails

    /**
     * The first loadapp.dataa entry with paramac "2" and paramad "1", or null. Null hides the
     * redeem row and turns off every ad and all visit-list loading.
     */
    var adDetails: DataDetails? = null

    /**
     * Null until showQuotes first runs. onResume refreshes the adapter only once it has been set.
     */
    var quotesAdapter: ReadListAdapter? = null

    /**
     * The banner returned by AdManager.loadBanner. showQuotes destroys the old one before
     * replacing it, and onDestroy destroys the last one.
     */
    var adView: AdView? = null

    /**
     * These three are overwritten from the redeem-info reply in fetchRedeemInfo. Until that reply
     * arrives they keep these defaults.
     */
    var redeemType = 1
    var visitCount = 0
    var maxRedeem = 99
    /**
     * Sum of the redeem-info reply's paramb and paramc. Its whole part becomes the limit passed to
     * showRedeemDialog.
     */
    var pointsAmount: Float? = null

    /**
     * submitRedeem restarts at SplashActivity while either of these is empty. After a successful
     * submit, redeemPoints is subtracted from the balance.
     */
    var redeemNumber = ""
    var redeemPoints = ""

    var pendingIntent: Intent? = null

    /**
     * The order here matters. Intent extras are parsed first, then the layout is set, then quotes
     * come from the cache or the network, then notifications are shown, and finally the click
     * listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Util class
        Comnst = AppUtils()
        gson = Gson()
        visitListResponse = DataArDetails()

        // Precondition: the com_data_a extra must parse and have a non-null data field, or the !!
        // on the next line throws and the screen never opens.
        ui_ads = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)

        apiService = Comnst.buildApi(this, ui_ads.data!!)

        // Initialize Decryptor
        decryptor = AesCipher(
            intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!
        )

        // Initialize Encryptor
        encryptor = AesCipherUnchecked(
            intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!
        )

        fbToken = intent.getStringExtra("com_data_f")!!

        loadapp = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)

        // Example: with dataa entries {paramac "2", paramad "0"} and {paramac "2", paramad "1"},
        // the second entry is chosen. If neither matched, the result would be null.
        adDetails = loadapp.dataa?.firstOrNull { it.paramac == "2" && it.paramad == "1" }

        // Synthetic view properties such as rvQuotes and llRedeem resolve only after this call, so
        // nothing above it touches a view.
        setContentView(R.layout.act_home)

        // A vertical grid with a span count of 1 lays the quotes out as a single column.
        val layoutManager = GridLayoutManager(
            this, 1, GridLayoutManager.VERTICAL, false
        )

        rvQuotes.layoutManager = layoutManager

        // Starts with both the loading and no-data overlays hidden; a network path shows loading
        // again when it sends its request.
        hideLoading()

        // Redeeming is offered only when loadapp.params is not "0" and an ad entry exists.
        if (loadapp.params == "0" || adDetails == null) {
            llRedeem.visibility = View.GONE
        }

        // Every launch overwrites the stored balance with the value passed in adset.
        // loadapp.paramw must be non-null here, or !! throws.
        Comnst.writeEncrypted(this, "upnts", loadapp.paramw!!)

        val quoteResponse = Comnst.readEncrypted(this, "qlst")

        // With no cached quote list, the network path runs. It also decides on its own whether to
        // fetch the visit list.
        if (quoteResponse == null) loadQuotes()
        else {
            quotesResponse = gson.fromJson(quoteResponse.toString(), DataArDetails::class.java)

            if (adDetails != null) {
                // Visit rows are used only when loadapp.params is "1" and the ad entry's paramae
                // is "1". Both the vlst and vres caches must exist to skip the request; if either
                // is missing, loadVisitList fetches fresh rows.
                if (loadapp.params == "1" && adDetails!!.paramae == "1") {

                    val vlstObj = Comnst.readEncrypted(this, "vlst")
                    val vresObj = Comnst.readEncrypted(this, "vres")

                    if (vlstObj != null && vresObj != null) {

                        visitListResponse = gson.fromJson(vlstObj.toString(), DataArDetails::class.java)

                        showQuotes()
                    }
                    else loadVisitList()
                } else {
                    // When visit rows are switched off, both visit caches are cleared, so a later
                    // launch with them switched on finds no cache and calls loadVisitList.
                    Comnst.removeEncrypted(this, "vlst")
                    Comnst.removeEncrypted(this, "vres")

                    showQuotes()
                }
            } else showQuotes()
        }

        // Each loadapp.datab entry with paramf "1" gets a dialog, unless the ntfctndt cache holds
        // an entry with the same parama whose stored paramj is not earlier than this entry's
        // parami. Any exception, such as a bad date string or a missing title, leaves the loop
        // early and skips the cache write.
        if (loadapp.datab != null) {
            try {
                val notifyResponse = DataArDetails()
                val tempNotification = ArrayList<DataDetails>()
                var notification: DataArDetails? = null

                // Every entry gets paramj set to the current time before it is checked. Any entry
                // later written to the cache therefore records when it was shown, and the next
                // launch compares against that time.
                val cDate = Date()
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val date = dateFormat.format(cDate)

                val notifyObj = Comnst.readEncrypted(this, "ntfctndt")

                if (notifyObj != null) {
                    notification = gson.fromJson(notifyObj.toString(), DataArDetails::class.java)
                }

                loadapp.datab!!.forEach {

                    it.paramj = date

                    if (it.paramf == "1") {

                        // With no cache, or a cache without datab, every paramf "1" entry is
                        // offered to showNotifyDialog.
                        if (notifyObj != null && notification!!.datab != null) {
                            // parami must match the yyyy-MM-dd HH:mm:ss pattern. Otherwise parse
                            // throws and the outer catch ends the notification step.
                            val cnt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(it.parami)
                            var isNew = true

                            // Show again only when the stored entry is older than this one
                            for (n in notification.datab!!) {

                                // A matching parama marks the entry as already seen. It is shown
                                // again only if its parami is strictly later than the stored
                                // paramj.
                                if (n.parama == it.parama) {
                                    isNew = false

                                    if (cnt.compareTo(
                                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(n.paramj)
                                        ) > 0
                                    ) {
                                        showNotifyDialog(it, tempNotification)

                                        break
                                    }
                                }
                            }

                            if (isNew) showNotifyDialog(it, tempNotification)
                        } else showNotifyDialog(it, tempNotification)
                    }
                }

                // The cache is rewritten only when at least one dialog was offered and accepted by
                // showNotifyDialog. It then holds only those entries, and earlier stored entries
                // are dropped.
                if (tempNotification.size > 0) {

                    notifyResponse.datab = tempNotification

                    Comnst.writeEncrypted(this, "ntfctndt", gson.toJson(notifyResponse))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // All of these route to onClick, which tells them apart by view id.
        ivHamburger.setOnClickListener(this)
        llRedeem.setOnClickListener(this)
        llLikeQuotes.setOnClickListener(this)
        llSavedQuotes.setOnClickListener(this)
        llAboutApp.setOnClickListener(this)
        llShareApp.setOnClickListener(this)
        llRateApp.setOnClickListener(this)
        llMoreApp.setOnClickListener(this)
        llWSupportQuery.setOnClickListener(this)
        llTelegramApp.setOnClickListener(this)
    }

    /**
     * Shows the dialog only when the entry's paramd fits loadapp.paramc. With paramc "true",
     * paramd must be "1" or "2"; with "false", it must be "0" or "2"; any other paramc shows
     * nothing. For example, paramc "true" with paramd "0" is skipped and not added, so it stays
     * unseen in the cache. Returns the same list it was given, with the entry appended when it was
     * shown.
     */
    fun showNotifyDialog(
        notifyData: DataDetails, tempNotification: ArrayList<DataDetails>
    ): ArrayList<DataDetails> {
        if ((loadapp.paramc == "true" && (notifyData.paramd == "1" || notifyData.paramd == "2")) || (loadapp.paramc == "false"
                && (notifyData.paramd == "0" || notifyData.paramd == "2"))
        ) {

            // A missing title or message makes !! throw. The exception propagates to the try
            // around the notification loop in onCreate.
            val title = notifyData.paramb!!
            val message = notifyData.paramc!!
            val imgUrl = notifyData.parame
            // Ref.ObjectRef holders are handed to LinkOpenClickListener, so it works on the same
            // dialog and link objects this method sets.
            val link = kotlin.jvm.internal.Ref.ObjectRef<String?>()
            link.element = notifyData.paramg

            val notifyView = LayoutInflater.from(this).inflate(R.layout.dia_alerts, null)

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setView(notifyView)

            val giv = notifyView.findViewById(R.id.giv_notify_img) as GifImageView
            val txtTitle = notifyView.findViewById(R.id.tv_notify_title) as TextView
            val txtMessage = notifyView.findViewById(R.id.tv_notify_msg) as TextView
            val btnLink = notifyView.findViewById(R.id.btn_notify_link) as Button

            txtTitle.text = title
            txtMessage.text = message

            // The image view is shown and loaded through Glide only when the entry has a non-empty
            // image URL; with no URL it is removed from the layout.
            if (!imgUrl.isNullOrEmpty()) {
                Glide.with(this).load(imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(giv)

                giv.visibility = View.VISIBLE
            } else {
                giv.visibility = View.GONE
            }

            val dialog = kotlin.jvm.internal.Ref.ObjectRef<AlertDialog?>()
            dialog.element = dialogBuilder.create()

            val window = dialog.element!!.window!!
            // A transparent window background lets the inflated layout's own shape show without
            // the default dialog frame.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // paramh "0" makes the dialog non-cancelable, but this holds only when a link button
            // is shown. Without a link, setCancelable(true) below allows the back key again, while
            // cancel on touch outside stays off.
            if (notifyData.paramh == "0") {
                dialog.element!!.setCancelable(false)
                dialog.element!!.setCanceledOnTouchOutside(false)
            }

            dialog.element!!.show()

            if (!link.element.isNullOrEmpty()) {
                btnLink.visibility = View.VISIBLE

                btnLink.setOnClickListener(LinkOpenClickListener(dialog, link, this))
            } else {
                dialog.element!!.setCancelable(true)
                btnLink.visibility = View.GONE
            }

            // Only dialogs that were actually shown are recorded, so onCreate caches exactly what
            // the user saw.
            tempNotification.add(notifyData)
        }

        return tempNotification
    }

    /**
     * Every drawer row closes the drawer before acting. The activity rows pass this activity's
     * intent to Comnst.copyIntentExtras together with the new intent before starting it.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivHamburger -> {
                drawer_layout.openDrawer(GravityCompat.START)
            }
            R.id.llRedeem -> {
                closeDrawer()
                fetchRedeemInfo()
            }
            R.id.llLikeQuotes -> {
                closeDrawer()
                val intent = Intent(this, LikeActivity::class.java)
                Comnst.copyIntentExtras(intent, this.intent)
                startActivity(intent)
            }
            R.id.llSavedQuotes -> {
                closeDrawer()
                val intent = Intent(this, SaveActivity::class.java)
                Comnst.copyIntentExtras(intent, this.intent)
                startActivity(intent)
            }
            R.id.llAboutApp -> {
                closeDrawer()
                val intent = Intent(this, InfoActivity::class.java)
                Comnst.copyIntentExtras(intent, this.intent)
                startActivity(intent)
            }
            R.id.llWSupportQuery -> {
                closeDrawer()
                val intent = Intent(this, HelpActivity::class.java)
                Comnst.copyIntentExtras(intent, this.intent)
                startActivity(intent)
            }
            R.id.llTelegramApp -> {
                closeDrawer()
                // Opens loadapp.paramg as a URI with ACTION_VIEW, with no fallback if nothing
                // handles it.
                val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(loadapp.paramg))

                startActivity(intent)
            }
            R.id.llShareApp -> {
                closeDrawer()

                // Uses loadapp.paramd as the share text when it is non-empty; otherwise it builds
                // a default message with this package's store link.
                var shareBody = if (!loadapp.paramd.isNullOrEmpty()) loadapp.paramd!! else ("Hey, " +
                        "Download Best Latest Status Apppreload From Google Play Store Names ${getString(R.string.app_name)} \n" + " Download Link : \n" + "https://play.google.com/store/apps/details?id=${applicationContext.packageName}")

                // The referral code from loadapp.paramx is added only when paramc is "true" and
                // params is "1", after two line breaks.
                if (loadapp.paramc == "true" && loadapp.params == "1") {
                    shareBody += " \n\nReferral Code " + loadapp.paramx
                }

                // FLAG_ACTIVITY_NEW_DOCUMENT lets the share target open as its own entry in
                // recents. The chooser is titled with the app name.
                val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

                    putExtra(Intent.EXTRA_TEXT, shareBody)
                }

                startActivity(
                    Intent.createChooser(
                        sharingIntent, resources.getString(R.string.app_name)
                    )
                )
            }
            R.id.llRateApp -> {
                closeDrawer()
                openMarket()
            }
            R.id.llMoreApp -> {
                closeDrawer()
                // A non-empty paramf opens that developer page on the store website. If no app can
                // view it, the app's own details page opens instead. An empty or null paramf falls
                // back to openMarket.
                if (loadapp.paramf != null && loadapp.paramf != "") {
                    val uri = Uri.parse(
                        "https://play.google.com/store/apps/" + "developer?id=${loadapp.paramf!!}"
                    )

                    val playIntent = Intent(Intent.ACTION_VIEW, uri)

                    playIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    )

                    try {
                        startActivity(playIntent)
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/" + "details?id=${applicationContext.packageName}"
                                )
                            )
                        )
                    }
                } else {
                    openMarket()
                }
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so the two calls always pair
     * up. Before the adapter exists, nothing else happens here.
     */
    override fun onResume() {
        registerReceiver(vefReceiver, IntentFilter("vefPntReq"))

        // Reloads the balance, visit rows and favourites from their caches, so values written to
        // them while another screen was open appear on return.
        quotesAdapter?.let {
            val points = Comnst.readEncrypted(this, "upnts")

            if (points != null) {
                loadapp.paramw = points.toString()

                if (loadapp.paramw!!.toDouble() >= 1.0) {
                    Toast.makeText(this, "You can redem your points", Toast.LENGTH_SHORT).show()
                }
            }

            val vlstObj = Comnst.readEncrypted(this, "vlst")
            var favList = DataArDetails()

            if (vlstObj != null) {
                // Without a vlst cache, the current visitListResponse is kept as it is.
                visitListResponse = gson.fromJson(vlstObj.toString(), DataArDetails::class.java)
            }

            // favList starts with an empty dataa and is replaced whole when fqlst exists.
            favList.dataa = ArrayList()

            val fqlstObj = Comnst.readEncrypted(this, "fqlst")

            if (fqlstObj != null) {
                favList = gson.fromJson(fqlstObj.toString(), DataArDetails::class.java)
            }

            quotesAdapter!!.apply {
                readDetails = visitListResponse
                favouriteDetails = favList
                notifyDataSetChanged()
            }
        }

        super.onResume()
    }

    /**
     * Listens for the "vefPntReq" action only while the activity is between onResume and onPause,
     * and answers each broadcast with an error toast.
     */
    val vefReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(this@HomeActivity, "Request Broadcast Error", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with registerReceiver in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(vefReceiver)
    }

    override fun onDestroy() {
        adView?.let { it.destroy() }

        super.onDestroy()
    }

    /**
     * The first back press only closes an open drawer. Otherwise an exit dialog opens, and it is
     * non-cancelable, so neither the back key nor an outside touch dismisses it; only its buttons
     * act.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) drawer_layout.closeDrawer(GravityCompat.START)
        else {
            val exitView = LayoutInflater.from(this).inflate(R.layout.dia_exit_app, null)

            exitDialogBuilder = AlertDialog.Builder(this)
            exitDialogBuilder!!.setView(exitView)

            val btnNo = exitView.findViewById(R.id.btn_exit_no) as TextView
            val btnYes = exitView.findViewById(R.id.btn_exit_yes) as TextView

            val adsLayoutContainer = exitView.findViewById(R.id.ads_rl) as NativeAdLayout

            exitDialog = exitDialogBuilder!!.create()

            val window = exitDialog!!.window!!
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            exitDialog!!.setCancelable(false)
            exitDialog!!.show()

            // The native ad loads only with network, a verified app, an ad entry, paramr "1", and
            // isAdRetryAllowed allowing index 2.
            if (adDetails != null && Comnst.isNetworkConnected(applicationContext) && Comnst.detectVpnOrBlockedApps(this, null) && adDetails!!.paramr == "1") {

                if (Comnst.isAdRetryAllowed(this, adDetails!!, 2)) {

                    val mAdData = adDetails!!

                    // The ad is kept in NativeAdHolder so it stays reachable after this method
                    // returns, while it loads and NativeAdBinder fills adsLayoutContainer.
                    val nativeAd = NativeAd(this, "YOUR_NATIVE_PLACEMENT_ID")

                    NativeAdHolder.nativeAd = nativeAd

                    nativeAd.loadAd(
                        nativeAd.buildLoadAdConfig().withAdListener(
                                NativeAdBinder(this, mAdData, adsLayoutContainer, true)
                            ).build()
                    )
                }
            }

            // The Yes and No actions belong to the listener classes; this method only wires them
            // up.
            btnYes.setOnClickListener(DialogClickListener(this, 0))

            btnNo.setOnClickListener(ActionClickListener(this))
        }
    }

    /**
     * Asks the server how many points can be redeemed and opens the redeem dialog with that limit.
     * With no network, an indefinite snackbar offers RETRY, which calls this method again.
     */
    fun fetchRedeemInfo() {
        if (!Comnst.isNetworkConnected(applicationContext)) {
            val snackbar = Snackbar.make(
                llc_content, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE
            ).setAction("RETRY") {
                fetchRedeemInfo()
            }

            snackbar.setActionTextColor(Color.RED)

            val sbView = snackbar.view
            sbView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)

            snackbar.show()

            return
        }

        if (!Comnst.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {

            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()

            return
        }

        // The redeem-info request needs loadapp.parama, paramaa, paramy and paramab to be
        // non-empty. Otherwise the app goes back to SplashActivity, clearing activities above it,
        // with finishApplication set, and this screen finishes.
        if (fbToken == null || loadapp.parama == null || loadapp.paramaa == null || loadapp.paramy == null || loadapp.paramab == null || loadapp.parama == "" || loadapp.paramaa == "" || loadapp.paramy == "" || loadapp.paramab == "") {
            val intent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                putExtra("finishApplication", true)
            }
            startActivity(intent)
            finish()

            return
        }

        var apiData = ""
        try {
            // Field names are remapped for the server: loadapp.parama goes out as paramc, paramy
            // as paramb, paramab as parama, paramaa as parame, and the token as paramd. The
            // encrypted bytes are then sent as a hex string.
            val jsonObject = JSONObject()
            jsonObject.put("paramc", loadapp.parama)
            jsonObject.put("paramb", loadapp.paramy)
            jsonObject.put("parama", loadapp.paramab)
            jsonObject.put("paramd", fbToken)
            jsonObject.put("parame", loadapp.paramaa)

            val data = encryptor!!.encrypt(jsonObject.toString())!!

            apiData = Comnst.toHexString(data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val call = apiService!!.reqApig(apiData)
        // Loading is shown before the request is enqueued, and each callback hides it first.
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch
        // views.
        showLoading()
        call.enqueue(object : retrofit2.Callback<CommonResponse?> {
            override fun onResponse(call: retrofit2.Call<CommonResponse?>, response: Response<CommonResponse?>) {
                try {
                    hideLoading()

                    // A null body throws at !! and ends in the failure toast. A failed decrypt
                    // leaves strReponse empty; Gson then returns null, and the flag check throws
                    // into the same catch.
                    val data = response.body()!!.data

                    var strReponse = ""

                    try {
                        val decrypted = decryptor!!.decrypt(data)

                        strReponse = String(decrypted, Charsets.UTF_8)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    val `object` = gson.fromJson(strReponse, DataArDetails::class.java)

                    if (`object`.flag!!) {
                        visitCount = `object`.parama!!.toInt()
                        redeemType = `object`.paramd!!.toInt()
                        // Example: paramb "12.5" and paramc "3.8" give about 16.3. floor gives
                        // 16.0, round gives 16, and the dialog limit is 16. A non-numeric field
                        // makes the parse throw, which shows the failure toast.
                        pointsAmount = `object`.paramb!!.toFloat() +
                                `object`.paramc!!.toFloat()
                        maxRedeem = `object`.parame!!.toInt()

                        // Math.round returns a Long, and its text is parsed back as an Int. A
                        // value above the Int range would throw here.
                        showRedeemDialog(
                            this@HomeActivity,
                            Math.round(Math.floor(pointsAmount!!.toDouble())).toString().toInt()
                        )
                    } else {
                        Toast.makeText(this@HomeActivity, `object`.msg, Toast.LENGTH_LONG).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()

                    Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: retrofit2.Call<CommonResponse?>, t: Throwable) {
                t.printStackTrace()
                hideLoading()

                Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Fetches the quote list. Unlike the other request methods, every failure here shows the
     * no-data view and hides the list, because there are no quotes to fall back on.
     */
    fun loadQuotes() {
        if (!Comnst.isNetworkConnected(applicationContext)) {
            showNoData()
            rvQuotes.visibility = View.GONE

            val snackbar = Snackbar.make(
                llc_content, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE
            ).setAction("RETRY") {
                loadQuotes()
            }

            snackbar.setActionTextColor(Color.RED)

            val sbView = snackbar.view
            sbView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)

            snackbar.show()

            return
        }

        if (!Comnst.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {

            showNoData()
            rvQuotes.visibility = View.GONE

            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()

            return
        }

        // The quote request needs only loadapp.parama and paramab besides the token.
        if (fbToken == null || loadapp.parama == null || loadapp.paramab == null || loadapp.parama == "" || loadapp.paramab == "") {
            val intent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                putExtra("finishApplication", true)
            }
            startActivity(intent)
            finish()

            return
        }

        var apiData = ""
        try {
            // In this body, loadapp.parama goes out as parama, paramab as paramb, and the token as
            // paramc.
            val jsonObject = JSONObject()
            jsonObject.put("parama", loadapp.parama)
            jsonObject.put("paramb", loadapp.paramab)
            jsonObject.put("paramc", fbToken)

            val data = encryptor!!.encrypt(jsonObject.toString())!!

            apiData = Comnst.toHexString(data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val call = apiService!!.reqApij(apiData)
        // Loading stays visible through this callback until showQuotes or showNoData hides it;
        // this also covers the chained visit-list request, which hides it in every outcome.
        showLoading()
        call.enqueue(object : retrofit2.Callback<CommonResponse?> {
            override fun onResponse(call: retrofit2.Call<CommonResponse?>, response: Response<CommonResponse?>) {
                try {
                    val data = response.body()!!.data

                    var strReponse = ""

                    try {
                        val decrypted = decryptor!!.decrypt(data)

                        strReponse = String(decrypted, Charsets.UTF_8)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    quotesResponse = gson.fromJson(strReponse, DataArDetails::class.java)

                    if (quotesResponse.flag!!) {
                        // A successful response is stored under "qlst", and onCreate reads it to
                        // skip this request on later launches.
                        Comnst.writeEncrypted(this@HomeActivity, "qlst", gson.toJson(quotesResponse))

                        // This branch does not check adDetails.paramae, unlike the cached path in
                        // onCreate.
                        if (loadapp.params == "1" && adDetails != null) {
                            loadVisitList()
                        } else showQuotes()
                    } else {
                        showNoData()
                        rvQuotes.visibility = View.GONE

                        Toast.makeText(this@HomeActivity, quotesResponse.msg, Toast.LENGTH_LONG).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showNoData()
                    rvQuotes.visibility = View.GONE

                    Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: retrofit2.Call<CommonResponse?>, t: Throwable) {
                t.printStackTrace()
                showNoData()
                rvQuotes.visibility = View.GONE

                Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Fetches visit entries and expands them into list rows. Each outcome ends in showQuotes, so
     * quotesResponse must already be set, either from the cache in onCreate or from loadQuotes.
     * Network and check failures show the quotes without fresh visit rows.
     */
    fun loadVisitList() {
        if (!Comnst.isNetworkConnected(applicationContext)) {
            hideLoading()
            showQuotes()

            val snackbar = Snackbar.make(
                llc_content, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE
            ).setAction("RETRY") {
                loadVisitList()
            }

            snackbar.setActionTextColor(Color.RED)

            val sbView = snackbar.view
            sbView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)

            snackbar.show()

            return
        }

        if (!Comnst.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {

            hideLoading()
            showQuotes()

            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()

            return
        }

        // Same required fields as fetchRedeemInfo, with a different key mapping below: the token
        // goes out as paramc, parama as paramd, paramy as parama, paramab as paramb, and paramaa
        // as parame.
        if (fbToken == null || loadapp.parama == null || loadapp.paramaa == null || loadapp.paramy == null || loadapp.paramab == null || loadapp.parama == "" || loadapp.paramaa == "" || loadapp.paramy == "" || loadapp.paramab == "") {
            val intent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                putExtra("finishApplication", true)
            }
            startActivity(intent)
            finish()

            return
        }

        var apiData = ""
        try {
            val jsonObject = JSONObject()
            jsonObject.put("paramc", fbToken)
            jsonObject.put("paramd", loadapp.parama)
            jsonObject.put("parama", loadapp.paramy)
            jsonObject.put("paramb", loadapp.paramab)
            jsonObject.put("parame", loadapp.paramaa)

            val data = encryptor!!.encrypt(jsonObject.toString())!!

            apiData = Comnst.toHexString(data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val call = apiService!!.reqApik(apiData)
        call.enqueue(object : retrofit2.Callback<CommonResponse?> {
            override fun onResponse(call: retrofit2.Call<CommonResponse?>, response: Response<CommonResponse?>) {
                // An unreadable answer, a missing flag or a non-numeric count ends like a failed
                // request: the quotes show without visit rows.
                try {
                var dataStr = ""
                val data = response.body()!!.data

                var strReponse = ""

                try {
                    val decrypted = decryptor!!.decrypt(data)

                    strReponse = String(decrypted, Charsets.UTF_8)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                val `object` = gson.fromJson(strReponse, DataArDetails::class.java)

                val msg = `object`.msg

                val visitResponse = DataArDetails()

                if (`object`.flag!!) {
                    // The reply's data field is encrypted a second time. It is decrypted again and
                    // parsed, and only its dataa list of visit entries is kept.
                    val caughtData = `object`.data

                    try {
                        val decrypted = decryptor!!.decrypt(caughtData)

                        dataStr = String(decrypted, Charsets.UTF_8)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    visitResponse.dataa = gson.fromJson(dataStr, DataArDetails::class.java).dataa

                    val tempList: ArrayList<DataDetails> = ArrayList()

                    // Each entry expands into groups of plain rows, each group followed by a marker row
                    visitResponse.dataa!!.forEach {

                        // Groups counted by paramj end in a marker with paramc "1", or "3" when
                        // the entry's parama is not "0". Groups that paramg does not reach but
                        // paraml does get paramb "2".
                        if (it.paramj!!.toInt() > 0) {
                            for (p in 1..it.paramj!!.toInt()) {
                                for (k in 1..it.parami!!.toInt()) {
                                    val dataItem = DataDetails()
                                    dataItem.paramc = "0"
                                    dataItem.parama = it.paramb

                                    if (k - 1 < it.paramd!!.toInt()) dataItem.paramb = "1"

                                    tempList.add(dataItem)
                                }

                                val dataItem = DataDetails()
                                if (it.parama!! == "0") dataItem.paramc = "1"
                                else dataItem.paramc = "3"

                                dataItem.parama = it.paramb

                                if (p - 1 < it.paramg!!.toInt()) dataItem.paramb = "1"
                                else if (p - 1 < it.paraml!!.toInt()) dataItem.paramb = "2"

                                tempList.add(dataItem)
                            }
                        }

                        // Groups counted by paramk end in a marker with paramc "2", or "4", and
                        // use paramh and paramm as the paramb thresholds.
                        if (it.paramk!!.toInt() > 0) {
                            for (p in 1..it.paramk!!.toInt()) {
                                for (k in 1..it.parami!!.toInt()) {
                                    val dataItem = DataDetails()
                                    dataItem.paramc = "0"
                                    dataItem.parama = it.paramb

                                    if (k - 1 < it.paramd!!.toInt()) dataItem.paramb = "1"

                                    tempList.add(dataItem)
                                }

                                val dataItem = DataDetails()
                                if (it.parama!! == "0") dataItem.paramc = "2"
                                else dataItem.paramc = "4"

                                dataItem.parama = it.paramb

                                if (p - 1 < it.paramh!!.toInt()) dataItem.paramb = "1"
                                else if (p - 1 < it.paramm!!.toInt()) dataItem.paramb = "2"

                                tempList.add(dataItem)
                            }
                        }

                        // An entry with no groups of either kind still adds its parami plain rows,
                        // with no marker row.
                        if (it.paramj!! == "0" && it.paramk!! == "0") {
                            for (k in 1..it.parami!!.toInt()) {
                                val dataItem = DataDetails()
                                dataItem.paramc = "0"
                                dataItem.parama = it.paramb

                                if (k - 1 < it.paramd!!.toInt()) dataItem.paramb = "1"

                                tempList.add(dataItem)
                            }
                        }
                    }

                    // The expanded rows are stored under vlst and the unexpanded entries under
                    // vres. In this class, vres is read back only as a presence check in onCreate.
                    visitListResponse.dataa = tempList

                    Comnst.writeEncrypted(this@HomeActivity, "vlst", gson.toJson(visitListResponse))
                    Comnst.writeEncrypted(this@HomeActivity, "vres", gson.toJson(visitResponse))

                    showQuotes()
                } else {
                    hideLoading()
                    showQuotes()

                    Toast.makeText(this@HomeActivity, msg, Toast.LENGTH_SHORT).show()
                }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    hideLoading()
                    showQuotes()

                    Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: retrofit2.Call<CommonResponse?>, t: Throwable) {
                hideLoading()
                showQuotes()

                Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_SHORT).show()

                t.printStackTrace()
            }
        })
    }

    /**
     * Loads the banner and interstitial where allowed, then builds a fresh adapter each time it
     * runs. Retry index 0 is used for the banner and 1 for the interstitial; onBackPressed uses 2
     * for the native ad.
     */
    fun showQuotes() {
        hideLoading()

        adDetails?.let {

            if (it.paramad == "1") {

                if (it.paraml == "1") {
                    if (Comnst.isAdRetryAllowed(this, it, 0)) {
                        // The previous banner is destroyed before a new one takes its place, since
                        // this method can run more than once on one screen.
                        adView?.destroy()
                        adView = AdManager.loadBanner(
                            this, R.id.llBannerContainer, it, null, tv_banner
                        )
                    }
                }

                if (it.paramd == "1") {
                    if (Comnst.isAdRetryAllowed(this, it, 1)) {
                        AdManager.loadInterstitial(
                            this, it, HomeInterstitialCallback(this)
                        )
                    }
                }

            }
        }

        // Favourites default to an empty list when there is no fqlst cache.
        var favList = DataArDetails()

        favList.dataa = ArrayList()

        val fqlstObj = Comnst.readEncrypted(this, "fqlst")

        if (fqlstObj != null) {
            favList = gson.fromJson(fqlstObj.toString(), DataArDetails::class.java)
        }

        quotesAdapter = ReadListAdapter(
            true,
            visitListResponse,
            quotesResponse,
            favList,
            this
        )

        rvQuotes.adapter = quotesAdapter

        rvQuotes.visibility = View.VISIBLE
    }

    fun closeDrawer() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Opens the store page through the market: scheme for loadapp.parame, or for this package when
     * parame is empty. If nothing handles market:, the web page opens for this package, even when
     * parame was set.
     */
    fun openMarket() {
        val appId: String

        if (loadapp.parame != null && loadapp.parame != "") {
            appId = loadapp.parame!!
        } else {
            appId = applicationContext.packageName
        }

        val uri = Uri.parse("market://details?id=${appId}")

        val goToMarket = Intent(Intent.ACTION_VIEW, uri)

        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )

        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + "details?id=${applicationContext.packageName}")
                )
            )
        }
    }

    /**
     * Sends a redeem request of the given type for redeemPoints to redeemNumber. With no network,
     * the snackbar's RETRY calls it again with the same type.
     */
    fun submitRedeem(type: String?) {
        if (!Comnst.isNetworkConnected(applicationContext)) {
            val snackbar = Snackbar.make(
                llc_content, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE
            ).setAction("RETRY") {
                submitRedeem(type)
            }

            snackbar.setActionTextColor(Color.RED)

            val sbView = snackbar.view
            sbView.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.YELLOW)

            snackbar.show()

            return
        }

        if (!Comnst.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {

            Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()

            return
        }

        // Redeeming also needs type, redeemNumber and redeemPoints to be non-empty. The balance
        // update after success parses redeemPoints.
        if (fbToken == null || loadapp.parama == null || type == null || loadapp.paramy == null || loadapp.paramab == null || loadapp.parama == "" || type == "" || loadapp.paramy == "" || loadapp.paramab == "" || redeemNumber == "" || redeemNumber == null || redeemPoints == "" || redeemPoints == null) {
            val intent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                putExtra("finishApplication", true)
            }
            startActivity(intent)
            finish()

            return
        }

        var apiData = ""
        try {
            // Key mapping: parama goes out as paramc, paramy as paramb, redeemNumber as paramd,
            // redeemPoints as parama, the type as paramg, paramab as parame, and the token as
            // paramf.
            val jsonObject = JSONObject()
            jsonObject.put("paramc", loadapp.parama)
            jsonObject.put("paramb", loadapp.paramy)
            jsonObject.put("paramd", redeemNumber)
            jsonObject.put("parama", redeemPoints)
            jsonObject.put("paramg", type)
            jsonObject.put("parame", loadapp.paramab)
            jsonObject.put("paramf", fbToken)

            val data = encryptor!!.encrypt(jsonObject.toString())!!

            apiData = Comnst.toHexString(data)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        val call = apiService!!.reqApii(apiData)
        showLoading()
        call.enqueue(object : retrofit2.Callback<CommonResponse?> {
            override fun onResponse(call: retrofit2.Call<CommonResponse?>, response: Response<CommonResponse?>) {
                try {
                    hideLoading()

                    var strReponse = ""

                    val data = response.body()!!.data

                    try {
                        val decrypted = decryptor!!.decrypt(data)

                        strReponse = String(decrypted, Charsets.UTF_8)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                    val `object` = gson.fromJson(strReponse, DataArDetails::class.java)

                    if (`object`.flag!!) {
                        // The server accepted the request, so the requested amount is taken off
                        // locally: balance "25.0" with redeemPoints "10" becomes "15.0". If
                        // redeemPoints is not numeric, this throws after the server accepted, and the
                        // user sees the failure toast.
                        loadapp.paramw = loadapp.paramw!!.toDouble().minus(redeemPoints.toDouble()).toString()

                        Comnst.writeEncrypted(this@HomeActivity, "upnts", loadapp.paramw.toString())

                        Toast.makeText(this@HomeActivity, `object`.msg, Toast.LENGTH_LONG).show()
                    } else {
                        // A refused request leaves the balance unchanged and shows the server's
                        // message.
                        Toast.makeText(this@HomeActivity, `object`.msg, Toast.LENGTH_LONG).show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: retrofit2.Call<CommonResponse?>, t: Throwable) {
                t.printStackTrace()
                hideLoading()
                Toast.makeText(this@HomeActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * These three helpers put the two overlays into exclusive states: loading only, neither, or
     * no-data only. The null checks let them run even if the current layout lacks either view.
     */
    fun showLoading() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null) {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
        }

        if (findViewById<LinearLayout>(R.id.noDataView) != null) {
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.GONE
        }
    }

    fun hideLoading() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null) {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        }

        if (findViewById<LinearLayout>(R.id.noDataView) != null) {
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.GONE
        }
    }

    fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null) {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        }

        if (findViewById<LinearLayout>(R.id.noDataView) != null) {
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Builds the redeem dialog on the given activity and stores its builder and dialog in that
         * activity's fields. The time text depends on loadapp.paramt being "1". The entry field,
         * button and maxPoints limit go to ReferenceNumberClickListener. The dialog is cancelable.
         */
        fun showRedeemDialog(activity: HomeActivity, maxPoints: Int) {
            val redeemView = LayoutInflater.from(activity).inflate(R.layout.dia_redem, null)

            activity.redeemDialogBuilder = AlertDialog.Builder(activity)
            activity.redeemDialogBuilder!!.setView(redeemView)

            val txtTimeRemaining = redeemView.findViewById(R.id.tv_red_time) as TextView
            val edReqPoints = redeemView.findViewById(R.id.et_ref_num) as EditText
            val btnReqPoints = redeemView.findViewById(R.id.btn_submit) as Button

            txtTimeRemaining.text = if (activity.loadapp.paramt == "1") "THIS IS INSTANT 1 SECOND ME HI AA JAYEGA" else {
                "24 HOURS ME APKE ACC. ME AAYEGA"
            }

            activity.redeemDialog = activity.redeemDialogBuilder!!.create()

            val window = activity.redeemDialog!!.window!!
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            activity.redeemDialog!!.setCancelable(true)
            activity.redeemDialog!!.show()

            btnReqPoints.isClickable = true
            btnReqPoints.setOnClickListener(
                ReferenceNumberClickListener(
                    activity,
                    edReqPoints,
                    maxPoints,
                    btnReqPoints)
            )
        }
    }
}

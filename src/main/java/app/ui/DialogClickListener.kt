/*
 * Drives two flows on HomeActivity and one on SplashActivity. On HomeActivity, action 0 swaps the
 * exit dialog for a non-cancelable goodbye dialog and stores it in HomeActivity's byeDialogBuilder
 * and byeDialog fields. It may also start a native ad load into that dialog, and it wires the
 * dialog's OK button to a new listener with action 1, which dismisses byeDialog and finishes the
 * activity. The SplashActivity constructor fixes action to 2, which logs an event, opens the store
 * page and dismisses updateDialog. Action 0 must therefore run before action 1, and exitDialog or
 * updateDialog must already be set.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.SplashActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R
import app.ad.NativeAdCardListener
import app.ad.NativeAdStore

/**
 * Dispatches on action: 0 replaces the exit dialog with the goodbye dialog, 1 closes that dialog
 * and finishes HomeActivity, any other value opens the store page. activity must be the activity
 * type that the action expects, or the cast in onClick throws ClassCastException.
 */
class DialogClickListener : android.view.View.OnClickListener {
    /**
     * Set only by the constructors: the caller's value for HomeActivity (0 or 1 in the shown use),
     * and always 2 for SplashActivity.
     */
    val action : Int

    override fun onClick(v: android.view.View) {
        when (action) {
            0 -> showByeDialog(activity as HomeActivity)
            1 -> closeByeDialog(activity as HomeActivity)
            else -> openStorePage(activity as SplashActivity)
        }
    }

    /**
     * Typed Any so one field can hold either activity; the real type is recovered by the cast in
     * onClick.
     */
    val activity : Any

    private fun showByeDialog(home: HomeActivity) {
        home.exitDialog!!.dismiss()

        val view : android.view.View = android.view.LayoutInflater.from(home).inflate(R.layout.dia_exit_bye, null)
        home.byeDialogBuilder = AlertDialog.Builder(home)
        home.byeDialogBuilder!!.setView(view)
        val btnOk : TextView = view.findViewById<View>(R.id.btn_exit_ok) as TextView
        val adLayout : NativeAdLayout = view.findViewById<View>(R.id.ads_rl) as NativeAdLayout
        home.byeDialog = home.byeDialogBuilder!!.create()

        // The background is transparent, so only the inflated layout is drawn, not the
        // default dialog frame.
        home.byeDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Back presses and outside taps cannot close the dialog, which leaves the OK button
        // (action 1) as the way out.
        home.byeDialog!!.setCancelable(false)
        home.byeDialog!!.show()

        // The conditions are checked left to right and stop at the first false one, so adDetails
        // is known to be non-null before the later !! reads. isAdRetryAllowed receives 2, the same
        // value the native listener passes to updateAdFailCount.
        if (home.adDetails != null &&
            home.Comnst.isNetworkConnected(home.applicationContext) &&
            home.Comnst.detectVpnOrBlockedApps(home, null) &&
            home.adDetails!!.paramr.equals("1") &&
            home.Comnst.isAdRetryAllowed(home, home.adDetails!!, 2)) {
            val d: DataDetails = home.adDetails!!
            val nativeAd = NativeAd(home.applicationContext, "YOUR_NATIVE_PLACEMENT_ID")
            // Stored before loadAd so that NativeAdCardListener.onAdLoaded finds this same
            // instance. isLargeLayout true selects lyt_fb_ad.
            NativeAdStore.nativeAd = nativeAd
            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(
                NativeAdCardListener(home, d, adLayout, true)
            ).build())
        }
        // Wired whether or not an ad load started.
        btnOk.setOnClickListener(DialogClickListener(home, 1))
    }

    private fun closeByeDialog(home: HomeActivity) {
        home.byeDialog!!.dismiss()
        home.finish()
    }

    private fun openStorePage(splash: SplashActivity) {
        splash.adHelper.logEvent(splash, "task_detail_response")

        val intent: Intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + splash.applicationContext.getPackageName())
        )
        // NO_HISTORY keeps the store screen off the back stack; MULTIPLE_TASK together with
        // NEW_DOCUMENT opens it in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            splash.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No store app installed, open the store page in a browser
            splash.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + splash.applicationContext.getPackageName())
                )
            )
        }
        // Runs after either the store app or the browser fallback has started.
        splash.updateDialog!!.dismiss()
    }


    constructor(activity: HomeActivity, action: Int) {
        this.action = action
        this.activity = activity
    }

    constructor(activity: SplashActivity) {
        action = 2
        this.activity = activity
    }

}

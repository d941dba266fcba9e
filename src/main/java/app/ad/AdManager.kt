package app.ad

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import app.util.AppUtils

object AdManager {
    var interstitialAd: InterstitialAd? = null

    /**
     * For interstitials, onDone fires when loading ends, whether it succeeded or failed, and
     * onLoaded fires only after the ad is dismissed. For banners, onLoaded means the banner
     * loaded.
     */
    interface AdCallback {
        fun onLoaded()

        fun onClicked()

        fun onDone()
    }


    /**
     * Reports to updateAdFailCount with type 0: last argument 1 on error, 0 on load. The
     * placeholder is visible only after an error.
     */
    private class BannerListener(
        private val callback: AdCallback?,
        private val view: TextView,
        private val activity: Activity,
        private val details: DataDetails
    ) :
        AdListener {
        override fun onError(ad: Ad, error: AdError) {
            Log.e("a", error.getErrorMessage())
            AppUtils().updateAdFailCount(activity, details, 0, 1)
            view.visibility = View.VISIBLE
        }

        override fun onAdLoaded(ad: Ad) {
            view.visibility = View.GONE
            AppUtils().updateAdFailCount(activity, details, 0, 0)
            if (callback != null) callback.onLoaded()
        }

        override fun onAdClicked(ad: Ad) {
            if (callback != null) callback.onClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
        }
    }


    /**
     * Create and load interstitial ad
     */
    fun loadInterstitial(activity: Activity, details: DataDetails, callback: AdCallback?) {
        // Destroys and replaces any earlier instance held in interstitialAd. showInterstitial
        // always uses the latest one.
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(activity, "YOUR_INTERSTITIAL_PLACEMENT_ID")
        val adListener: InterstitialAdListener = InterstitialListener(callback, activity, details)
        interstitialAd!!.loadAd(interstitialAd!!.buildLoadAdConfig().withAdListener(adListener).build())
    }

    /**
     * Show interstitial ad already loaded in `loadInterstitial()`
     * @return `true` if interstitial ad started showing,
     * `false` if interstitial ad is not loaded
     */
    fun showInterstitial(): Boolean {
        // Returns false both when nothing was requested and when the load is still pending or has
        // failed. The caller must then continue on its own.
        return if (interstitialAd != null) {
            if (interstitialAd!!.isAdLoaded) {
                interstitialAd!!.show()
                true
            } else false
        } else false
    }

    /**
     * Method to load banner fb ad
     *
     * @param viewAdId   - parent container view id of ad view
     * @param placeholder - view shown when the ad fails to load
     */
    fun loadBanner(
        activity: Activity,
        viewAdId: Int,
        details: DataDetails,
        callback: AdCallback?,
        placeholder: TextView
    ): AdView {
        val adView = AdView(activity, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
        // viewAdId must name a LinearLayoutCompat in the current layout. The banner is appended as
        // its last child, and the AdView is returned so the caller keeps a handle to it.
        val parent = activity.findViewById<LinearLayoutCompat>(viewAdId)
        parent.addView(adView)
        val adListener = BannerListener(callback, placeholder, activity, details)
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build())
        return adView
    }

    private class InterstitialListener(
        private val callback: AdCallback?,
        private val activity: Activity,
        private val details: DataDetails
    ) :
        InterstitialAdListener {
        override fun onInterstitialDisplayed(ad: Ad) {
            // Interstitial displayed callback
        }

        /**
         * Destroys the dismissed ad, so a new loadInterstitial is needed before the next show. An
         * instance loaded meanwhile stays ready.
         */
        override fun onInterstitialDismissed(ad: Ad) {
            // Interstitial dismissed callback
            ad.destroy()
            if (callback != null) callback.onLoaded()
        }

        /**
         * Type 1 marks interstitials in updateAdFailCount, with 1 for failure and 0 for success.
         */
        override fun onError(ad: Ad, adError: AdError) {
            // Ad error callback

            AppUtils().updateAdFailCount(
                activity,
                details,
                1,
                1
            )
            ad.destroy()
            if (callback != null) callback.onDone()
        }

        override fun onAdLoaded(ad: Ad) {
            // Interstitial ad is loaded and ready to be displayed
            AppUtils().updateAdFailCount(
                activity,
                details,
                1,
                0
            )
            if (callback != null) callback.onDone()
        }

        override fun onAdClicked(ad: Ad) {
            // Ad clicked callback
            if (callback != null) callback.onClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            // Ad impression logged callback
        }
    }
}

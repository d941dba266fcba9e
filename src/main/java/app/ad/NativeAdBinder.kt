/*
 * Acts as the load listener for a Facebook native ad. When the ad loads, it inflates a large or
 * small layout into the given NativeAdLayout, fills the text fields and the ad-choices badge, and
 * registers the views for clicks. Each load or error is first reported through
 * AppUtils.updateAdFailCount, with 0 on load and 1 on error. Only the ad currently held in
 * NativeAdHolder is bound.
 */
package app.ad

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R

class NativeAdBinder(
    val activity: Activity?,
    val details: DataDetails?,
    val cardView: NativeAdLayout?,
    val isLargeLayout: Boolean,
) : NativeAdListener {

    override fun onMediaDownloaded(ad: Ad) {}
    override fun onAdLoaded(ad: Ad) {
        // This report runs before the holder check, so a load is counted even when no view gets
        // bound. It throws if activity or details is null.
        AppUtils().updateAdFailCount(activity!!, details!!, 2, 0)
        val nativeAd = NativeAdHolder.nativeAd ?: return
        // Only bind the ad that is currently held
        if (nativeAd !== ad) {
            return
        }

        // Clears any earlier view registration on this ad before its views are bound again.
        nativeAd.unregisterView()
        val adChoicesContainer: LinearLayout
        val inflater = LayoutInflater.from(activity)
        // attachToRoot is false, so the view is added by hand on the next step. cardView must be
        // non-null here.
        val adView: LinearLayout = inflater.inflate(
            if (isLargeLayout) R.layout.lyt_fb_ad else R.layout.lyt_fb_adsmall, cardView!!, false
        ) as LinearLayout
        cardView.addView(adView)
        adChoicesContainer = adView.findViewById(R.id.ad_choices_container)
        adChoicesContainer.removeAllViews()
        // The container was emptied just above, so repeated binds don't stack badges.
        val adOptionsView: AdOptionsView = AdOptionsView(activity, nativeAd, cardView)
        adChoicesContainer.addView(adOptionsView, 0)
        val adIconView: MediaView = adView.findViewById(R.id.native_ad_icon)
        val nativeAdTitle: TextView = adView.findViewById(R.id.native_ad_title)
        val nativeAdSubTitle: TextView = adView.findViewById(R.id.native_ad_social_context)
        val nativeAdMedia: MediaView = adView.findViewById(R.id.native_ad_media)
        val nativeAdDesc: TextView = adView.findViewById(R.id.native_ad_body)
        val sponsoredLabel: TextView = adView.findViewById(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction: Button = adView.findViewById(R.id.native_ad_call_to_action)
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdDesc.text = nativeAd.adBodyText
        nativeAdSubTitle.text = nativeAd.adSocialContext
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        nativeAdCallToAction.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation
        // Only the title and the button are clickable. The media and icon views are passed
        // separately below.
        val callToActionViews: MutableList<View> = ArrayList()
        callToActionViews.add(nativeAdTitle)
        callToActionViews.add(nativeAdCallToAction)
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, adIconView, callToActionViews)
    }

    override fun onError(ad: Ad, adError: AdError) {
        // Same report as on load, with 1 instead of 0. It throws if activity or details is null.
        AppUtils().updateAdFailCount(activity!!, details!!, 2, 1)

        Log.e("error: ", "onError: ${adError.errorMessage}")
    }

    override fun onAdClicked(ad: Ad) {
        // Ad clicked callback
    }

    override fun onLoggingImpression(ad: Ad) {
        // Ad impression logged callback
    }
}

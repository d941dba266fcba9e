/*
 * Handles a native ad load by toggling a fallback TextView and drawing the ad into a
 * NativeAdLayout. The caller must put the NativeAd in NativeAdHolder.nativeAd before loading,
 * since onAdLoaded renders only when the callback's ad is that same instance. On success the
 * placeholder is hidden and inflateAd builds the ad view; on error the outcome is counted and the
 * placeholder is made visible. Both paths report through AppUtils.updateAdFailCount with third
 * argument 2, and last argument 0 for a load or 1 for an error.
 */
package app.ad

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R
import app.util.AppUtils

/**
 * Renders a native ad into adContainer; placeholderView shows only on failure. isLargeLayout true
 * selects lyt_fb_ad, false selects lyt_fb_adsmall.
 */
class NativeAdPlaceholderListener(
    private val activity: Activity,
    private val details: DataDetails,
    private val placeholderView: TextView,
    private val adContainer: NativeAdLayout,
    private val isLargeLayout: Boolean
) :
    NativeAdListener {

    override fun onMediaDownloaded(ad: Ad) {
        // Native ad finished downloading all assets
    }

    override fun onError(ad: Ad, adError: AdError) {
        // Native ad failed to load
        AppUtils().updateAdFailCount(activity, details, 2, 1)
        Log.e("error: ", "onError: " + adError.getErrorMessage())
        // Nothing hides the container here, so after a failure it stays empty while the fallback
        // text shows.
        placeholderView.setVisibility(View.VISIBLE)
    }

    override fun onAdLoaded(ad: Ad) {
        // Native ad is loaded and ready to be displayed
        AppUtils().updateAdFailCount(activity, details, 2, 0)

        // A null holder or a different instance means this callback is for an ad that is no longer
        // current; the placeholder then keeps whatever visibility it had.
        if (NativeAdHolder.nativeAd == null) {
            return
        } else if (NativeAdHolder.nativeAd !== ad) {
            return
        }

        // Hidden before inflating, so the fallback text is gone by the time the ad appears.
        placeholderView.visibility = View.GONE
        // Passes the activity itself, so inflation uses the activity's context.
        inflateAd(activity, NativeAdHolder.nativeAd!!, adContainer, isLargeLayout)
    }

    override fun onAdClicked(ad: Ad) {
        // Native ad clicked
    }

    override fun onLoggingImpression(ad: Ad) {
        // Native ad impression
    }

    private fun inflateAd(
        activity: Activity,
        nativeAd: NativeAd,
        nativeAdLayout: NativeAdLayout,
        isLargeLayout: Boolean
    ) {
        // Clears any previous registration of this ad's views before the new layout is registered.
        nativeAd.unregisterView()

        // Inflate the ad layout and fill the ad choices container
        val linearLayout: LinearLayout
        // attachToRoot is false, so the inflated LinearLayout itself is returned rather than the
        // container; it is added to the container explicitly on the next step.
        linearLayout = LayoutInflater.from(activity)
            .inflate(if (isLargeLayout) R.layout.lyt_fb_ad else R.layout.lyt_fb_adsmall, nativeAdLayout, false) as LinearLayout

        nativeAdLayout.addView(linearLayout)
        val adOptionsLayout = linearLayout.findViewById<LinearLayout>(R.id.ad_choices_container)
        // Emptied first so the ad choices slot holds a single AdOptionsView at index 0.
        adOptionsLayout.removeAllViews()
        val adOptionsView = AdOptionsView(activity, nativeAd, nativeAdLayout)
        adOptionsLayout.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon = linearLayout.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdTitle = linearLayout.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia = linearLayout.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdSocialContext = linearLayout.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = linearLayout.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = linearLayout.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction = linearLayout.findViewById<Button>(R.id.native_ad_call_to_action)

        // Setting the Text
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext())
        nativeAdCallToAction.setVisibility(if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE)
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction())
        nativeAdTitle.setText(nativeAd.getAdvertiserName())
        nativeAdBody.setText(nativeAd.getAdBodyText())
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation())

        // You can use the following to specify the clickable areas.
        val clickableViews: MutableList<View> = ArrayList()
        // Title and call-to-action are the clickable areas; media and icon are registered through
        // their own parameters.
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        nativeAd.registerViewForInteraction(
            linearLayout,
            nativeAdMedia,
            nativeAdIcon,
            clickableViews
        )
    }
}

/*
 * Renders a loaded native ad into a given NativeAdLayout and records each load outcome through
 * AppUtils.updateAdFailCount. The loader must store its NativeAd in NativeAdStore.nativeAd before
 * calling loadAd, because onAdLoaded draws only when the callback's ad is that exact stored
 * instance. inflateAd then unregisters the ad, inflates the large or small layout into the
 * container, fills the ad choices slot and the text views, and registers the layout for clicks. On
 * error no fallback view is shown; the failure is only counted and logged.
 */
package app.ad

import android.app.Activity
import android.content.Context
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

class NativeAdCardListener(
    private val activity: Activity,
    private val details: DataDetails,
    private val cardContainer: NativeAdLayout,
    private val isLargeLayout: Boolean
) :
    NativeAdListener {

    override fun onMediaDownloaded(ad: Ad) {
        // Native ad finished downloading all assets
    }

    /**
     * Records the failure with third argument 2, the value both native listeners use (the banner
     * listener passes 0, the interstitial listener 1), and last argument 1; the container is left
     * empty.
     */
    override fun onError(ad: Ad, adError: AdError) {
        // Native ad failed to load
        AppUtils().updateAdFailCount(activity, details, 2, 1)
        Log.e("error: ", "onError: " + adError.getErrorMessage())
    }

    override fun onAdLoaded(ad: Ad) {
        // Native ad is loaded and ready to be displayed
        AppUtils().updateAdFailCount(activity, details, 2, 0)

        // Draws only when the callback belongs to the ad currently stored. If a newer NativeAd has
        // replaced it, as each showByeDialog call does, the stale callback returns without
        // touching the container.
        if (NativeAdStore.nativeAd == null) {
            return
        } else if (NativeAdStore.nativeAd !== ad) {
            return
        }

        // Inflation here uses the application context rather than the activity.
        inflateAd(activity.applicationContext, NativeAdStore.nativeAd!!, cardContainer, isLargeLayout)
    }

    override fun onAdClicked(ad: Ad) {
        // Native ad clicked
    }

    override fun onLoggingImpression(ad: Ad) {
        // Native ad impression
    }

    private fun inflateAd(
        activity: Context,
        nativeAd: NativeAd,
        nativeAdLayout: NativeAdLayout,
        isLargeLayout: Boolean
    ) {
        // Detaches any earlier view registration of this ad before the new layout is registered
        // below.
        nativeAd.unregisterView()

        // Inflate the ad layout and fill the ad choices container
        val linearLayout: LinearLayout
        linearLayout = LayoutInflater.from(activity)
            .inflate(if (isLargeLayout) R.layout.lyt_fb_ad else R.layout.lyt_fb_adsmall, nativeAdLayout, false) as LinearLayout

        nativeAdLayout.addView(linearLayout)
        val adOptionsLayout = linearLayout.findViewById<LinearLayout>(R.id.ad_choices_container)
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
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.setVisibility(if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE)
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction())
        nativeAdTitle.setText(nativeAd.getAdvertiserName())
        nativeAdBody.setText(nativeAd.getAdBodyText())
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation())

        // You can use the following to specify the clickable areas.
        val clickableViews: MutableList<View> = ArrayList()
        // Only the title and the call-to-action button are clickable; the media and icon views are
        // passed through their own parameters.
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

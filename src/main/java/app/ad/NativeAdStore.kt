/*
 * A second process-wide slot for one native ad, separate from NativeAdHolder.
 */
package app.ad

import com.facebook.ads.NativeAd

/** The native ad of the goodbye dialog; NativeAdCardListener renders only the ad held here. */
object NativeAdStore {
    @JvmField
    var nativeAd: NativeAd? = null
}

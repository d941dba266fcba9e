/*
 * A process-wide slot for one native ad, null until something stores one.
 */
package app.ad

import com.facebook.ads.NativeAd

/** The native ad of the exit dialog; NativeAdBinder renders only the ad held here. */
object NativeAdHolder {
    @JvmField
    var nativeAd: NativeAd? = null
}

/*
 * Callback for the ad SDK's start-up: it takes no action on the result beyond one debug log line,
 * tagged with the SDK class's simple name.
 */
package app.ad

import android.util.Log
import com.facebook.ads.AudienceNetworkAds

/** Logs the outcome of the Audience Network initialization started in AppInitialize. */
class AdsInitListener : AudienceNetworkAds.InitListener {
    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        Log.d(AudienceNetworkAds::class.java.simpleName, "success: " + result.isSuccess + ", " + result.message)
    }
}

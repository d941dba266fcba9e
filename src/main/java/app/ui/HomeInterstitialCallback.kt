/*
 * Replays a navigation that HomeActivity deferred behind its interstitial; only onLoaded acts, and
 * the other two events are ignored.
 */
package app.ui

import app.ad.AdManager
import com.sydalio.gymdiet.Activity.HomeActivity

/**
 * Interstitial callback of HomeActivity. onLoaded comes when the ad is dismissed: the Read intent
 * parked in pendingIntent is started then and cleared.
 */
class HomeInterstitialCallback(private val home: HomeActivity) : AdManager.AdCallback {
    override fun onLoaded() {
        home.pendingIntent?.let { home.startActivity(it) }
        // Cleared after starting, so a later onLoaded cannot open the Read screen a second time.
        home.pendingIntent = null
    }

    override fun onClicked() {}

    override fun onDone() {}
}

// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * The load config of every ad kind, and its own builder: buildLoadAdConfig().withAdListener(l).build().
 */
public final class LoadAdConfig<L extends AdListener> {
    private final Ad ad;
    L listener;

    LoadAdConfig(Ad ad) {
        this.ad = ad;
    }

    public LoadAdConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    public LoadAdConfig<L> build() {
        return this;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Ends the load on the main looper: onError when AudienceNetworkAds.failLoads, else onLoaded (if any) then onAdLoaded. */
    void deliver(Runnable onLoaded) {
        // Never fetches an ad: the outcome rests only on failLoads, where the SDK's comes from a
        // network request.
        post(() -> {
            if (AudienceNetworkAds.failLoads) {
                listener.onError(ad, new AdError("No fill"));
                return;
            }
            if (onLoaded != null) onLoaded.run();
            listener.onAdLoaded(ad);
        });
    }
}

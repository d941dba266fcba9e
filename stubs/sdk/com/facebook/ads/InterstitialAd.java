// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;

/** Showing reports displayed, then dismissed, on the main looper; an ad shows once. */
public final class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>(this);
    }

    public void loadAd(LoadAdConfig<InterstitialAdListener> config) {
        listener = config.listener;
        loaded = false;
        config.deliver(() -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        InterstitialAdListener l = listener;
        // Nothing is drawn, and dismissed follows displayed at once, where the SDK waits for the
        // user to close its full-screen ad.
        LoadAdConfig.post(() -> {
            l.onInterstitialDisplayed(this);
            l.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        loaded = false;
    }
}

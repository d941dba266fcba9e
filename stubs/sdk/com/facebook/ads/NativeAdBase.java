// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.view.View;

/** Loading shared by NativeAd and NativeBannerAd; clicks on their views report onAdClicked. */
public abstract class NativeAdBase implements Ad {
    private NativeAdListener listener;

    final View.OnClickListener clicks = v -> {
        if (listener != null) listener.onAdClicked(this);
    };

    NativeAdBase() {
    }

    public LoadAdConfig<NativeAdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>(this);
    }

    public void loadAd(LoadAdConfig<NativeAdListener> config) {
        listener = config.listener;
        // Never reports onMediaDownloaded, which the SDK calls once the media is fetched.
        config.deliver(null);
    }

    @Override
    public void destroy() {
    }
}

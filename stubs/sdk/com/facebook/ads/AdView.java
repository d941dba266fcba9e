// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/** An empty banner; a click on it reports onAdClicked. */
public final class AdView extends LinearLayout implements Ad {
    /**
     * Placement and size are ignored; the SDK sizes the banner by its AdSize.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public LoadAdConfig<AdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>(this);
    }

    public void loadAd(LoadAdConfig<AdListener> config) {
        setOnClickListener(v -> config.listener.onAdClicked(this));
        config.deliver(null);
    }

    @Override
    public void destroy() {
    }
}

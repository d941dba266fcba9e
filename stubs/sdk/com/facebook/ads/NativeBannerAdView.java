// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** Renders a native banner as an empty view; a click on it reports onAdClicked. */
public final class NativeBannerAdView {
    public enum Type {
        HEIGHT_100
    }

    private NativeBannerAdView() {
    }

    public static View render(Context context, NativeBannerAd ad, Type type) {
        View view = new View(context);
        view.setOnClickListener(ad.clicks);
        return view;
    }
}

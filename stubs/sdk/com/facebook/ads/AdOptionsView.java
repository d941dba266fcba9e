// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** The ad-choices mark of a native ad, shown as an empty view. */
public final class AdOptionsView extends View {
    /**
     * Both ad arguments are ignored here, unlike the SDK.
     */
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}

// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;

public final class NativeBannerAd extends NativeAdBase {
    /**
     * The placement id is ignored, unlike the SDK.
     */
    public NativeBannerAd(Context context, String placementId) {
    }
}

// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

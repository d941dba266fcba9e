/*
 * Starts the Audience Network ads SDK when the application process is created, attaching an
 * AdsInitListener, unless the SDK reports it is already initialized.
 */
package com.sydalio.gymdiet;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

import app.ad.AdsInitListener;

public final class AppInitialize extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception from the check or the initialization is caught and ignored, so application
        // start continues.
        try {
            if (!AudienceNetworkAds.isInitialized(this)) {
                AudienceNetworkAds
                        .buildInitSettings(this)
                        .withInitListener(new AdsInitListener())
                        .initialize();
            }
        } catch (Exception ignored) {
        }
    }
}

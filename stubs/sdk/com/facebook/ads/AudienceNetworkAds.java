// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry serves; written from
// the app's calls only: loads end on the main looper with an empty ad, views are plain Android views.
package com.facebook.ads;

import android.content.Context;

/** Initialization succeeds at once; it only records that it ran. */
public final class AudienceNetworkAds {
    /** Tests set this; the stand-in then reports onError(ad, AdError) instead of onAdLoaded. */
    public static volatile boolean failLoads;

    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private InitResult() {
        }

        /**
         * Always true, with the fixed message below, while the SDK's result can report a failed
         * start with its own message.
         */
        public boolean isSuccess() {
            return true;
        }

        public String getMessage() {
            return "Initialized";
        }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            initialized = true;
            if (listener != null) listener.onInitialized(new InitResult());
        }
    }
}

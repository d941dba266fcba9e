/*
 * Native banner ad listener for the reading screen that ignores clicks and adds one extra gate on
 * errors. A load renders the ad into framefbnativeBanner, hides tv_native, resets the slot 3
 * failure count and calls showAd if no ad has been shown. An error shows tv_native, sets
 * nativeAdError and nativeAdFailed, and runs checkAdFailures. Both paths end in onNativeAdResult.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAdView;
import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;
import com.sydalio.gymdiet.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReadNativeAdRetryListener implements NativeAdListener {

    private final ReadActivity activity;

    public ReadNativeAdRetryListener(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        View adView = NativeBannerAdView.render(activity, activity.nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);
        ((FrameLayout) activity.findViewById(R.id.framefbnativeBanner)).addView(adView);
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.GONE);
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        // Slot 3 with a last argument of 0 resets the count; onError passes 1 to record a failure.
        appUtils.updateAdFailCount(owner, paramV, 3, 0);
        if (!activity.adShown) {
            activity.showAd();
        }
        activity.onNativeAdResult();
    }

    /**
     * Clicks are not recorded by this listener.
     */
    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.VISIBLE);
        activity.nativeAdError = true;
        ReadActivity readActivity = activity;
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        readActivity.nativeAdFailed = appUtils.updateAdFailCount(owner, paramV, 3, 1) > 0;
        ReadActivity.checkAdFailures(activity);
        if (!activity.adShown && activity.adReady) {
            DataDetails paramV2 = activity.adDetails;
            Intrinsics.checkNotNull(paramV2);
            // showAd also needs retryAllowed here; for example, with adShown false, adReady true
            // and paramb "1" but retryAllowed false, the ad stays unshown.
            if (StringsKt.equals(paramV2.getParamb(), "1", false) && activity.retryAllowed) {
                activity.showAd();
            }
        }
        activity.onNativeAdResult();
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }
}

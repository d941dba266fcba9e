/*
 * Native banner ad listener for the reading screen. A load resets the failure count for slot 3,
 * renders the ad in the HEIGHT_100 layout into framefbnativeBanner and hides tv_native. An error
 * records a failure and shows tv_native. Both outcomes end in onNativeAdResult, so the activity is
 * told of every result.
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

public final class ReadNativeAdListener implements NativeAdListener {

    private final ReadActivity activity;

    public ReadNativeAdListener(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        // Here the count is reset before rendering; checkNotNull throws if adDetails is unset.
        appUtils.updateAdFailCount(owner, paramV, 3, 0);
        // render builds the view from activity.nativeBannerAd, and addView appends it after any
        // children the frame already holds.
        View adView = NativeBannerAdView.render(activity, activity.nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);
        ((FrameLayout) activity.findViewById(R.id.framefbnativeBanner)).addView(adView);
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.GONE);
        activity.onNativeAdResult();
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    /**
     * The placeholder text is shown again, and whether recording the failure counted one becomes
     * nativeAdFailed.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        ReadActivity readActivity = activity;
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        boolean updateAdFailCount = appUtils.updateAdFailCount(owner, paramV, 3, 1) > 0;
        readActivity.nativeAdFailed = updateAdFailCount;
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.VISIBLE);
        activity.onNativeAdResult();
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }
}

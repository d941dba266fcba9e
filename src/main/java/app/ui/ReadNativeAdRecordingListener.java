/*
 * Native banner ad listener for the reading screen that also records clicks and can trigger
 * showAd. A load renders the ad into framefbnativeBanner, hides tv_native, resets the slot 3
 * failure count and calls showAd if none has been shown. An error shows tv_native, sets
 * nativeAdError and nativeAdFailed, and calls checkAdFailures. It calls showAd only under extra
 * conditions. Both paths finish with onNativeAdResult. A click stores the click time when the
 * entry at adPosition has equal parami and paramd, and clears app_count and reports the limit
 * unless paramk is "0".
 */
package app.ui;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.Date;

public final class ReadNativeAdRecordingListener implements NativeAdListener {

    private final ReadActivity activity;

    public ReadNativeAdRecordingListener(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The ad view is added and tv_native hidden before the count reset and showAd, so the ad
        // is on screen before either runs.
        View adView = NativeBannerAdView.render(activity, activity.nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);
        ((FrameLayout) activity.findViewById(R.id.framefbnativeBanner)).addView(adView);
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.GONE);
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        appUtils.updateAdFailCount(owner, paramV, 3, 0);
        if (!activity.adShown) {
            activity.showAd();
        }
        // Runs after showAd here and last in onError too, so the activity hears about both
        // outcomes.
        activity.onNativeAdResult();
    }

    @Override
    public void onAdClicked(Ad ad) {
        ArrayList<DataDetails> arrayList = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList);
        String paramI = arrayList.get(activity.adPosition).getParami();
        ArrayList<DataDetails> arrayList2 = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList2);
        // Exact, case-sensitive comparison; unequal values make the click a no-op.
        if (StringsKt.equals(paramI, arrayList2.get(activity.adPosition).getParamd(), false)) {
            AppUtils appUtils = activity.getAppUtils();
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            appUtils.writeEncrypted(applicationContext, activity.clickTimeKey, new Date().getTime());
            ArrayList<DataDetails> arrayList3 = activity.getAppData().getDataa();
            Intrinsics.checkNotNull(arrayList3);
            // For example, paramk "0" only stores the time, while "1" also removes app_count and
            // calls onClickLimitReached.
            if (!StringsKt.equals(arrayList3.get(activity.adPosition).getParamk(), "0", false)) {
                activity.getAppUtils().removeEncrypted(activity, "app_count");
                activity.onClickLimitReached(activity);
            }
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        ((TextView) activity.findViewById(R.id.tv_native)).setVisibility(View.VISIBLE);
        // nativeAdError is set on every error, while nativeAdFailed takes the result of the slot 3
        // count update.
        activity.nativeAdError = true;
        ReadActivity readActivity = activity;
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        readActivity.nativeAdFailed = appUtils.updateAdFailCount(owner, paramV, 3, 1) > 0;
        ReadActivity.checkAdFailures(activity);
        // showAd needs all three: adShown false, adReady true and adDetails.paramb exactly "1".
        if (!activity.adShown && activity.adReady) {
            DataDetails paramV2 = activity.adDetails;
            Intrinsics.checkNotNull(paramV2);
            if (StringsKt.equals(paramV2.getParamb(), "1", false)) {
                activity.showAd();
            }
        }
        activity.onNativeAdResult();
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
    }
}

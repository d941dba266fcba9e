/*
 * Banner ad listener for the reading screen that tracks load failures for slot 0, records clicks
 * and can trigger showAd. A successful load hides tv_banner, resets the count and shows the ad if
 * none has been shown yet. An error shows tv_banner, sets bannerAdError and bannerAdFailed, and
 * calls ReadActivity.checkAdFailures. It may then still call showAd. A click stores the click time
 * when the current entry's parami equals its paramd. Unless that entry's paramk is "0", the click
 * also clears app_count and reports the click limit.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;
import com.sydalio.gymdiet.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Date;

public final class ReadBannerAdRecordingListener implements AdListener {

    private final ReadActivity activity;

    public ReadBannerAdRecordingListener(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        ((TextView) activity.findViewById(R.id.tv_banner)).setVisibility(View.GONE);
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        appUtils.updateAdFailCount(owner, paramV, 0, 0);
        // showAd is skipped once adShown is true, whoever set it.
        if (!activity.adShown) {
            activity.showAd();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        ArrayList<DataDetails> arrayList = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList);
        String paramI = arrayList.get(activity.adPosition).getParami();
        ArrayList<DataDetails> arrayList2 = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList2);
        // Case-sensitive match between parami and paramd of the entry at adPosition; if they
        // differ, the click leaves no trace.
        if (StringsKt.equals(paramI, arrayList2.get(activity.adPosition).getParamd(), false)) {
            AppUtils appUtils = activity.getAppUtils();
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            appUtils.writeEncrypted(applicationContext, activity.clickTimeKey, new Date().getTime());
            ArrayList<DataDetails> arrayList3 = activity.getAppData().getDataa();
            Intrinsics.checkNotNull(arrayList3);
            // paramk "0" keeps app_count; any other value removes it and calls onClickLimitReached
            // after the timestamp is already stored.
            if (!StringsKt.equals(arrayList3.get(activity.adPosition).getParamk(), "0", false)) {
                activity.getAppUtils().removeEncrypted(activity, "app_count");
                activity.onClickLimitReached(activity);
            }
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        Intrinsics.checkNotNullParameter(adError, "adError");
        ((TextView) activity.findViewById(R.id.tv_banner)).setVisibility(View.VISIBLE);
        activity.bannerAdError = true;
        ReadActivity readActivity = activity;
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        // Both flags are updated before checkAdFailures is called, so they already include this
        // failure when it runs.
        readActivity.bannerAdFailed = appUtils.updateAdFailCount(owner, paramV, 0, 1) > 0;
        ReadActivity.checkAdFailures(activity);
        // showAd still runs on a banner error when no ad has been shown, adReady is set and
        // adDetails.paramb is exactly "1"; for example paramb "0" skips it.
        if (!activity.adShown && activity.adReady) {
            DataDetails paramV2 = activity.adDetails;
            Intrinsics.checkNotNull(paramV2);
            if (StringsKt.equals(paramV2.getParamb(), "1", false)) {
                activity.showAd();
            }
        }
    }
}

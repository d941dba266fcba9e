/*
 * Banner ad listener for the reading screen that keeps the failure count and the placeholder text
 * in step with each load result. A load resets the count for slot 0 and hides tv_banner; an error
 * records a failure and shows it. Clicks and impressions only have their arguments null-checked.
 */
package app.ui;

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

public final class ReadBannerAdListener implements AdListener {

    private final ReadActivity activity;

    public ReadBannerAdListener(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        // adDetails must be set before the ad reports back, or checkNotNull throws.
        Intrinsics.checkNotNull(paramV);
        // Slot 0 with a last argument of 0 marks success; onError passes 1 for the same slot.
        appUtils.updateAdFailCount(owner, paramV, 0, 0);
        ((TextView) activity.findViewById(R.id.tv_banner)).setVisibility(View.GONE);
    }

    @Override
    public void onAdClicked(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        Intrinsics.checkNotNullParameter(adError, "adError");
        ReadActivity readActivity = activity;
        AppUtils appUtils = activity.getAppUtils();
        ReadActivity owner = activity;
        DataDetails paramV = activity.adDetails;
        Intrinsics.checkNotNull(paramV);
        // Whether the failure update counted a failure becomes bannerAdFailed, and tv_banner is
        // shown as the placeholder.
        boolean updateAdFailCount = appUtils.updateAdFailCount(owner, paramV, 0, 1) > 0;
        readActivity.bannerAdFailed = updateAdFailCount;
        ((TextView) activity.findViewById(R.id.tv_banner)).setVisibility(View.VISIBLE);
    }
}

/*
 * Banner listener that ReadActivity uses when a counted visit also counts an interstitial
 * impression. A load hides the tv_banner placeholder, and an error shows it. Either way the
 * outcome is reported through AppUtils.updateAdFailCount, and the read flow may then resume
 * through continueAfterBanner, which completes the visit only while canContinue holds. On error it
 * also sets bannerFailed and fallbackBanner, then goes through ReadActivity.onBannerError, which
 * can clear canContinue before the resume check runs.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;
import com.sydalio.gymdiet.R;

import app.util.AppUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Banner callbacks for ReadActivity. Both outcomes call updateAdFailCount, with a last argument
 * of 0 after a load and 1 after an error.
 */
public final class ReadBannerAdContinueListener implements AdListener {
    /**
     * The screen this listener updates, set once in the constructor.
     */
    public final ReadActivity activity;

    @Override
    public void onAdClicked(Ad ad) {
        // Clicks and impressions only check their parameter and have no other effect here.
        Intrinsics.checkNotNullParameter(ad, "ad");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        ((TextView) this.activity.findViewById(R.id.tv_banner)).setVisibility(View.GONE);
        AppUtils appUtils = this.activity.getAppUtils();
        ReadActivity readActivity = this.activity;
        DataDetails dataDetails = readActivity.dataDetails;
        // dataDetails must already be set on the activity before any ad callback arrives.
        Intrinsics.checkNotNull(dataDetails);
        appUtils.updateAdFailCount(readActivity, dataDetails, 0, 0);
        ReadActivity readActivity2 = this.activity;
        // The read flow is not resumed once the activity has stopped.
        if (!readActivity2.isStopped) {
            readActivity2.continueAfterBanner();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        Intrinsics.checkNotNullParameter(adError, "adError");
        ((TextView) this.activity.findViewById(R.id.tv_banner)).setVisibility(View.VISIBLE);
        ReadActivity readActivity = this.activity;
        // Marks the banner slot as failed; nothing in this listener resets it.
        readActivity.bannerFailed = true;
        AppUtils appUtils = readActivity.getAppUtils();
        DataDetails dataDetails = this.activity.dataDetails;
        Intrinsics.checkNotNull(dataDetails);
        // fallbackBanner is true only when updateAdFailCount returns a positive count; a return of
        // 0 leaves it false.
        readActivity.fallbackBanner = appUtils.updateAdFailCount(this.activity, dataDetails, 0, 1) > 0;
        // Sets bannerAdError and runs checkAdFailures; if nativeAdError is already set,
        // canContinue turns false here, so the check below stops the flow.
        ReadActivity.onBannerError(this.activity);
        ReadActivity readActivity2 = this.activity;
        // After an error the flow resumes only if all four hold: not stopped, canContinue, paramb
        // matches "1", and isReady.
        if (!readActivity2.isStopped && readActivity2.canContinue) {
            DataDetails dataDetails2 = readActivity2.dataDetails;
            Intrinsics.checkNotNull(dataDetails2);
            // A case-sensitive match, since ignoreCase is false; a null paramb does not match.
            if (StringsKt.equals(dataDetails2.getParamb(), "1", false)) {
                ReadActivity readActivity3 = this.activity;
                // isReady is set only by onNativeAdResult, so after a banner error the flow
                // resumes here only if the native slot has already answered.
                if (readActivity3.isReady) {
                    readActivity3.continueAfterBanner();
                }
            }
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
    }

    public ReadBannerAdContinueListener(ReadActivity readActivity) {
        this.activity = readActivity;
    }
}

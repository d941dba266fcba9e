/*
 * Ad callback for the reading screen that acts only on clicks. When the current entry's parami
 * equals its paramd, it stores the click time. Unless paramk is "0", it also clears the stored
 * app_count and reports the click limit to the activity. Load and done events are ignored.
 */
package app.ui;

import android.content.Context;

import app.ad.AdManager;
import app.util.AppUtils;
import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Date;

public final class ReadAdCallback implements AdManager.AdCallback {

    private final ReadActivity activity;

    public ReadAdCallback(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onClicked() {
        ArrayList<DataDetails> arrayList = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList);
        String paramI = arrayList.get(activity.adPosition).getParami();
        ArrayList<DataDetails> arrayList2 = activity.getAppData().getDataa();
        Intrinsics.checkNotNull(arrayList2);
        // The comparison is case-sensitive, and two null values count as equal under Kotlin's
        // equals.
        if (StringsKt.equals(paramI, arrayList2.get(activity.adPosition).getParamd(), false)) {
            AppUtils appUtils = activity.getAppUtils();
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            // Stores milliseconds since the epoch under the activity's clickTimeKey through the
            // encrypted store.
            appUtils.writeEncrypted(applicationContext, activity.clickTimeKey, new Date().getTime());
            ArrayList<DataDetails> arrayList3 = activity.getAppData().getDataa();
            Intrinsics.checkNotNull(arrayList3);
            // For example, paramk "0" keeps app_count and only records the time; "1" or any other
            // value removes it and calls onClickLimitReached.
            if (!StringsKt.equals(arrayList3.get(activity.adPosition).getParamk(), "0", false)) {
                activity.getAppUtils().removeEncrypted(activity, "app_count");
                activity.onClickLimitReached(activity);
            }
        }
    }

    @Override
    public void onDone() {
    }
}

/*
 * Returns the data list from a read activity's current response, throwing instead of returning
 * null when that list is missing.
 */
package app.ui;

import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ReadDataUtil {
    public static ArrayList getDataList(ReadActivity readActivity) {
        ArrayList<DataDetails> dataa = readActivity.getResponse().getDataa();
        Intrinsics.checkNotNull(dataa);
        return dataa;
    }
}

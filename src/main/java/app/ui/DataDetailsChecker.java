package app.ui;

import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DataDetailsChecker {
    /**
     * Compares getParamj() with str. Case is ignored only when b is true and bit 2 of i is clear;
     * for example i = 2 always compares case-sensitively.
     */
    public static boolean matchesDetail(DataDetails details, String str, boolean b, int i) {
        Intrinsics.checkNotNull(details);
        // Bit 2 of the mask means the case-sensitive default is used instead of b
        boolean equals = StringsKt.equals(details.getParamj(), str, (i & 2) == 0 && b);
        return equals;
    }
}

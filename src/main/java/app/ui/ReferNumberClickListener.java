/*
 * Validates the refer-number field on the intro screen. When the field holds text, it stores that
 * text as the activity's referCode, then starts verification or submits the referral.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.sydalio.gymdiet.Activity.IntroActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ReferNumberClickListener implements View.OnClickListener {
    private final EditText editText;
    private final IntroActivity activity;

    public ReferNumberClickListener(EditText editText, IntroActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        EditText editText2 = this.editText;
        IntroActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(editText2, "$et_ref_num");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Whitespace-only input counts as non-empty, since only the length is checked; empty input
        // just sets the field error and stops.
        if (!TextUtils.isEmpty(editText2.getText().toString())) {
            String obj = editText2.getText().toString();
            Intrinsics.checkNotNullParameter(obj, "<set-?>");
            this$0.referCode = obj;
            if (StringsKt.equals(this$0.getLoadapp().getParamu(), "1", false)) {
                this$0.verifying = true;
                this$0.showVerifyDialog();
                this$0.requestVerification();
            } else {
                // The typed code stays in referCode; the argument passed here is an empty string.
                this$0.submitReferral("");
            }
        } else {
            editText2.setError("Please enter refer number");
        }
    }
}

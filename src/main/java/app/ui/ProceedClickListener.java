/*
 * Click handler for the intro screen that hides the close button and submits the stored string as
 * a referral through IntroActivity.
 */
package app.ui;

import android.view.View;

import com.sydalio.gymdiet.Activity.IntroActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ProceedClickListener implements View.OnClickListener {
    private final IntroActivity activity;
    private final String url;

    public ProceedClickListener(IntroActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        IntroActivity this$0 = this.activity;
        String str = this.url;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Hiding comes first, so the button is already gone when submitReferral runs.
        this$0.getBtnClose().setVisibility(View.GONE);
        this$0.submitReferral(str);
    }
}

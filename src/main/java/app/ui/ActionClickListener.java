/*
 * Handles clicks for the intro and home screens, choosing its action from a type code fixed at
 * construction. The IntroActivity constructor stores the given type, so types 0 to 4 reach the
 * intro branches. The HomeActivity constructor stores 5, which falls to the default branch. The
 * intro branches work through state held on the activity: referCode, verifying, the close button
 * and verifyDialog. The home branch only closes exitDialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.sydalio.gymdiet.Activity.HomeActivity;
import com.sydalio.gymdiet.Activity.IntroActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ActionClickListener implements View.OnClickListener {
    private final int type;
    private final Object target;

    /**
     * Every switch arm stores the same activity, so only the type decides behaviour in onClick. A
     * type outside 0 to 4 reaches the default branch there, which expects a HomeActivity target.
     */
    public ActionClickListener(IntroActivity this$0, int type) {
        this.type = type;
        switch (type) {
            case 1:
                this.target = this$0;
                break;
            case 2:
                this.target = this$0;
                break;
            case 3:
                this.target = this$0;
                break;
            default:
                this.target = this$0;
                break;
        }
    }

    public ActionClickListener(HomeActivity this$0) {
        this.type = 5;
        this.target = this$0;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                IntroActivity this$0 = (IntroActivity) this.target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Clears any earlier code. When paramu equals "1" (case-sensitive), the verifying
                // flag is raised before the dialog and the request start; otherwise the referral
                // is submitted at once with an empty string.
                this$0.referCode = "";
                if (StringsKt.equals(this$0.getLoadapp().getParamu(), "1", false)) {
                    this$0.verifying = true;
                    this$0.showVerifyDialog();
                    this$0.requestVerification();
                } else {
                    this$0.submitReferral("");
                }
                break;
            }
            case 1: {
                IntroActivity this$02 = (IntroActivity) this.target;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                this$02.getBtnClose().setVisibility(View.GONE);
                // Dismisses the dialog only when it exists and is showing, so clicking with no
                // dialog up just hides the close button.
                if (this$02.verifyDialog != null && this$02.verifyDialog.isShowing()) {
                    android.app.AlertDialog dialog = this$02.verifyDialog;
                    Intrinsics.checkNotNull(dialog);
                    dialog.dismiss();
                    break;
                }
                break;
            }
            // Cases 2, 3 and 4 behave the same: each hides the close button and sends the
            // verification request again.
            case 2: {
                IntroActivity this$03 = (IntroActivity) this.target;
                Intrinsics.checkNotNullParameter(this$03, "this$0");
                this$03.getBtnClose().setVisibility(View.GONE);
                this$03.requestVerification();
                break;
            }
            case 3: {
                IntroActivity this$04 = (IntroActivity) this.target;
                Intrinsics.checkNotNullParameter(this$04, "this$0");
                this$04.getBtnClose().setVisibility(View.GONE);
                this$04.requestVerification();
                break;
            }
            case 4: {
                IntroActivity this$05 = (IntroActivity) this.target;
                Intrinsics.checkNotNullParameter(this$05, "this$0");
                this$05.getBtnClose().setVisibility(View.GONE);
                this$05.requestVerification();
                break;
            }
            default: {
                HomeActivity this$06 = (HomeActivity) this.target;
                Intrinsics.checkNotNullParameter(this$06, "this$0");
                // checkNotNull throws if exitDialog was never created.
                androidx.appcompat.app.AlertDialog dialog = this$06.exitDialog;
                Intrinsics.checkNotNull(dialog);
                dialog.dismiss();
                break;
            }
        }
    }
}

/*
 * Serves two click sources with one class, chosen by which constructor ran. Type 0 keeps an
 * IntroActivity and a URL string, hides the close button and submits the string as a referral.
 * Type 1 keeps a ChatAdapter and a mutable position holder, and opens the paramb link of the entry
 * at that position with an ACTION_VIEW intent.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import chat.ChatAdapter;
import com.sydalio.gymdiet.Activity.IntroActivity;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class ReadSkipOrOpenLinkListener implements View.OnClickListener {
    private final Object target;
    private final Object data;
    private final int type;

    public ReadSkipOrOpenLinkListener(IntroActivity this$0, String url) {
        this.type = 0;
        this.target = this$0;
        this.data = url;
    }

    public ReadSkipOrOpenLinkListener(ChatAdapter this$0, Ref.IntRef ref$IntRef) {
        this.type = 1;
        this.target = this$0;
        this.data = ref$IntRef;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                IntroActivity this$0 = (IntroActivity) this.target;
                // The stored string is passed to submitReferral unchanged, after the close button
                // is hidden.
                String str = (String) this.data;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                this$0.getBtnClose().setVisibility(View.GONE);
                this$0.submitReferral(str);
                break;
            }
            default: {
                ChatAdapter this$02 = (ChatAdapter) this.target;
                // The holder's element is read on each click, so a later change to it moves the
                // link that opens; an index outside dataa throws IndexOutOfBoundsException.
                Ref.IntRef ref$IntRef = (Ref.IntRef) this.data;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                Intrinsics.checkNotNullParameter(ref$IntRef, "$rev_position");
                ArrayList<DataDetails> arrayList = this$02.details.getDataa();
                Intrinsics.checkNotNull(arrayList);
                Uri parse = Uri.parse(arrayList.get(ref$IntRef.element).getParamb());
                final Intent intent = new Intent(Intent.ACTION_VIEW, parse);
                // NO_HISTORY keeps the viewer out of the back stack, and MULTIPLE_TASK with
                // NEW_DOCUMENT launches it as a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    this$02.activity.startActivity(intent);
                    break;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}

/*
 * Handles clicks on a save screen. Each instance binds one list position and one share action. On
 * click it takes the string at that position in the activity's quotes image list and passes it to
 * shareImage with a code chosen by the action.
 */
package app.ui;

import android.view.View;

import com.sydalio.gymdiet.Activity.SaveActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SaveClickListener implements View.OnClickListener {
    /**
     * Selects the share code. Actions 0, 1 and 2 give codes 1, 2 and 3, and any other value gives
     * 4, so action 7 also shares with code 4.
     */
    public final int action;
    public final SaveActivity activity;
    /**
     * Index into getQuotesImageList(), read at click time rather than at construction, so a list
     * that has shrunk since then makes get throw IndexOutOfBoundsException.
     */
    public final int position;

    public SaveClickListener(SaveActivity saveActivity, int position, int action) {
        this.action = action;
        this.activity = saveActivity;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SaveActivity saveActivity = this.activity;
                int i = this.position;
                Intrinsics.checkNotNullParameter(saveActivity, "this$0");
                // The element is cast to String, so the list must hold strings; a null element
                // fails the check below with an exception and nothing is shared.
                Object item = saveActivity.getQuotesImageList().get(i);
                Intrinsics.checkNotNullExpressionValue(item, "quotesImageList.get(position)");
                saveActivity.shareImage(1, (String) item);
                return;
            case 1:
                SaveActivity saveActivity2 = this.activity;
                int i3 = this.position;
                Intrinsics.checkNotNullParameter(saveActivity2, "this$0");
                Object item2 = saveActivity2.getQuotesImageList().get(i3);
                Intrinsics.checkNotNullExpressionValue(item2, "quotesImageList.get(position)");
                saveActivity2.shareImage(2, (String) item2);
                return;
            case 2:
                SaveActivity saveActivity3 = this.activity;
                int i5 = this.position;
                Intrinsics.checkNotNullParameter(saveActivity3, "this$0");
                Object item3 = saveActivity3.getQuotesImageList().get(i5);
                Intrinsics.checkNotNullExpressionValue(item3, "quotesImageList.get(position)");
                saveActivity3.shareImage(3, (String) item3);
                return;
            default:
                SaveActivity saveActivity4 = this.activity;
                int i7 = this.position;
                Intrinsics.checkNotNullParameter(saveActivity4, "this$0");
                Object item4 = saveActivity4.getQuotesImageList().get(i7);
                Intrinsics.checkNotNullExpressionValue(item4, "quotesImageList.get(position)");
                saveActivity4.shareImage(4, (String) item4);
                return;
        }
    }
}

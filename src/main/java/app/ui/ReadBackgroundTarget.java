/*
 * Glide target that shows a loaded drawable as the background of the reading screen's quote view
 * once loading finishes.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.R;

import kotlin.jvm.internal.Intrinsics;

public final class ReadBackgroundTarget extends SimpleTarget<Drawable> {
    private final ReadActivity activity;

    public ReadBackgroundTarget(ReadActivity activity) {
        this.activity = activity;
    }

    /**
     * The loading indicator is hidden before the drawable becomes the rlQuoteView background.
     */
    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // A null resource throws here, before the loading indicator is touched.
        Intrinsics.checkNotNullParameter(resource, "resource");
        activity.hideLoading();
        // setBackground replaces whatever background rlQuoteView had before.
        activity.findViewById(R.id.rlQuoteView).setBackground(resource);
    }
}

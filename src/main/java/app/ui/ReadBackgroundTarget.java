package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.sydalio.gymdiet.Activity.ReadActivity;
import com.sydalio.gymdiet.R;

import kotlin.jvm.internal.Intrinsics;
import target.ResourceTarget;
import transition.ResourceTransition;

public final class ReadBackgroundTarget extends ResourceTarget {
    private final ReadActivity activity;

    public ReadBackgroundTarget(ReadActivity activity) {
        this.activity = activity;
    }

    /**
     * The loading indicator is hidden before the drawable becomes the rlQuoteView background. A
     * resource that is not a Drawable throws ClassCastException.
     */
    @Override
    public void onResourceReady(Object resource, ResourceTransition transition) {
        Drawable drawable = (Drawable) resource;
        Intrinsics.checkNotNullParameter(drawable, "resource");
        activity.hideLoading();
        ((RelativeLayout) activity.findViewById(R.id.rlQuoteView)).setBackground(drawable);
    }
}

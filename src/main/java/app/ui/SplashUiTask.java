/*
 * Forwards to the UI thread. Action 0 posts SplashTask action 1, the messaging token fetch, and
 * every other action posts SplashTask action 3, the storage permission check. runOnUiThread runs
 * the task at once when called on the UI thread and posts it otherwise.
 */
package app.ui;

import com.sydalio.gymdiet.Activity.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SplashUiTask implements Runnable {
    public final int action;
    public final SplashActivity activity;

    public SplashUiTask(SplashActivity splashActivity, int i) {
        this.action = i;
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                SplashActivity splashActivity = this.activity;
                Intrinsics.checkNotNullParameter(splashActivity, "this$0");
                splashActivity.runOnUiThread(new SplashTask(splashActivity, 1));
                return;
            default:
                SplashActivity splashActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(splashActivity2, "this$0");
                splashActivity2.runOnUiThread(new SplashTask(splashActivity2, 3));
                return;
        }
    }
}

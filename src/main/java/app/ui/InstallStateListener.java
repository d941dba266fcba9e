package app.ui;

import com.google.android.play.core.install.InstallState;
import com.sydalio.gymdiet.Activity.SplashActivity;

import appupdate.AppUpdateManager;
import listener.StateUpdatedListener;
import runtime.Intrinsics;

/**
 * Follows update progress. SplashCallback registers it before starting an update flow.
 */
public final class InstallStateListener implements StateUpdatedListener {
    public final SplashActivity activity;

    public InstallStateListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // listener.StateUpdatedListener
    public final void onStateUpdate(Object obj) {
        SplashActivity splashActivity = this.activity;
        InstallState installState = (InstallState) obj;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        Intrinsics.checkNotNullParameter(installState, "state");
        // 11 is DOWNLOADED. 4 is INSTALLED, after which this listener unregisters itself. All
        // other states are ignored.
        if (installState.installStatus() == 11) {
            splashActivity.onUpdateDownloaded();
        } else if (installState.installStatus() == 4 && splashActivity.appUpdateManager != null && splashActivity.installStateListener != null) {
            AppUpdateManager appUpdateManager = splashActivity.appUpdateManager;
            Intrinsics.checkNotNull(appUpdateManager);
            InstallStateListener installStateListener = splashActivity.installStateListener;
            Intrinsics.checkNotNull(installStateListener);
            appUpdateManager.unregisterListener(installStateListener);
        }
    }
}

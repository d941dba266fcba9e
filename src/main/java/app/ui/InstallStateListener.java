/*
 * Reacts to in-app update progress that Play Core reports for a splash activity. A finished
 * download is handed to the activity, and once the update is installed the listener detaches
 * itself from the activity's update manager. SplashCallback creates it, stores it in the
 * activity's installStateListener field and registers it, so both fields this class reads are set
 * by that step.
 */
package app.ui;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.sydalio.gymdiet.Activity.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InstallStateListener implements InstallStateUpdatedListener {
    public final SplashActivity activity;

    public InstallStateListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override // com.google.android.play.core.install.InstallStateUpdatedListener
    public final void onStateUpdate(InstallState installState) {
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        Intrinsics.checkNotNullParameter(installState, "state");
        // DOWNLOADED is tested first; every status other than DOWNLOADED and INSTALLED is ignored,
        // so pending, downloading or failed states leave the listener registered.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            splashActivity.onUpdateDownloaded();
        } else if (installState.installStatus() == InstallStatus.INSTALLED && splashActivity.appUpdateManager != null && splashActivity.installStateListener != null) {
            AppUpdateManager appUpdateManager = splashActivity.appUpdateManager;
            Intrinsics.checkNotNull(appUpdateManager);
            InstallStateListener installStateListener = splashActivity.installStateListener;
            Intrinsics.checkNotNull(installStateListener);
            appUpdateManager.unregisterListener(installStateListener);
        }
    }
}

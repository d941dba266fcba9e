/*
 * Receives the results of the splash activity's asynchronous Play tasks; the action fixed at
 * construction decides how an update result is handled. As an OnSuccessListener it takes
 * AppUpdateInfo. Action 0 resumes an update already in progress or reports a finished download,
 * and any other action either starts a new immediate or flexible update and registers an
 * InstallStateListener, or shows the update dialog. As an OnCompleteListener it takes the
 * messaging token, stores it, encrypts a request JSON holding the token and version code, and
 * sends it through the activity's API client, with the reply going to SplashResponseCallback. The
 * requestCipher and apiInter it uses are the ones SplashTask action 0 puts on the activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.sydalio.gymdiet.Activity.SplashActivity;
import com.sydalio.gymdiet.Apicon.ApiInter;
import com.sydalio.gymdiet.R;

import org.json.JSONObject;

import app.util.AppUtils;
import crypto.AesCipherUnchecked;
import kotlin.jvm.internal.Intrinsics;

public final class SplashCallback implements OnSuccessListener, OnCompleteListener {
    /**
     * Only onSuccess reads this: 0 resumes an earlier flow and every other value runs a fresh
     * check. onComplete ignores it.
     */
    public final int action;
    public final SplashActivity activity;

    public SplashCallback(SplashActivity splashActivity, int i) {
        this.action = i;
        this.activity = splashActivity;
    }

    /**
     * The body sits in a catch-all that rethrows through sneakyThrow, so the checked
     * IntentSender.SendIntentException that startUpdateFlowForResult can throw leaves unwrapped.
     */
    @Override // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object obj) {
        try {
            switch (this.action) {
                case 0:
                    SplashActivity splashActivity = this.activity;
                    AppUpdateInfo updateInfo = (AppUpdateInfo) obj;
                    Intrinsics.checkNotNullParameter(splashActivity, "this$0");
                    // This availability means an immediate update was started earlier and not
                    // finished; restarting the flow with the same info brings its screen back.
                    if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        AppUpdateManager manager = splashActivity.appUpdateManager;
                        Intrinsics.checkNotNull(manager);
                        manager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, splashActivity, splashActivity.updateRequestCode);
                    }
                    if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        splashActivity.onUpdateDownloaded();
                        return;
                    }
                    return;
                default:
                    SplashActivity splashActivity2 = this.activity;
                    AppUpdateInfo updateInfo2 = (AppUpdateInfo) obj;
                    Intrinsics.checkNotNullParameter(splashActivity2, "this$0");
                    // A flow starts only when an update is available and at least one type is
                    // allowed; in every other case, including when there is no update, the update
                    // dialog is shown.
                    if (updateInfo2.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && (updateInfo2.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) || updateInfo2.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))) {
                        // The listener is registered before the flow starts so that DOWNLOADED and
                        // INSTALLED reports reach it, and it is stored on the activity so it can
                        // later unregister itself.
                        splashActivity2.installStateListener = new InstallStateListener(splashActivity2);
                        AppUpdateManager manager2 = splashActivity2.appUpdateManager;
                        Intrinsics.checkNotNull(manager2);
                        InstallStateListener installStateListener = splashActivity2.installStateListener;
                        Intrinsics.checkNotNull(installStateListener);
                        manager2.registerListener(installStateListener);
                        // Immediate is preferred when both types are allowed; flexible is used
                        // only when immediate is not.
                        if (updateInfo2.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            AppUpdateManager manager3 = splashActivity2.appUpdateManager;
                            Intrinsics.checkNotNull(manager3);
                            AppUpdateOptions.Builder builder = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE);
                            builder.setAllowAssetPackDeletion(false);
                            manager3.startUpdateFlowForResult(updateInfo2, splashActivity2, builder.build(), splashActivity2.updateRequestCode);
                            return;
                        }
                        AppUpdateManager manager4 = splashActivity2.appUpdateManager;
                        Intrinsics.checkNotNull(manager4);
                        AppUpdateOptions.Builder builder2 = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE);
                        builder2.setAllowAssetPackDeletion(false);
                        manager4.startUpdateFlowForResult(updateInfo2, splashActivity2, builder2.build(), splashActivity2.updateRequestCode);
                        return;
                    }
                    splashActivity2.showUpdateDialog();
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A failed token task restarts the activity with CLEAR_TOP and the finishApplication extra,
     * then finishes it. A successful one goes on only with a network connection, and sends the
     * request only when detectVpnOrBlockedApps returns true; when it returns false, nothing
     * happens.
     */
    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        SplashActivity splashActivity = this.activity;
        Intrinsics.checkNotNullParameter(splashActivity, "this$0");
        if (task.isSuccessful()) {
            String obj = task.getResult().toString();
            if (obj == null) {
                Intent intent = new Intent(splashActivity, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("finishApplication", true);
                splashActivity.startActivity(intent);
                splashActivity.finish();
                return;
            }
            String obj2 = task.getResult().toString();
            Intrinsics.checkNotNullParameter(obj2, "<set-?>");
            // The token goes into fbToken, which the request-building step below reads back from
            // the activity.
            splashActivity.fbToken = obj2;
            AppUtils appUtils = splashActivity.appUtils;
            Context applicationContext = splashActivity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            if (appUtils.isNetworkConnected(applicationContext)) {
                AppUtils appUtils2 = splashActivity.appUtils;
                Context applicationContext2 = splashActivity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
                if (appUtils2.detectVpnOrBlockedApps(applicationContext2, null)) {
                    // If any step in the try throws, the exception is printed and str keeps its
                    // initial value, which is still passed to reqApib.
                    String str = "";
                    try {
                        JSONObject jSONObject = splashActivity.requestJson;
                        String str2 = splashActivity.fbToken;
                        if (str2 != null) {
                            // requestJson is an activity field shared across calls, so paramb and
                            // paramc are overwritten each time and any other keys already in it
                            // are kept.
                            jSONObject.put("paramb", str2);
                            splashActivity.requestJson.put("paramc", splashActivity.versionCode);
                            AppUtils appUtils3 = splashActivity.appUtils;
                            AesCipherUnchecked aesCipherUnchecked = splashActivity.requestCipher;
                            Intrinsics.checkNotNull(aesCipherUnchecked);
                            // requestCipher is built by SplashTask action 0; the ciphertext is
                            // hex-encoded by appUtils before it is sent.
                            byte[] encrypted = aesCipherUnchecked.encrypt(splashActivity.requestJson.toString());
                            Intrinsics.checkNotNull(encrypted);
                            str = appUtils3.toHexString(encrypted);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("fbToken");
                            throw null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ApiInter apiInter = splashActivity.apiInter;
                    Intrinsics.checkNotNull(apiInter);
                    // enqueue sends the call asynchronously; the reply is handled by
                    // SplashResponseCallback, not by this method.
                    apiInter.reqApib(str).enqueue(new SplashResponseCallback(splashActivity));
                    return;
                }
                return;
            }
            // With no network, no request is made.
            Toast.makeText(splashActivity, splashActivity.getString(R.string.internet_error), Toast.LENGTH_LONG).show();
            return;
        }
        // The same restart-and-finish path as for a null token, used here when the token task
        // itself failed.
        Intent intent2 = new Intent(splashActivity, SplashActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.putExtra("finishApplication", true);
        splashActivity.startActivity(intent2);
        splashActivity.finish();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

// The start program: runs the app in its host, Robolectric, and prints what the screens show.
// `mvn -B test -Dtest=StartApp` runs it; the normal test run leaves it out (its name is no test's).
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtils;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.sydalio.gymdiet.Activity.SplashActivity;
import crypto.AesCipher;
import crypto.AesCipherUnchecked;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host's part: a device has an AndroidKeyStore, and Retrofit calls back on its main looper.
        FakeAndroidKeyStore.install();
        System.setProperty("java.vm.name", "Dalvik");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", ads SDK initialised: " + AudienceNetworkAds.isInitialized(splash));
        show(splash);
        // The config step stops at the hidden strings, which ship empty, after their last read.
        while (splash.drl == null) Thread.sleep(20);

        // From here on, what the config step would have set: the backend replacement's address and keys.
        BackendServer server = new BackendServer(0, "reqkey0123456789", "reqiv01234567890", "respkey012345678", "respiv0123456789");
        server.addQuote("1", "Discipline is choosing what you want most over what you want now.", "");
        server.addQuote("2", "Eat well, train hard, rest deeply.", "");
        server.start();
        splash.decodedConfig = "{\"data\":\"" + server.baseUrl() + "\",\"dataa\":[]}";
        splash.apiInter = new AppUtils().buildApi(splash, server.baseUrl());
        splash.requestCipher = new AesCipherUnchecked("reqkey0123456789", "reqiv01234567890");
        splash.responseCipher = new AesCipher("respiv0123456789", "respkey012345678");
        splash.appUpdateManager = new FakeAppUpdateManager(splash);
        splash.onApiReady();

        Activity intro = open(next());
        // Skipping the refer number hands on to the home screen, which loads the quotes.
        intro.findViewById(com.sydalio.gymdiet.R.id.btn_refer_skip).performClick();
        open(next());
        server.stop();
    }

    private static Intent next() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen was handed on to");
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        show(activity);
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}

/*
 * Runs one splash-screen setup step per instance, chosen by the action. Action 0 decrypts a key,
 * the base URL, a config string and an authorization token from the activity's encoded values,
 * then derives the request and response ciphers with AES/GCM. It next builds an OkHttp and
 * Retrofit client, stores the resulting ApiInter on the activity and calls onApiReady. Actions 1
 * and 2 start asynchronous Play tasks whose results reach SplashCallback, and SplashUiTask posts
 * actions 1 and 3 to the UI thread. Any throwable is rethrown unchanged through sneakyThrow.
 */
package app.ui;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydalio.gymdiet.Activity.SplashActivity;
import com.sydalio.gymdiet.Apicon.ApiInter;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.ApiConfig;
import app.util.AppUtils;
import crypto.AesCipher;
import crypto.AesCipherUnchecked;
import keys.RandomKeyGenerator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import network.ApiInterceptor;
import network.ConnectSec;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The action picks the work. 0 builds the ciphers and the API client, 1 fetches the messaging
 * token, 2 checks for updates, 3 asks for storage permission, and any other value does nothing.
 */
public final class SplashTask implements Runnable {
    public final int action;
    /**
     * Held as Object and cast to SplashActivity in each branch; only the constructor's parameter
     * type guarantees that cast succeeds.
     */
    public final Object target;

    public SplashTask(SplashActivity splashActivity, int i) {
        this.action = i;
        this.target = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.action) {
                case 0: {
                    SplashActivity splashActivity = (SplashActivity) this.target;
                    // Ends up holding the decrypted authorization token handed to ConnectSec, or
                    // stays at its initial value if that decryption throws.
                    String str = "";
                    Intrinsics.checkNotNullParameter(splashActivity, "this$0");
                    AppUtils appUtils = splashActivity.appUtils;
                    String j = splashActivity.getEncodedKey();
                    Objects.requireNonNull(appUtils);
                    Intrinsics.checkNotNullParameter(j, "lyt");
                    String str2;
                    // Each of the four decryptions up to the token catches its own exception and
                    // falls back to an empty string, so setup goes on with that value instead of
                    // stopping.
                    try {
                        // Both constructor arguments come from RandomKeyGenerator with the
                        // activity as context. The result, str2, is reused by the next two
                        // decryptions, so a failure here changes their inputs too.
                        String keyPart = new RandomKeyGenerator(5).generate(splashActivity);
                        String ivPart = new RandomKeyGenerator(5).generate(splashActivity);
                        byte[] bytes = new AesCipher(keyPart, ivPart).decrypt(j);
                        Charset charset = Charsets.UTF_8;
                        str2 = new String(bytes, charset);
                    } catch (Exception e) {
                        e.printStackTrace();
                        str2 = "";
                    }
                    AppUtils appUtils2 = splashActivity.appUtils;
                    String i2 = splashActivity.getEncodedBaseUrl();
                    Objects.requireNonNull(appUtils2);
                    Intrinsics.checkNotNullParameter(i2, "lyt");
                    String str3;
                    try {
                        String b = new RandomKeyGenerator(5).generate(splashActivity);
                        // str2 is the first constructor argument here and the second one for the
                        // config below.
                        byte[] bytes2 = new AesCipherUnchecked(str2, b).decrypt(i2);
                        Charset charset2 = Charsets.UTF_8;
                        str3 = new String(bytes2, charset2);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        str3 = "";
                    }
                    AppUtils appUtils3 = splashActivity.appUtils;
                    String r = splashActivity.getEncodedConfig();
                    Objects.requireNonNull(appUtils3);
                    Intrinsics.checkNotNullParameter(r, "lyt");
                    String str4;
                    try {
                        String b2 = new RandomKeyGenerator(5).generate(splashActivity);
                        byte[] bytes3 = new AesCipherUnchecked(b2, str2).decrypt(r);
                        Charset charset3 = Charsets.UTF_8;
                        str4 = new String(bytes3, charset3);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        str4 = "";
                    }
                    // The decrypted config is kept on the activity; this method does not read it
                    // again.
                    splashActivity.decodedConfig = str4;
                    AppUtils appUtils4 = splashActivity.appUtils;
                    String d = splashActivity.getFirstSecret();
                    String l = splashActivity.getEncodedToken();
                    Objects.requireNonNull(appUtils4);
                    Intrinsics.checkNotNullParameter(l, "lyt");
                    try {
                        String b3 = new RandomKeyGenerator(5).generate(splashActivity);
                        // getFirstSecret supplies the second constructor argument here, while the
                        // first is generated.
                        byte[] bytes4 = new AesCipher(b3, d).decrypt(l);
                        Charset charset4 = Charsets.UTF_8;
                        str = new String(bytes4, charset4);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    // valueDecoder yields four strings that are Base64-decoded and decrypted
                    // below. Two come from activity methods and two are literals.
                    splashActivity.dio = splashActivity.valueDecoder.decode(splashActivity.io());
                    splashActivity.dil = splashActivity.valueDecoder.decode("m+E4R42k6tD5OsygIzrCpv9Q3XIgdCos6rMw3qG/jmkFi/p32vfGoxIyXkYNGn8z");
                    splashActivity.djk = splashActivity.valueDecoder.decode("eIr2ul7pslAq6xwCugopvo0QEuPGGLg5OI0G71rmQe/0rB38bZ7IHzFdIvFXxbP5");
                    splashActivity.drl = splashActivity.valueDecoder.decode(splashActivity.rl());
                    String g = splashActivity.getSecondSecret();
                    String d2 = splashActivity.getFirstSecret();
                    String str5 = splashActivity.djk;
                    // Mirrors a Kotlin lateinit read: a null field throws
                    // UninitializedPropertyAccessException instead of a NullPointerException. The
                    // same check guards dil, drl and dio.
                    if (str5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("djk");
                        throw null;
                    }
                    Charset charset5 = Charsets.UTF_8;
                    // For djk and dil, the bytes of getFirstSecret are the AES key and those of
                    // getSecondSecret the IV; for drl and dio the roles swap. The key must be 16,
                    // 24 or 32 bytes long or init throws InvalidKeyException.
                    byte[] bytes5 = d2.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes5, "(this as java.lang.String).getBytes(charset)");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(bytes5, "AES");
                    byte[] bytes6 = g.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes6, "(this as java.lang.String).getBytes(charset)");
                    IvParameterSpec ivParameterSpec = new IvParameterSpec(bytes6);
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    // Mode 2 is Cipher.DECRYPT_MODE. doFinal checks the GCM tag and throws
                    // AEADBadTagException on a mismatch; nothing here catches it, so
                    // responseCipher, requestCipher and apiInter stay unset.
                    instance.init(2, secretKeySpec, ivParameterSpec);
                    // Flag 0 is Base64.DEFAULT.
                    byte[] doFinal = instance.doFinal(Base64.decode(str5, 0));
                    Intrinsics.checkNotNullExpressionValue(doFinal, "decryptedByteValue");
                    String str6 = new String(doFinal, charset5);
                    String g2 = splashActivity.getSecondSecret();
                    String d3 = splashActivity.getFirstSecret();
                    String str7 = splashActivity.dil;
                    if (str7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dil");
                        throw null;
                    }
                    byte[] bytes7 = d3.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes7, "(this as java.lang.String).getBytes(charset)");
                    SecretKeySpec secretKeySpec2 = new SecretKeySpec(bytes7, "AES");
                    byte[] bytes8 = g2.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes8, "(this as java.lang.String).getBytes(charset)");
                    IvParameterSpec ivParameterSpec2 = new IvParameterSpec(bytes8);
                    Cipher instance2 = Cipher.getInstance("AES/GCM/NoPadding");
                    instance2.init(2, secretKeySpec2, ivParameterSpec2);
                    byte[] doFinal2 = instance2.doFinal(Base64.decode(str7, 0));
                    Intrinsics.checkNotNullExpressionValue(doFinal2, "decryptedByteValue");
                    String str8 = new String(doFinal2, charset5);
                    // The response cipher takes the plaintexts of djk and dil, in that order.
                    splashActivity.responseCipher = new AesCipher(str6, str8);
                    String d4 = splashActivity.getFirstSecret();
                    String g3 = splashActivity.getSecondSecret();
                    String str9 = splashActivity.drl;
                    if (str9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("drl");
                        throw null;
                    }
                    byte[] bytes9 = g3.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes9, "(this as java.lang.String).getBytes(charset)");
                    SecretKeySpec secretKeySpec3 = new SecretKeySpec(bytes9, "AES");
                    byte[] bytes10 = d4.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes10, "(this as java.lang.String).getBytes(charset)");
                    IvParameterSpec ivParameterSpec3 = new IvParameterSpec(bytes10);
                    Cipher instance3 = Cipher.getInstance("AES/GCM/NoPadding");
                    instance3.init(2, secretKeySpec3, ivParameterSpec3);
                    byte[] doFinal3 = instance3.doFinal(Base64.decode(str9, 0));
                    Intrinsics.checkNotNullExpressionValue(doFinal3, "decryptedByteValue");
                    String str10 = new String(doFinal3, charset5);
                    String d5 = splashActivity.getFirstSecret();
                    String g4 = splashActivity.getSecondSecret();
                    String str11 = splashActivity.dio;
                    if (str11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("dio");
                        throw null;
                    }
                    byte[] bytes11 = g4.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes11, "(this as java.lang.String).getBytes(charset)");
                    SecretKeySpec secretKeySpec4 = new SecretKeySpec(bytes11, "AES");
                    byte[] bytes12 = d5.getBytes(charset5);
                    Intrinsics.checkNotNullExpressionValue(bytes12, "(this as java.lang.String).getBytes(charset)");
                    IvParameterSpec ivParameterSpec4 = new IvParameterSpec(bytes12);
                    Cipher instance4 = Cipher.getInstance("AES/GCM/NoPadding");
                    instance4.init(2, secretKeySpec4, ivParameterSpec4);
                    byte[] doFinal4 = instance4.doFinal(Base64.decode(str11, 0));
                    Intrinsics.checkNotNullExpressionValue(doFinal4, "decryptedByteValue");
                    String str12 = new String(doFinal4, charset5);
                    // The request cipher takes the plaintexts of drl and dio, in that order;
                    // SplashCallback uses it to encrypt the token request.
                    splashActivity.requestCipher = new AesCipherUnchecked(str10, str12);
                    FirebaseApp.initializeApp(splashActivity);
                    Objects.requireNonNull(splashActivity.appUtils);
                    // ApiConfig.baseUrl is static, shared state and must be set before the
                    // Retrofit builder below reads it. Retrofit's baseUrl throws
                    // IllegalArgumentException for a malformed URL or one whose path lacks a
                    // trailing slash.
                    ApiConfig.baseUrl = str3;
                    // The decrypted token goes to ConnectSec, and the interceptor built from it is
                    // added to the client, so every call made through it passes that interceptor.
                    ConnectSec connectSec = new ConnectSec(splashActivity, str);
                    ApiInterceptor apiInterceptor = new ApiInterceptor(connectSec);
                    TimeUnit unit = TimeUnit.SECONDS;
                    // Read and connect timeouts are both 120 seconds.
                    OkHttpClient client = new OkHttpClient.Builder().addInterceptor(apiInterceptor).readTimeout(120L, unit).connectTimeout(120L, unit).build();
                    // Lenient Gson also accepts malformed JSON, such as unquoted names, in
                    // responses.
                    Gson gsonInstance = new GsonBuilder().setLenient().create();
                    // Builds the Retrofit instance only when connectSec holds none yet, and stores
                    // it there.
                    if (connectSec.retrofit == null) {
                        connectSec.retrofit = new Retrofit.Builder().baseUrl(ApiConfig.baseUrl).addConverterFactory(GsonConverterFactory.create(gsonInstance)).client(client).build();
                    }
                    Retrofit retrofitClient = connectSec.retrofit;
                    Intrinsics.checkNotNull(retrofitClient);
                    ApiInter api = retrofitClient.create(ApiInter.class);
                    Intrinsics.checkNotNullExpressionValue(api, "ConnectSec(context, authorization)\u2026ate(ApiInter::class.java)");
                    splashActivity.apiInter = api;
                    // Called last, after apiInter is set, so whatever it starts can use the
                    // client.
                    splashActivity.onApiReady();
                    return;
                }
                case 1: {
                    SplashActivity splashActivity2 = (SplashActivity) this.target;
                    Intrinsics.checkNotNullParameter(splashActivity2, "this$0");
                    // The token's result reaches SplashCallback.onComplete.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new SplashCallback(splashActivity2, 1));
                    return;
                }
                case 2: {
                    SplashActivity splashActivity3 = (SplashActivity) this.target;
                    Intrinsics.checkNotNullParameter(splashActivity3, "this$0");
                    AppUpdateManager appUpdateManager = splashActivity3.appUpdateManager;
                    // Without an update manager no check is made and the update dialog is shown at
                    // once.
                    if (appUpdateManager != null) {
                        Task updateInfoTask = appUpdateManager.getAppUpdateInfo();
                        Intrinsics.checkNotNullExpressionValue(updateInfoTask, "appUpdateManager!!.appUpdateInfo");
                        SplashCallback splashCallback = new SplashCallback(splashActivity3, 2);
                        // The success listener runs on the main thread so the update flow can
                        // start from the activity; a failed task has no listener here.
                        updateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, splashCallback);
                        return;
                    }
                    splashActivity3.showUpdateDialog();
                    return;
                }
                case 3: {
                    SplashActivity splashActivity4 = (SplashActivity) this.target;
                    Intrinsics.checkNotNullParameter(splashActivity4, "this$0");
                    // Permission is requested only when isPermissionGranted returns false;
                    // otherwise nothing happens.
                    if (!splashActivity4.appUtils.isPermissionGranted(splashActivity4)) {
                        splashActivity4.requestStoragePermissions();
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

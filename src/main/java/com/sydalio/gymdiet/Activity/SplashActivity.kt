/*
 * Runs a start-up sequence split between this activity and helper tasks that read and write its
 * public fields. The config step fills decodedConfig, both ciphers and apiInter. onApiReady adds
 * the device id and the version, and the registration answer sets adset, which showUpdateDialog
 * parses to choose between a forced-update dialog, the referral screen and Home. The cipher keys
 * and ivs, the token, the config and adset all travel to the next screen as extras, so each must
 * be set before showUpdateDialog runs.
 */
package com.sydalio.gymdiet.Activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.PackageInfoCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.gson.Gson
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R

import app.ui.DialogClickListener
import app.ui.InstallStateListener
import app.ui.SplashCallback
import app.ui.SplashTask
import app.ui.SplashUiTask
import app.util.AppUtils
import crypto.AesCipher
import crypto.AesCipherUnchecked

import org.json.JSONObject

import java.util.UUID

/**
 * The launcher. SplashTask action 0 builds the ciphers and the API client from the hidden strings,
 * then onApiReady fetches the token and registers the device; SplashResponseCallback keeps the
 * answer in adset and runs the update check, which ends in showUpdateDialog.
 */
class SplashActivity : AppCompatActivity() {

    lateinit var appUtils: AppUtils

    @JvmField val valueDecoder = ValueDecoder()
    @JvmField val adHelper = AdHelper()

    @JvmField var dio: String? = null
    @JvmField var dil: String? = null
    @JvmField var djk: String? = null
    @JvmField var drl: String? = null

    @JvmField var decodedConfig: String? = null
    /**
     * Null until the config step sets it; SplashResponseCallback and showUpdateDialog use it with
     * !!.
     */
    @JvmField var responseCipher: AesCipher? = null
    @JvmField var requestCipher: AesCipherUnchecked? = null
    @JvmField var apiInter: ApiInter? = null

    @JvmField var fbToken: String? = null
    /**
     * Filled over several steps: onApiReady puts parama, and SplashUiTask adds the rest.
     */
    @JvmField val requestJson = JSONObject()
    /**
     * Empty until onApiReady sets it.
     */
    @JvmField var versionCode = ""

    // The decrypted reqApib answer; handed on as the adset extra.
    @JvmField var adset: String? = null

    @JvmField var appUpdateManager: AppUpdateManager? = null
    @JvmField var installStateListener: InstallStateListener? = null
    /**
     * The request code that onActivityResult matches; the update flow must be started with the
     * same value.
     */
    @JvmField var updateRequestCode = 11
    @JvmField var updateDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_splash)

        appUtils = AppUtils()
        appUpdateManager = AppUpdateManagerFactory.create(this)

        // A launch with finishApplication true closes at once, before the config step starts.
        if (intent.getBooleanExtra("finishApplication", false)) {
            finish()

            return
        }

        // The config step reads the hidden strings, which ship empty, so it stops inside action 0.
        // It runs off the main thread and its failure is only logged.
        Thread {
            try {
                SplashTask(this, 0).run()
            } catch (t: Throwable) {
                Log.e("SplashActivity", "config step stopped", t)
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()

        // An update left half-way is restarted, and a downloaded one offers RESTART.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener(SplashCallback(this, 0))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A declined, cancelled or failed update goes on as when none is offered.
        if (requestCode == updateRequestCode && resultCode != RESULT_OK) showUpdateDialog()
    }

    // The hidden strings. They are read from res/values/config.xml, where they ship empty.
    fun getEncodedKey(): String = getString(R.string.encoded_key)
    fun getEncodedBaseUrl(): String = getString(R.string.encoded_base_url)
    fun getEncodedConfig(): String = getString(R.string.encoded_config)
    fun getEncodedToken(): String = getString(R.string.encoded_token)
    fun getFirstSecret(): String = getString(R.string.first_secret)
    fun getSecondSecret(): String = getString(R.string.second_secret)
    fun io(): String = getString(R.string.io)
    fun rl(): String = getString(R.string.rl)

    fun onApiReady() {
        // The device id is made once and kept; HelpActivity sends it as parama too.
        var duid = appUtils.readEncrypted(this, "duid")
        if (duid == null) {
            duid = UUID.randomUUID().toString()
            // Written back at once, so later launches read the same id.
            appUtils.writeEncrypted(this, "duid", duid)
        }
        requestJson.put("parama", duid)

        // The long version code as decimal text; on older platforms PackageInfoCompat falls back
        // to versionCode.
        versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toString()

        // SplashCallback adds paramb (token) and paramc (versionCode) and sends reqApib.
        SplashUiTask(this, 0).run()
    }

    fun showUpdateDialog() {
        // adset must be set by now: Gson returns null for a null string, and reading paramh would
        // then throw.
        val loadapp = Gson().fromJson(adset, DataArDetails::class.java)

        // A paramh of "1" means this version is too old: only the store page is offered.
        if (loadapp.paramh == "1") {
            updateDialog = AlertDialog.Builder(this)
                .setTitle("Update required")
                .setMessage("Please update the app to continue.")
                .setPositiveButton("UPDATE", null)
                .setCancelable(false)
                .create()
            updateDialog!!.show()
            // Set after show(), because getButton returns null before the dialog is shown;
            // replacing the listener this way keeps a tap from closing the dialog.
            updateDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogClickListener(this))

            return
        }

        SplashUiTask(this, 1).run()

        // parami "1" leads to the referral screen; any other value goes straight to Home.
        val intent = Intent(this, if (loadapp.parami == "1") IntroActivity::class.java else HomeActivity::class.java)
        intent.putExtra("com_data_a", decodedConfig)
        // The order matters: b is the response iv and c its key, then d is the request key and e
        // its iv. IntroActivity and ReadActivity read them in this order.
        intent.putExtra("com_data_b", responseCipher!!.iv)
        intent.putExtra("com_data_c", responseCipher!!.secretKey)
        intent.putExtra("com_data_d", requestCipher!!.secretKey)
        intent.putExtra("com_data_e", requestCipher!!.iv)
        intent.putExtra("com_data_f", fbToken)
        intent.putExtra("adset", adset)
        startActivity(intent)
        // finish removes the splash screen from the back stack.
        finish()
    }

    fun requestStoragePermissions() {
        // Request code 12 identifies this request in the permission result callback.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            12
        )
    }

    fun onUpdateDownloaded() {
        val snackbar = Snackbar.make(
            findViewById<View>(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE
        )
        // completeUpdate installs the downloaded update and restarts the app.
        snackbar.setAction("RESTART") { appUpdateManager!!.completeUpdate() }
        snackbar.show()
    }

    /** Returns what it is given: the hidden strings are never decoded here. */
    class ValueDecoder {
        fun decode(s: String): String = s
    }

    /** Records an analytics event in the log. */
    class AdHelper {
        fun logEvent(context: Context, name: String) {
            Log.i("AdHelper", "event " + name + " from " + context.javaClass.simpleName)
        }
    }
}

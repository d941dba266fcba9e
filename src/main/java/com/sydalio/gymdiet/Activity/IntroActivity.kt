/*
 * Runs the referral step with two encrypted requests that share one envelope. onCreate rebuilds
 * the API client and both ciphers from the extras. encode packs the identifiers and a code into
 * JSON, encrypts it and hex-encodes it, and decode reverses an answer with the other cipher.
 * VerifyCallback and ReferCallback update the views of the dialog that showVerifyDialog builds,
 * and showRetry rewires its single action button with an ActionClickListener type chosen by the
 * step that failed.
 */
package com.sydalio.gymdiet.Activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R

import app.ui.ActionClickListener
import app.ui.ProceedClickListener
import app.ui.ReferNumberClickListener
import app.util.AppUtils
import crypto.AesCipher
import crypto.AesCipherUnchecked

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Referral screen for a new device, started by SplashActivity with the hand-off extras. A refer
 * number is typed or skipped; with paramu "1" it is verified first (reqApif), then the referral is
 * submitted (reqApie) and HomeActivity starts with the same extras.
 */
class IntroActivity : AppCompatActivity() {

    /**
     * The parsed adset extra; its parama and paramab identify this install in every request.
     */
    lateinit var loadapp: DataArDetails
    /**
     * Made visible by showRetry and by a verified answer.
     */
    lateinit var btnClose: View

    /**
     * Read by requestVerification and handed to ProceedClickListener after a verified answer;
     * nothing in this class assigns it.
     */
    @JvmField var referCode = ""
    @JvmField var verifying = false
    /**
     * Exists only after showVerifyDialog; ReferCallback dismisses it when the referral succeeds.
     */
    @JvmField var verifyDialog: AlertDialog? = null

    private lateinit var Comnst: AppUtils
    private lateinit var gson: Gson
    private lateinit var fbToken: String
    private lateinit var tvVerifyMsg: TextView
    private lateinit var btnVerifyAction: Button

    private var apiService: ApiInter? = null
    private var decryptor: AesCipher? = null
    private var encryptor: AesCipherUnchecked? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Comnst = AppUtils()
        gson = Gson()

        // The API client is built from the config's data. A missing extra or null data throws.
        val config = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)

        apiService = Comnst.buildApi(this, config.data!!)

        // Rebuilds SplashActivity's response cipher: com_data_b carries its iv and com_data_c its
        // key, in the order SplashActivity put them.
        decryptor = AesCipher(
            intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!
        )

        // The request cipher's extras come key first (d), then iv (e), the reverse order of the
        // response cipher's.
        encryptor = AesCipherUnchecked(
            intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!
        )

        // The token is sent as paramc in every request.
        fbToken = intent.getStringExtra("com_data_f")!!

        loadapp = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)

        setContentView(R.layout.act_intro)

        val etRefNum = findViewById<EditText>(R.id.et_ref_num)

        // The skip button and the dialog buttons share ActionClickListener and are told apart only
        // by the number: 0 here, then 1 for close and 2 for the first action.
        findViewById<Button>(R.id.btn_refer_submit).setOnClickListener(ReferNumberClickListener(etRefNum, this))
        findViewById<Button>(R.id.btn_refer_skip).setOnClickListener(ActionClickListener(this, 0))
    }

    fun showVerifyDialog() {
        val verifyView = LayoutInflater.from(this).inflate(R.layout.dia_verify, null)

        // These views are kept in fields because the callbacks and showRetry change them later;
        // touching them before this method runs throws UninitializedPropertyAccessException.
        tvVerifyMsg = verifyView.findViewById(R.id.tv_verify_msg)
        btnVerifyAction = verifyView.findViewById(R.id.btn_verify_action)
        btnClose = verifyView.findViewById(R.id.btnClose)

        tvVerifyMsg.text = "Verifying…"
        btnClose.setOnClickListener(ActionClickListener(this, 1))
        btnVerifyAction.setOnClickListener(ActionClickListener(this, 2))

        verifyDialog = AlertDialog.Builder(this).setView(verifyView).create()
        // Not cancellable, so the dialog closes only through its own buttons or ReferCallback's
        // dismiss.
        verifyDialog!!.setCancelable(false)
        verifyDialog!!.show()
    }

    fun requestVerification() {
        // Sends the referCode value as it is at the moment of this call.
        apiService!!.reqApif(encode(referCode)).enqueue(VerifyCallback(this))
    }

    fun submitReferral(code: String) {
        // Unlike requestVerification, the code comes from the caller, not from referCode.
        apiService!!.reqApie(encode(code)).enqueue(ReferCallback(this))
    }

    // Both requests carry the ids, the token and the code. If encrypting throws, the request
    // still goes out with an empty string.
    private fun encode(code: String): String {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("parama", loadapp.parama)
            // paramb is filled from the adset's paramab field.
            jsonObject.put("paramb", loadapp.paramab)
            jsonObject.put("paramc", fbToken)
            jsonObject.put("paramd", code)

            // The encrypted bytes are sent as hex text.
            return Comnst.toHexString(encryptor!!.encrypt(jsonObject.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    // A body that is missing or fails to decrypt throws, and the caller shows the failure.
    private fun decode(response: Response<CommonResponse>): DataArDetails {
        // Uses the response cipher; an error response has a null body, so body()!! throws.
        val decrypted = decryptor!!.decrypt(response.body()!!.data)

        return gson.fromJson(String(decrypted, Charsets.UTF_8), DataArDetails::class.java)
    }

    private fun showRetry(msg: String?, type: Int) {
        // Puts the dialog into a retry state: the same button is rebound with the given type, and
        // close becomes visible.
        tvVerifyMsg.text = msg
        btnVerifyAction.text = "Retry"
        // Setting a new listener replaces the old one, so a tap runs only the latest type.
        btnVerifyAction.setOnClickListener(ActionClickListener(this, type))
        btnClose.visibility = View.VISIBLE
    }

    /** The reqApif answer: on flag the dialog offers to proceed, else a retry. */
    class VerifyCallback(private val activity: IntroActivity) : Callback<CommonResponse> {

        override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
            try {
                val answer = activity.decode(response)

                // flag!! throws on a missing flag, and the catch turns that into a type 2 retry.
                if (answer.flag!!) {
                    activity.tvVerifyMsg.text = "Refer code verified"
                    activity.btnVerifyAction.text = "Proceed"
                    activity.btnVerifyAction.setOnClickListener(ProceedClickListener(activity, activity.referCode))
                    activity.btnClose.visibility = View.VISIBLE
                } else {
                    // A rejected code retries with type 3, while network and parsing failures use
                    // type 2.
                    activity.showRetry(answer.msg, 3)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.showRetry(activity.getString(R.string.failure_error), 2)
            }
        }

        override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            t.printStackTrace()
            activity.showRetry(activity.getString(R.string.failure_error), 2)
        }
    }

    /** The reqApie answer: on flag HomeActivity starts with the same extras and this screen ends. */
    class ReferCallback(private val activity: IntroActivity) : Callback<CommonResponse> {

        override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
            try {
                val answer = activity.decode(response)

                if (answer.flag!!) {
                    val intent = Intent(activity, HomeActivity::class.java)
                    // HomeActivity gets the same extras this screen received, so it can rebuild
                    // the client and the ciphers the same way.
                    AppUtils().copyIntentExtras(intent, activity.intent)
                    activity.startActivity(intent)

                    // Dismissed before finish, so the dialog's window is not left attached to a
                    // finishing activity.
                    activity.verifyDialog?.dismiss()
                    activity.finish()
                } else {
                    showFailure(answer.msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showFailure(activity.getString(R.string.failure_error))
            }
        }

        override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
            t.printStackTrace()
            showFailure(activity.getString(R.string.failure_error))
        }

        private fun showFailure(msg: String?) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

            // The toast always shows; the type 4 retry state appears only when the dialog is open,
            // so a submission made without the dialog gets only the toast.
            if (activity.verifyDialog?.isShowing == true) activity.showRetry(msg, 4)
        }
    }
}

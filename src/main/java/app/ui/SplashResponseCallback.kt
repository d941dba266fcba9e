/*
 * Retrofit callback for the device registration answer. The body's data is decrypted with the
 * activity's responseCipher and parsed as UTF-8 JSON into DataArDetails. On success the uid is
 * stored encrypted before SplashTask action 2 continues the start-up. A missing body, a decryption
 * failure, or a missing flag or parama all land in the catch, which shows the generic failure
 * text.
 */
package app.ui

import android.widget.Toast

import com.google.gson.Gson
import com.sydalio.gymdiet.Activity.SplashActivity
import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the reqApib answer. On flag it stores "uid", keeps the answer in activity.adset and runs
 * the update check; otherwise it shows the answer's msg.
 */
class SplashResponseCallback(private val activity: SplashActivity) : Callback<CommonResponse> {

    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
        try {
            // responseCipher comes from the config step; if the cipher or the body is null, this
            // throws and the catch reports a failure.
            val answer = String(activity.responseCipher!!.decrypt(response.body()!!.data), Charsets.UTF_8)
            val details = Gson().fromJson(answer, DataArDetails::class.java)

            if (details.flag!!) {
                activity.appUtils.writeEncrypted(activity, "uid", details.parama!!)
                // Kept as the raw JSON string: showUpdateDialog parses it again and passes it on
                // as the adset extra.
                activity.adset = answer

                SplashTask(activity, 2).run()
            } else {
                Toast.makeText(activity, details.msg, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, activity.getString(R.string.failure_error), Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
        t.printStackTrace()
        Toast.makeText(activity, activity.getString(R.string.failure_error), Toast.LENGTH_LONG).show()
    }
}

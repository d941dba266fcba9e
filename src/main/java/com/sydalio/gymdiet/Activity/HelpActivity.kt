/*
 * Runs a support chat screen: onCreate reads intent extras to build an API client and two AES
 * ciphers, fills a shared JSON params object and loads the chat list. loadChatList and sendMessage
 * take the same path: they check the network, run the VPN/blocked-app check and check params for
 * empty values. They then send params to the API encrypted and hex-encoded, decrypt the reply's
 * data and parse it into DataArDetails for a new ChatAdapter. Both methods rely on the lateinit
 * fields, ciphers and params that onCreate sets, so onCreate must run first. A broadcast receiver,
 * live only between onResume and onPause, reloads the list, and three helpers switch between the
 * loading and no-data views.
 */
package com.sydalio.gymdiet.Activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.util.AppUtils
import chat.ChatAdapter
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sydalio.gymdiet.Apicon.ApiInter
import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R
import crypto.AesCipher
import crypto.AesCipherUnchecked
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener for the back and send buttons, dispatched by view id in
 * onClick.
 */
class HelpActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds the latest decrypted reply from either request; each successful call overwrites it and
     * hands it to a new ChatAdapter.
     */
    lateinit var chatListResponse: DataArDetails
    lateinit var adsetDetails: DataArDetails
    lateinit var helpAdptr: ChatAdapter
    lateinit var Comnst: AppUtils
    /**
     * Decrypts reply payloads; it is built with the IV argument first and the key second, the
     * reverse of requestCipher's argument order.
     */
    var responseCipher: AesCipher? = null
    /**
     * Encrypts the outgoing params JSON before it is hex-encoded for the request.
     */
    var requestCipher: AesCipherUnchecked? = null
    lateinit var ui_ads: DataArDetails
    var apiInter: ApiInter? = null
    /**
     * Request body shared by both calls: parama, paramb and parame are set once in onCreate, and
     * sendMessage adds paramc. paramc then stays in the object and is also sent by every later
     * loadChatList call.
     */
    var params: JSONObject = JSONObject()
    /**
     * Filled by onClick from the input field just before sendMessage runs; a snackbar retry reuses
     * this stored value.
     */
    var message: String? = ""
    lateinit var fbToken: String
    lateinit var gson: Gson

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Comnst = AppUtils()
        gson = Gson()
        // The com_data_a extra must parse to an object whose data is non-null, or the !! throws
        // and onCreate fails.
        ui_ads = gson!!.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        val ds = ui_ads.data!!
        apiInter = Comnst!!.buildApi(this, ds)
        // Every com_data extra is required; a missing one makes !! throw NullPointerException
        // during onCreate.
        val responseIv = intent.getStringExtra("com_data_b")!!
        val responseKey = intent.getStringExtra("com_data_c")!!
        responseCipher = AesCipher(responseIv, responseKey)
        val requestKey = intent.getStringExtra("com_data_d")!!
        val requestIv = intent.getStringExtra("com_data_e")!!
        requestCipher = AesCipherUnchecked(requestKey, requestIv)
        fbToken = intent.getStringExtra("com_data_f")!!
        adsetDetails = gson!!.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        params.put("paramb", adsetDetails.parama)
        params.put("parama", Comnst!!.readEncrypted(this, "duid"))
        params.put("parame", fbToken)
        // The layout is set only after all extras are parsed, so every findViewById call below
        // runs against act_help.
        setContentView(R.layout.act_help)
        val mLayoutManager = GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
        // With one column and reverseLayout, the adapter's first item sits at the bottom and the
        // list grows upward.
        mLayoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.rvChatSupport).layoutManager = mLayoutManager
        // Clears both status views first; loadChatList shows the spinner itself only once its
        // checks pass.
        hideLoading()
        loadChatList()
        findViewById<LinearLayoutCompat>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSendMsg).setOnClickListener(this)
    }

    /**
     * Loads the conversation, using the same guard chain as sendMessage but calling reqApid and
     * never adding paramc.
     */
    fun loadChatList() {
        if (Comnst!!.isNetworkConnected(applicationContext)) {
            // The request goes ahead only when detectVpnOrBlockedApps returns true; otherwise the
            // else branch below just shows a toast.
            if (Comnst!!.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {
                if (params.getString("parama") != null && params.getString("paramb") != null
                    && params.getString("parame") != null) {
                    // An empty value in any of the three fields sends the user to SplashActivity
                    // with finishApplication set and closes this screen.
                    if (params.getString("parama") != "" && params.getString("paramb") != ""
                        && params.getString("parame") != "") {
                        showLoading()
                        var a = ""
                        try {
                            // If encryption throws, the stack trace is printed and the request is
                            // still sent with the empty string in a.
                            a = Comnst!!.toHexString(requestCipher!!.encrypt(params.toString())!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        apiInter!!.reqApid(a).enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                // Hiding the spinner before parsing means it clears whether or not
                                // the body turns out to be usable.
                                hideLoading()
                                try {
                                    // body() is null for a non-success response, so the !! throws
                                    // here and the outer catch shows the no-data view and a
                                    // failure toast.
                                    val enc = response.body()!!.data
                                    var main_dec = ""
                                    try {
                                        // A decryption failure leaves main_dec empty; any error
                                        // from the parsing and reading below lands in the outer
                                        // catch.
                                        main_dec = String(responseCipher!!.decrypt(enc), Charsets.UTF_8)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    chatListResponse = gson!!.fromJson(main_dec, DataArDetails::class.java)
                                    val status = chatListResponse.msg
                                    val bool = chatListResponse.flag
                                    // A null flag throws here and goes to the outer catch; false
                                    // shows the no-data view plus the server's msg.
                                    if (bool!!) {
                                        helpAdptr = ChatAdapter(chatListResponse, this@HelpActivity)
                                        findViewById<RecyclerView>(R.id.rvChatSupport).adapter = helpAdptr
                                        findViewById<RecyclerView>(R.id.rvChatSupport).visibility = View.VISIBLE
                                        // flag and msg are cleared on the object the adapter now
                                        // holds, after the adapter has been bound.
                                        chatListResponse.flag = null
                                        chatListResponse.msg = null
                                    } else {
                                        showNoData()
                                        Toast.makeText(this@HelpActivity, status, Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    showNoData()
                                    Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                t.printStackTrace()
                                showNoData()
                                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                            }
                        })
                    } else {
                        val intent = Intent(this, SplashActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("finishApplication", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    val intent = Intent(this, SplashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("finishApplication", true)
                    startActivity(intent)
                    finish()
                }
            } else {
                // When the VPN check fails, only a toast appears: there is no no-data view and no
                // retry.
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            showNoData()
            // Offline: the indefinite snackbar's RETRY calls loadChatList again, which repeats
            // every check from the start.
            val snackbar = Snackbar.make(findViewById<LinearLayoutCompat>(R.id.ll_chat_support), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY") { loadChatList() }
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * Sends the stored message. It works like loadChatList but calls reqApic, adds paramc and
     * clears the input on success. Errors leave the current list on screen instead of showing the
     * no-data view.
     */
    fun sendMessage() {
        if (Comnst!!.isNetworkConnected(applicationContext)) {
            if (Comnst!!.detectVpnOrBlockedApps(applicationContext, ui_ads.dataa)) {
                if (params.getString("parama") != null && params.getString("paramb") != null
                    && message != null && params.getString("parame") != null) {
                    if (params.getString("parama") != "" && params.getString("paramb") != ""
                        && message != "" && params.getString("parame") != "") {
                        showLoading()
                        var a = ""
                        try {
                            // put overwrites any earlier paramc, so params always carries the
                            // latest message text.
                            params.put("paramc", message)
                            a = Comnst!!.toHexString(requestCipher!!.encrypt(params.toString())!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        apiInter!!.reqApic(a).enqueue(object : Callback<CommonResponse> {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                try {
                                    hideLoading()
                                    val enc = response.body()!!.data
                                    var main_dec = ""
                                    try {
                                        main_dec = String(responseCipher!!.decrypt(enc), Charsets.UTF_8)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    chatListResponse = gson!!.fromJson(main_dec, DataArDetails::class.java)
                                    val bool = chatListResponse.flag
                                    if (bool!!) {
                                        helpAdptr = ChatAdapter(chatListResponse, this@HelpActivity)
                                        findViewById<RecyclerView>(R.id.rvChatSupport).adapter = helpAdptr
                                        // The input is cleared only on success, so text from a
                                        // failed send stays in the field.
                                        findViewById<EditText>(R.id.etMsg).setText("")
                                        findViewById<RecyclerView>(R.id.rvChatSupport).visibility = View.VISIBLE
                                        chatListResponse.flag = null
                                        chatListResponse.msg = null
                                    } else {
                                        Toast.makeText(this@HelpActivity, chatListResponse.msg, Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                                }
                            }

                            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                t.printStackTrace()
                                // Only the spinner is hidden on failure, so the chat list already
                                // shown stays visible.
                                hideLoading()
                                Toast.makeText(this@HelpActivity, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
                            }
                        })
                    } else {
                        val intent = Intent(this, SplashActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("finishApplication", true)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    val intent = Intent(this, SplashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("finishApplication", true)
                    startActivity(intent)
                    finish()
                }
            } else {
                Toast.makeText(this, getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            val snackbar = Snackbar.make(findViewById<LinearLayoutCompat>(R.id.ll_chat_support), getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY") { sendMessage() }
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * super already finishes the activity; the explicit finish also goes through the override
     * below, which applies the slide animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun finish() {
        super.finish()
        // Called right after super.finish so the exit uses the from_left_in/from_right_out pair
        // instead of the default transition.
        overridePendingTransition(
                R.anim.from_left_in,
                R.anim.from_right_out)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.btnSendMsg -> {
                // The text is re-read on every tap; blank input only sets an error on the field
                // and sends nothing.
                message = findViewById<EditText>(R.id.etMsg).text.toString()
                if (message.isNullOrEmpty()) {
                    findViewById<EditText>(R.id.etMsg).error = "Please enter message"
                } else {
                    sendMessage()
                }
            }
        }
    }

    /**
     * Each helper sets loadingView and noDataView on its own and skips either view if the layout
     * lacks it; this one shows the spinner and hides the empty state.
     */
    fun showLoading() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null)
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
        if (findViewById<LinearLayout>(R.id.noDataView) != null)
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.GONE
    }

    /**
     * Hides both views, leaving only the list or an empty screen.
     */
    fun hideLoading() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null)
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        if (findViewById<LinearLayout>(R.id.noDataView) != null)
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.GONE
    }

    /**
     * Shows the empty state and hides the spinner; the RecyclerView's visibility is left
     * unchanged.
     */
    fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.loadingView) != null)
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        if (findViewById<LinearLayout>(R.id.noDataView) != null)
            findViewById<LinearLayout>(R.id.noDataView).visibility = View.VISIBLE
    }

    // Reloads the chat list whenever a "vefQueRes" broadcast arrives.
    val refreshReceiver = object : BroadcastReceiver() {
        // Any non-null intent starts a full reload, including the network, VPN and params checks,
        // so a redirect to SplashActivity can follow.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null)
                loadChatList()
        }
    }

    override fun onResume() {
        // Registering here and unregistering in onPause keeps reloads to the foreground; the two
        // calls must stay paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(refreshReceiver, IntentFilter("vefQueRes"))
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(refreshReceiver)
    }
}

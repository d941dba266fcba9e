/*
 * Handles incoming push messages by reading their data payload and acting on a numeric status
 * field. Status 421 broadcasts the message text, 111 schedules a popup alarm, 110 cancels one, 3
 * is ignored, and every other status posts a notification (13 also broadcasts first). Scheduled
 * popups are kept as a Gson-serialized DataArDetails list under the encrypted "ppdt" preference.
 * schedulePopup and cancelPopup both read and rewrite that list, so it is their shared state. The
 * alarm sends a broadcast to Popverfcast, and cancelPopup rebuilds an intent of the same shape and
 * request code to remove it.
 */
package com.sydalio.gymdiet.Cloudmsg

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import app.util.AppUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.sydalio.gymdiet.Activity.SplashActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.ComnMth.Vercast.Popverfcast
import com.sydalio.gymdiet.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

/**
 * Firebase hands each message to onMessageReceived. Every read, write and removal of the stored
 * popup list goes through the prefs instance of AppUtils.
 */
class Cldmsg() : FirebaseMessagingService() {
    val prefs = AppUtils()

    /**
     * Converts the data map to a JSONObject and dispatches on status. title and message are read
     * with getString, so if either is missing a JSONException is thrown; it is caught at the end
     * and the message is dropped. link and image_url default to "" when absent or JSON null, and
     * status defaults to 1, which falls to the notification branch.
     */
    override fun onMessageReceived(remotemsg: RemoteMessage) {
        val mydata: JSONObject

        try {
            mydata = JSONObject(remotemsg.data)
            // An empty data map has no fields to dispatch on, so the message is ignored.
            if (mydata.length() == 0) {
                return
            }
            val title: String? = mydata.getString("title")
            // Only the encoded space is decoded, so "Hi%20there" becomes "Hi there" and other
            // percent escapes stay as sent.
            val msg: String? = mydata.getString("message").replace("%20", " ")
            var link: String? = ""
            if (!mydata.isNull("link")) {
                link = mydata.getString("link")
            }
            var imgurl: String? = ""
            if (!mydata.isNull("image_url")) {
                imgurl = mydata.getString("image_url")
            }

            var status: Int = 1
            if (!mydata.isNull("status")) {
                // status arrives as text and is parsed. A non-numeric value throws
                // NumberFormatException, which is not a JSONException and so leaves this method.
                status = mydata.getString("status").toInt()
            }

            when (status) {
                421 -> {
                    // Only receivers registered for the vefRegReq action get the text; nothing is
                    // shown to the user here.
                    val registrationIntent = Intent("vefRegReq")
                    registrationIntent.putExtra("msg", msg)
                    sendBroadcast(registrationIntent)
                }
                111 -> {
                    // Fields map by letter: parama is popup_id, paramb the title, paramc the
                    // message, paramd for_user, parame the image URL, paramf the timer and paramg
                    // the link. schedulePopup and cancelPopup compare and copy fields by these
                    // same letters.
                    val popinfo = DataDetails()
                    popinfo.setParamb(title)
                    popinfo.setParamc(msg)
                    // for_user is read as an int and stored as text, so schedulePopup can compare
                    // it with "0", "1" or "2".
                    popinfo.setParamd(mydata.getInt("for_user").toString())
                    popinfo.setParama(mydata.getString("popup_id"))
                    popinfo.setParame(imgurl)
                    popinfo.setParamg(link)
                    popinfo.setParamf(mydata.getString("timer"))
                    schedulePopup(this, popinfo)
                }
                110 -> {
                    val id = mydata.getString("popup_id")
                    // Only the id is needed here; cancelPopup finds the stored entry with it and
                    // rebuilds the alarm's intent from that entry.
                    cancelPopup(this, id)
                }
                3 -> {
                    return
                }
                else -> {

                    // Status 13 sends the vefQueRes broadcast and then still falls through to the
                    // notification below.
                    if (status == 13) {
                        sendBroadcast(Intent("vefQueRes"))
                    }

                    if (!imgurl.equals("")) {
                        // Fetch the image first, then show the notification with it. get() waits
                        // for the download on the thread that delivers the message, never the main
                        // thread, so the picture is ready before notifying. A failed download
                        // gives null, and the notification shows without a picture.
                        val bitmap = BitmapDownloadTask(imgurl!!).execute().get()
                        // getString either returns a string or throws, and link and imgurl start
                        // as "", so these non-null assertions hold on this path.
                        showNotification(title!!, msg!!, bitmap, link!!, status)
                    } else {
                        showNotification(title!!, msg!!, null, link!!, status)
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Scans the stored list for the incoming popup_id, sets the alarm if the user rule holds, then
     * saves the list. matchedfound ends as 0 when no stored entry has the id, 1 when one has it
     * but another field differs, and 2 when an entry matches all seven fields. With 2 the method
     * returns before writing, with 0 the popup is appended, and with 1 the entry at matindx is
     * overwritten.
     */
    fun schedulePopup(context: Context, popinfo: DataDetails) {
        var matchedfound = 0
        var matindx = 0
        var storedPopups: DataArDetails
        // With no "ppdt" entry, matchedfound stays 0, so the popup counts as new and is stored in
        // a fresh list.
        if (prefs.readEncrypted(this, "ppdt") != null) {
            storedPopups = Gson().fromJson(prefs.readEncrypted(this, "ppdt").toString(), DataArDetails::class.java)
            if (storedPopups.getDatac() != null) {
                if (storedPopups.getDatac()!!.size > 0) {
                    for (it in storedPopups.getDatac()!!) {
                        if (it.getParama() == popinfo.getParama()) {
                            matchedfound = 1
                        }
                        // An entry identical in all seven fields means this popup is already
                        // stored, so the scan stops.
                        if (it.getParama() == popinfo.getParama() && it.getParamb() == popinfo.getParamb() && it.getParamc() == popinfo.getParamc() && it.getParamg() == popinfo.getParamg() && it.getParame() == popinfo.getParame() && it.getParamd()!!.equals(popinfo.getParamd()) && it.getParamf() == popinfo.getParamf()) {
                            matchedfound = 2
                            break
                        }
                        // matindx stops at the first entry with this id, which an update replaces.
                        if (matchedfound == 0) matindx = matindx + 1
                    }
                }
            }
        }

        try {
            // The alarm is set only when for_user suits the stored uid. With a uid, for_user must
            // be "1" or "2"; without one, it must be "0" or "2" and matchedfound must not be 2.
            // Any other value, such as "3", sets no alarm, yet the popup is still saved below.
            if (prefs.readEncrypted(this, "uid") != null && (popinfo.getParamd() == "1" ||  popinfo.getParamd() == "2") || prefs.readEncrypted(this, "uid") == null && (popinfo.getParamd() == "0" ||  popinfo.getParamd() == "2") && matchedfound != 2) {
                val format = SimpleDateFormat("HH:mm:ss")
                // Only the time of day comes from timer. A string not in HH:mm:ss makes parse
                // throw; the catch below then skips the alarm, but the popup is still stored.
                val alertTime = format.parse(popinfo.getParamf())

                var intent = Intent(context, Popverfcast::class.java)

                intent.putExtra("paramb", popinfo.getParamb())
                intent.putExtra("paramc", popinfo.getParamc())
                intent.putExtra("parame", popinfo.getParame())
                intent.putExtra("paramg", popinfo.getParamg())
                intent.putExtra("paramf", popinfo.getParamf())
                intent.putExtra("parama", popinfo.getParama())
                intent.putExtra("paramd", popinfo.getParamd())

                var bDate = popinfo.getParama()
                // popup_id must be a decimal integer. Otherwise parseInt throws, with the same
                // effect as a bad timer.
                var iDate = Integer.parseInt(bDate)

                // The numeric popup_id is the request code. cancelPopup must build an intent to
                // the same receiver with the same code, or am.cancel will not match this alarm.
                // Extras do not count when matching, so FLAG_UPDATE_CURRENT puts an updated
                // popup's values into the alarm Android already holds for this code.
                val pendingIntent = PendingIntent.getBroadcast(context, iDate, intent, PendingIntent.FLAG_UPDATE_CURRENT)

                val am = getSystemService(ALARM_SERVICE) as AlarmManager

                val now = Calendar.getInstance()

                val calendar = Calendar.getInstance()
                calendar.time = alertTime

                // The parsed time falls on the epoch day, so only its hour, minute and second are
                // copied onto today. If that moment is now or already past, the alarm moves to
                // tomorrow. At 18:00, for example, a timer of 09:30:00 fires at 09:30 tomorrow,
                // while 20:00:00 fires at 20:00 today.
                val calendarAlarm = Calendar.getInstance()

                calendarAlarm.timeInMillis = System.currentTimeMillis()

                calendarAlarm.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                calendarAlarm.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
                calendarAlarm.set(Calendar.SECOND, calendar.get(Calendar.SECOND))
                if (calendarAlarm.time.compareTo(now.time)<=0){
                    calendarAlarm.add(Calendar.DAY_OF_YEAR, 1);
                }

                when {
                    // From API 23 the alarm is exact, fires once and may fire while the device
                    // idles. Older versions get an inexact alarm that repeats daily from the same
                    // first time.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarAlarm.timeInMillis, pendingIntent)
                    else -> am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarAlarm.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
                }


            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }

        //Add it to sharedpref
        var details = DataArDetails()
        // savedDetails is used only when there is no stored list or it is empty; it then becomes
        // the new one-element list.
        var savedDetails: ArrayList<DataDetails> = ArrayList()
        if (matchedfound == 0) {
            if (prefs.readEncrypted(this, "ppdt") != null) {
                details = Gson().fromJson(prefs.readEncrypted(this, "ppdt").toString(), DataArDetails::class.java)
                if (details.getDatac() != null) {
                    if (details.getDatac()!!.size > 0) {
                        // A new id is appended, so earlier popups keep their order and positions.
                        details.getDatac()!!.add(popinfo)
                    } else {
                        savedDetails.add(popinfo)
                        details.setDatac(savedDetails)
                    }
                } else {
                    savedDetails.add(popinfo)
                    details.setDatac(savedDetails)
                }
            } else {
                savedDetails.add(popinfo)
                details.setDatac(savedDetails)
            }
        } else if (matchedfound == 1) {
            //update time
            if (prefs.readEncrypted(this, "ppdt") != null) {
                // The list is read again and the entry at matindx takes the incoming fields.
                // parama is not copied because it already equals the incoming id. A popup re-sent
                // with its timer moved from 08:00:00 to 09:00:00 keeps its place, and paramf
                // changes to the new time.
                details = Gson().fromJson(prefs.readEncrypted(this, "ppdt").toString(), DataArDetails::class.java)
                if (details.getDatac() != null) {
                    if (details.getDatac()!!.size > 0) {

                        details.getDatac()!!.get(matindx).setParamb(popinfo.getParamb())
                        details.getDatac()!!.get(matindx).setParamc(popinfo.getParamc())
                        details.getDatac()!!.get(matindx).setParame(popinfo.getParame())
                        details.getDatac()!!.get(matindx).setParamg(popinfo.getParamg())
                        details.getDatac()!!.get(matindx).setParamd(popinfo.getParamd())
                        details.getDatac()!!.get(matindx).setParamf(popinfo.getParamf())


                    } else {
                        savedDetails.add(popinfo)
                        details.setDatac(savedDetails)
                    }
                } else {
                    savedDetails.add(popinfo)
                    details.setDatac(savedDetails)
                }
            } else {
                savedDetails.add(popinfo)
                details.setDatac(savedDetails)
            }
        } else {
            // An identical stored popup leaves the list unwritten.
            return
        }

        // The whole list is serialized again and overwrites "ppdt".
        prefs.writeEncrypted(context, "ppdt", Gson().toJson(details))
    }

    /**
     * Finds the first stored entry whose parama equals the given id, cancels its alarm and removes
     * it from the list. The list is then written back, or "ppdt" is deleted when the list is
     * empty. An id that is not stored cancels nothing, but the list is still written back
     * unchanged. The loop ends right after the removal, so it never goes on over a list it has
     * just changed.
     */
    fun cancelPopup(context: Context, popinfo: String) {

        if (prefs.readEncrypted(this, "ppdt") != null) {
            val list = Gson().fromJson(prefs.readEncrypted(this, "ppdt").toString(), DataArDetails::class.java)
            if (list.getDatac() != null) {
                if (list.getDatac()!!.size > 0) {
                    val am = getSystemService(ALARM_SERVICE) as AlarmManager
                    for (it in list.getDatac()!!) {
                        if (it.getParama() == popinfo) {
                            val intent = Intent(context, Popverfcast::class.java)

                            intent.putExtra("paramb", it.getParamb())
                            intent.putExtra("paramc", it.getParamc())
                            intent.putExtra("parame", it.getParame())
                            intent.putExtra("paramg", it.getParamg())
                            intent.putExtra("paramf", it.getParamf())
                            intent.putExtra("parama", it.getParama())
                            intent.putExtra("paramd", it.getParamd())

                            var bDate = it.getParama()
                            var iDate = Integer.parseInt(bDate)

                            // With flags 0, getBroadcast returns the existing pending intent for
                            // this receiver and code, or an equal new one. Either matches the
                            // scheduled alarm in cancel.
                            val pendingIntent = PendingIntent.getBroadcast(context, iDate, intent, 0)

                            am.cancel(pendingIntent)
                            list.getDatac()!!.remove(it)
                            break
                        }
                    }
                    if (list.getDatac()!!.size == 0) {
                        prefs.removeEncrypted(this, "ppdt")
                    } else
                    {
                        prefs.writeEncrypted(context, "ppdt", Gson().toJson(list))
                    }
                }
            }
        }

    }

    /**
     * Downloads one image from the URL given at construction and decodes it with BitmapFactory.
     * The caller blocks on get() until doInBackground returns.
     */
    class BitmapDownloadTask(url: String) : AsyncTask<String, Void, Bitmap>() {

        private val imageUrl: String = url

        override fun doInBackground(vararg params: String): Bitmap? {
            try {
                val curl: URL
                var urlConnection: HttpURLConnection
                var inputStream: InputStream

                curl = URL(imageUrl)
                urlConnection = curl.openConnection() as HttpURLConnection
                urlConnection.doInput = true
                urlConnection.connect()

                inputStream = urlConnection.inputStream
                // use closes the stream after decoding, and also then disconnects. decodeStream
                // returns null for data it cannot decode, so a non-image response also yields no
                // picture.
                return inputStream.use { BitmapFactory.decodeStream(it) }.also { urlConnection.disconnect() }

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Reached after a malformed URL or any I/O failure. This includes an HTTP error
            // status, because reading inputStream then throws.
            return null
        }
    }

    /**
     * Builds and posts one notification. A tap opens link in a viewer when link is non-empty, and
     * otherwise opens SplashActivity with status passed as notification_type. A picture switches
     * on the big-picture style. On API 26 and up the noti01 channel is created before notify,
     * because a notification is not shown on a channel that does not exist. Calling this again for
     * an existing channel does not add a second one.
     */
    fun showNotification(title: String, messageBody: String, bitmap: Bitmap?, link: String, status: Int) {
        val tid = "noti01"
        val random = Random()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // messageBody is the message Received from API.
        val resultIntent = Intent(this, SplashActivity::class.java)
        resultIntent.putExtra("notification_type", status)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        var intent: Intent
        if (!link.equals(""))
        {
            // These flags open the link in its own document task with no history entry, apart from
            // the app's own screens.
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        } else {
            // status reaches an activity only on this path; with a link it is not passed anywhere.
            intent = resultIntent
        }

        // FLAG_ONE_SHOT lets this pending intent be sent only once. The tap and the "Download"
        // action share it. A random request code gives each notification its own, with its own
        // status.
        val resultPendingIntent = PendingIntent.getActivity(this, random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notification = NotificationCompat.Builder(this)
        notification.setSmallIcon(R.mipmap.ic_launcher)
        notification.setContentTitle(title)
        notification.setContentText(messageBody)
        notification.setAutoCancel(true)
        notification.setChannelId(tid)
        notification.setSound(soundUri)
        notification.setContentIntent(resultPendingIntent)

        if (bitmap != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
            bigPictureStyle.bigPicture(bitmap)
            notification.setStyle(bigPictureStyle)

        }

        if (!link.equals(""))
        {
            // The Download action fires the same pending intent as the tap, so it is added only
            // when there is a link to open.
            notification.addAction(R.mipmap.ic_launcher, "Download", resultPendingIntent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(tid, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // The id is random from 0 to 100, so notifications usually stack. A repeated id replaces
        // the earlier notification if it is still showing.
        notificationManager.notify(random.nextInt(101), notification.build())

        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 500 milliseconds
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // VibrationEffect exists from API 26; older versions take the plain duration in
            // milliseconds.
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500)
        }

    }


}

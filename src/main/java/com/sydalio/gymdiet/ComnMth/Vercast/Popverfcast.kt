/*
 * Receives alarm broadcasts, posts a notification for each and, on API 23 and up, sets an exact
 * alarm for the same alert one day later. The title, message, image URL, link, time, id and type
 * arrive as string extras. With an image URL, PopupPostTask is handed this receiver and builds the
 * notification on a worker thread. Without one, showNotification runs at once. showNotification
 * reads the context field, so onReceive must set that field before anything that reaches
 * showNotification.
 */
package com.sydalio.gymdiet.ComnMth.Vercast

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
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
import app.util.PopupPostTask
import com.sydalio.gymdiet.Activity.SplashActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

class Popverfcast : BroadcastReceiver() {
    /**
     * Assigned at the start of onReceive. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    private val appUtils = AppUtils()

    fun showNotification(title: String?, message: String?, icon: Bitmap?, link: String?, notificationType: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The default target is SplashActivity with notification_type. A non-empty link replaces
        // the whole intent with ACTION_VIEW on that URI, so notification_type is then not sent.
        var notificationIntent: Intent = Intent(context, SplashActivity::class.java)
        notificationIntent.putExtra("notification_type", notificationType)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (link != "" && link != null) {
            val uri = Uri.parse(link)
            notificationIntent = Intent(Intent.ACTION_VIEW, uri)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        }
        // Every notification gets a random request code, so each has its own intent;
        // FLAG_ONE_SHOT lets it be sent once.
        val pendingIntent = PendingIntent.getActivity(context, Random().nextInt(), notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The channel is not passed to the constructor. It is set through setChannelId("noti01")
        // below.
        val notiBuilder = NotificationCompat.Builder(context)
        notiBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notiBuilder.setContentTitle(title)
        notiBuilder.setContentText(message)
        notiBuilder.setAutoCancel(true)
        notiBuilder.setChannelId("noti01")
        notiBuilder.setSound(soundUri)
        notiBuilder.setContentIntent(pendingIntent)
        if (icon != null) {
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
            bigPictureStyle.bigPicture(icon)
            notiBuilder.setStyle(bigPictureStyle)
        }
        // The Download action reuses the content intent, so it opens the same link as tapping the
        // notification body.
        if (link != null && link != "") {
            notiBuilder.addAction(R.mipmap.ic_launcher, "Download", pendingIntent)
        }
        val sdkInt = Build.VERSION.SDK_INT
        // The channel is created on every call from Android O. Creating an id that already exists
        // leaves the importance it was first given.
        if (sdkInt >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("noti01", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // The id is drawn from 0 to 100. A new notification that draws the id of one still showing
        // replaces it.
        notificationManager.notify(Random().nextInt(101), notiBuilder.build())
        // Every notification vibrates for 500 ms. VibrationEffect is used from Android O and the
        // plain duration overload below it.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (sdkInt >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        val title = intent.getStringExtra("paramb")
        val message = intent.getStringExtra("paramc")
        val imageUrl = intent.getStringExtra("parame")
        val link = intent.getStringExtra("paramg")
        val time = intent.getStringExtra("paramf")
        val id = intent.getStringExtra("parama")
        val type = intent.getStringExtra("paramd")
        // With an image URL the notification is built by PopupPostTask on a thread of its own, so
        // the download never holds the main thread; without one it is shown at once with 111 as
        // notification_type.
        if (imageUrl != "" && imageUrl != null) {
            // goAsync keeps the broadcast alive until pending.finish() runs after
            // PopupPostTask.run returns. Meanwhile the rescheduling below goes on in this call.
            val pending = goAsync()
            Thread { PopupPostTask(this, title, message, imageUrl, link).run(); pending.finish() }.start()
        } else {
            showNotification(title, message, null, link, 111)
        }
        //call next day
        val reDa = intent.getStringExtra("redrem") ?: ""
        val sdkInt = Build.VERSION.SDK_INT
        // setExactAndAllowWhileIdle exists from API 23 (M), so below that no next-day alarm is
        // set.
        if (sdkInt >= Build.VERSION_CODES.M && reDa == "") {
            val details = DataDetails()
            details.paramb = title
            details.paramc = message
            details.paramd = type
            details.parama = id
            details.parame = imageUrl
            details.paramg = link
            details.paramf = time
            try {
                // Same audience rule as the boot receiver: "2" suits everyone, "1" needs a stored
                // uid and "0" needs none.
                if (appUtils.readEncrypted(context, "uid") != null && (details.paramd == "1" || details.paramd == "2") || appUtils.readEncrypted(context, "uid") == null && (details.paramd == "0" || details.paramd == "2")) {
                    if (sdkInt >= Build.VERSION_CODES.M) {
                        val alertTime = SimpleDateFormat("HH:mm:ss").parse(details.paramf)
                        val intents = Intent(context, Popverfcast::class.java)
                        intents.putExtra("paramb", details.paramb)
                        intents.putExtra("paramc", details.paramc)
                        intents.putExtra("parame", details.parame)
                        intents.putExtra("paramg", details.paramg)
                        intents.putExtra("paramf", details.paramf)
                        intents.putExtra("parama", details.parama)
                        // A null type becomes the string "null", which matches none of "0", "1" or
                        // "2". The next receive of that alarm therefore schedules nothing further.
                        intents.putExtra("paramd", details.paramd.toString())
                        // The request code is parama as an integer, the same number the boot
                        // receiver uses for this entry. Missing or non-numeric ids throw and are
                        // caught below.
                        val pendingIntent = PendingIntent.getBroadcast(context, details.parama!!.toInt(), intents, 0)
                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val timeCal = Calendar.getInstance()
                        timeCal.time = alertTime
                        val target = Calendar.getInstance()
                        target.timeInMillis = System.currentTimeMillis()
                        target.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY))
                        target.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE))
                        target.set(Calendar.SECOND, timeCal.get(Calendar.SECOND))
                        // Unlike the boot path, a day is always added. An alert with paramf
                        // "07:30:00" that fires at 07:30 is set for 07:30 the next day, and it is
                        // exact and allowed to fire while idle.
                        target.add(Calendar.DAY_OF_YEAR, 1)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.timeInMillis, pendingIntent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Downloads url and decodes it into a Bitmap in doInBackground. The params passed to execute
     * are ignored. It returns null on a malformed URL or an I/O error, and decodeStream also gives
     * null for data it can't decode.
     */
    class ImageDownloadTask(// AsyncTask to download image from url
            private var url: String) : AsyncTask<String, Void, Bitmap?>() {

        override fun doInBackground(vararg params: String?): Bitmap? {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val imgInputStream = conn.inputStream
                // use closes the stream after decoding, and only then is the connection
                // disconnected.
                return imgInputStream.use { BitmapFactory.decodeStream(it) }.also { conn.disconnect() }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }
    }

    companion object {
        const val DEFAULT_TYPE = 0
    }
}

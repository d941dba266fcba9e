/*
 * After the device boots, re-registers daily alarms for the entries kept in encrypted storage
 * under "ppdt". The stored JSON is parsed into DataArDetails. Each datac entry whose paramd suits
 * the current login state gets an inexact repeating alarm at its paramf time of day. That alarm
 * broadcasts to Popverfcast with the title, message, image URL and link as extras. The entry's
 * parama, read as an integer, is the request code, so entries with different parama get separate
 * PendingIntents.
 */
package com.sydalio.gymdiet.ComnMth.Vercast

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppUtils
import com.google.gson.Gson
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import java.text.SimpleDateFormat
import java.util.Calendar

class Apivefcast : BroadcastReceiver() {
    private val appUtils = AppUtils()
    override fun onReceive(context: Context?, intent: Intent?) {
        // ACTION_BOOT_COMPLETED
        if (intent != null && intent.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            // readEncrypted is called again for the parse and for each entry's audience check. Its
            // result is not kept.
            if (appUtils.readEncrypted(context, "ppdt") != null) {
                val dataArArray = Gson().fromJson(appUtils.readEncrypted(context, "ppdt").toString(), DataArDetails::class.java)
                if (dataArArray.datac != null) {
                    if (dataArArray.datac!!.size > 0) {
                        for (details in dataArArray.datac!!) {
                            try {
                                // Audience rule: with "uid" stored, paramd "1" or "2" qualifies,
                                // and without it "0" or "2". So "2" always qualifies, and paramd
                                // "1" with no uid is skipped.
                                if (appUtils.readEncrypted(context, "uid") != null && (details.paramd == "1" || details.paramd == "2") || appUtils.readEncrypted(context, "uid") == null && (details.paramd == "0" || details.paramd == "2")) {
                                    // A paramf that doesn't match HH:mm:ss, or a parama that isn't
                                    // a number, throws. The catch below covers one entry at a
                                    // time, so the remaining entries are still scheduled.
                                    val time = SimpleDateFormat("HH:mm:ss").parse(details.paramf)
                                    val intents = Intent(context, Popverfcast::class.java)
                                    intents.putExtra("paramb", details.paramb)
                                    intents.putExtra("paramc", details.paramc)
                                    intents.putExtra("parame", details.parame)
                                    intents.putExtra("paramg", details.paramg)
                                    // parama as the request code means a later registration with
                                    // the same number and an equal intent refers to the same
                                    // alarm.
                                    val pendingIntent = PendingIntent.getBroadcast(context, details.parama!!.toInt(), intents, 0)
                                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                    val timeCal = Calendar.getInstance()
                                    timeCal.time = time
                                    val target = Calendar.getInstance()
                                    target.timeInMillis = System.currentTimeMillis()
                                    // Only the time of day comes from paramf. A time already
                                    // past today, "07:30:00" read at 09:00, first fires tomorrow.
                                    target.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY))
                                    target.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE))
                                    target.set(Calendar.SECOND, timeCal.get(Calendar.SECOND))
                                    if (target.timeInMillis <= System.currentTimeMillis()) target.add(Calendar.DAY_OF_YEAR, 1)
                                    // Inexact repeating: the system may shift each delivery, and
                                    // the alarm repeats every INTERVAL_DAY and wakes the device.
                                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, target.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }
}

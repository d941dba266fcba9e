/*
 * Exercises push messages and scheduled popups through the Cldmsg messaging service, the
 * Popverfcast broadcast and the boot broadcast. Results are observed through Robolectric's shadow
 * alarm and notification managers. A message with "status" 111 is stored as a DataDetails in the
 * encrypted "ppdt" list and armed as an alarm whose request code is the popup id, while "status"
 * 110 cancels that id. A local HttpServer serves an image so notifications can be checked for the
 * big-picture style. A latch can hold that response back to show the download never blocks the
 * main looper. Timers are built from the current clock, so they fall just before or after now.
 */
package com.sydalio.gymdiet

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.util.AppUtils
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.Cloudmsg.Cldmsg
import com.sydalio.gymdiet.ComnMth.Vercast.Popverfcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushPopupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val utils = AppUtils()
    private var http: HttpServer? = null
    /**
     * These getters read the shadows on every access, so each assertion sees the current alarms
     * and notifications.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val bigPicture = Notification.BigPictureStyle::class.java.name

    /**
     * Referencing TestSupport runs its initialization before each test, since this class otherwise
     * never uses it.
     */
    @Before fun keystore() { TestSupport.hashCode() }
    @After fun stop() { http?.stop(0) }

    private fun push(service: Cldmsg, vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))
    /**
     * Builds a status 111 popup whose title and message are derived from its id.
     */
    private fun popup(id: String, type: String, timer: String) = arrayOf("status" to "111", "title" to "T$id", "message" to "m$id",
        "popup_id" to id, "for_user" to type, "timer" to timer)
    private fun cancel(id: String) = arrayOf("status" to "110", "title" to "", "message" to "", "popup_id" to id)
    /**
     * Fails if the stored list or its datac is absent.
     */
    private fun stored() = Gson().fromJson(utils.readEncrypted(app, "ppdt").toString(), DataArDetails::class.java).datac!!
    /**
     * single fails on zero or several matches, so it also proves that an id never has two alarms.
     */
    private fun alarmOf(id: Int) = alarms.single { shadowOf(it.operation).requestCode == id }
    /**
     * Local HH:mm:ss of now plus the offset, in the same form as the popup timers.
     */
    private fun clock(offsetMs: Long) = SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis() + offsetMs)
    /**
     * Runs queued main-looper work, such as broadcast delivery.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A 1x1 PNG served on 127.0.0.1, once [gate] opens (at most 5 s). */
    private fun pngUrl(gate: CountDownLatch = CountDownLatch(0)): String {
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
        // Port 0 binds any free port, and the chosen port is read back for the URL.
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler waits on the gate before answering. The default latch of zero lets it
            // answer at once.
            createContext("/p.png") { gate.await(5, TimeUnit.SECONDS); it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
        return "http://127.0.0.1:${http!!.address.port}/p.png"
    }

    @Test
    fun pushMessageOfEachStatus() {
        val service = Robolectric.buildService(Cldmsg::class.java).create().get()
        // Messages arrive on a worker thread, which also waits for the image: nothing is left to the main thread.
        Thread { push(service, "title" to "Hi", "message" to "a%20b", "link" to "https://example.com/x", "image_url" to pngUrl()) }
            .apply { start(); join() }
        val note = notes.single()
        // The %20 in the message shows as a space in the notification text.
        assertEquals("a b", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The link becomes the data of the notification's content intent.
        assertEquals("https://example.com/x", shadowOf(note.contentIntent).savedIntent.dataString)
        assertEquals(bigPicture, note.extras.getString(Notification.EXTRA_TEMPLATE))

        push(service, "title" to "Q", "message" to "answered", "status" to "13")
        push(service, "title" to "R", "message" to "register", "status" to "421")
        push(service, "title" to "S", "message" to "quiet", "status" to "3")
        push(service)
        // Only statuses 13 and 421 broadcast, and 421 passes its message under "msg". By the text
        // set below, status 13 also notifies, while 421, 3 and the empty push post no text.
        assertEquals(listOf("vefQueRes", "vefRegReq"), shadowOf(app).broadcastIntents.map { it.action })
        assertEquals("register", shadowOf(app).broadcastIntents[1].getStringExtra("msg"))
        assertEquals(setOf("a b", "answered"), notes.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())

        // Two notifications without a link: each tap opens the splash with its own status.
        val taps = listOf("1", "5").map {
            // Clearing first lets single pick out this push's notification.
            app.getSystemService(NotificationManager::class.java).cancelAll()
            push(service, "title" to "N", "message" to "n", "status" to it)
            notes.single().contentIntent
        }
        // Each content intent starts the splash with its own status as the int
        // "notification_type".
        assertEquals(listOf(1, 5), taps.map { it.send(); shadowOf(app).nextStartedActivity.getIntExtra("notification_type", 0) })
    }

    @Test
    fun popupAlarmNotifiesWithItsImageAndArmsTheNextDay() {
        // A timer equal to now makes the next firing fall tomorrow.
        val timer = clock(0)
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        val gate = CountDownLatch(1)
        // The intent carries the fields of a stored popup, with id 9 in parama and the time in
        // paramf.
        val alarm = Intent(app, Popverfcast::class.java).putExtra("paramb", "Pop").putExtra("paramc", "today")
            .putExtra("parame", pngUrl(gate)).putExtra("paramg", "https://example.com/p").putExtra("paramf", timer)
            .putExtra("parama", "9").putExtra("paramd", "0")
        app.sendBroadcast(alarm)
        idle()
        // The image is still on its way, and the main thread is free.
        assertTrue(notes.isEmpty())
        // Releasing the image lets the download finish and the notification post.
        gate.countDown()
        TestSupport.waitFor("the popup") { notes.isNotEmpty() }
        val note = notes.single()
        assertEquals("Pop", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(bigPicture, note.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("https://example.com/p", shadowOf(note.contentIntent).savedIntent.dataString)
        // It is re-armed about one day later, within 2 s, under request code 9, and keeps the same
        // timer.
        assertEquals(next / 1000.0, alarmOf(9).triggerAtTime / 1000.0, 2.0)
        assertEquals(timer, shadowOf(alarmOf(9).operation).savedIntent.getStringExtra("paramf"))
    }

    @Test
    fun bootReArmsTheStoredPopupsTheUidAllows() {
        val list = DataArDetails()
        // Three stored popups of types 0, 1 and 2 get ids 1, 2 and 3.
        list.datac = ArrayList(listOf("0", "1", "2").mapIndexed { i, type ->
            DataDetails().apply { parama = "${i + 1}"; paramd = type; paramf = "07:30:00"; paramb = "T$i" }
        })
        utils.writeEncrypted(app, "ppdt", Gson().toJson(list))
        utils.writeEncrypted(app, "uid", "u1")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // With a uid stored, boot arms ids 2 and 3, that is types 1 and 2, and skips type 0.
        assertEquals(listOf(2, 3), alarms.map { shadowOf(it.operation).requestCode }.sorted())
        assertEquals("T1", shadowOf(alarmOf(2).operation).savedIntent.getStringExtra("paramb"))
        // Re-armed popups repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmOf(2).interval)
    }

    @Test
    fun uidRuleChoosesTheTypesThatGetAnAlarm() {
        val service = Robolectric.buildService(Cldmsg::class.java).create().get()
        listOf("0", "1", "2").forEach { push(service, *popup("1$it", it, "08:00:00")) }
        utils.writeEncrypted(app, "uid", "u1")
        listOf("0", "1", "2").forEach { push(service, *popup("2$it", it, "08:00:00")) }
        // Without a uid, types 0 and 2 are armed (ids 10 and 12). With uid u1, types 1 and 2 are
        // armed (ids 21 and 22).
        assertEquals(listOf(10, 12, 21, 22), alarms.map { shadowOf(it.operation).requestCode }.sorted())
        // Entries are stored whether or not they were armed.
        assertEquals(listOf("10", "11", "12", "20", "21", "22"), stored().map { it.parama })
    }

    @Test
    fun popupTimePassedTodayFiresTomorrow() {
        val service = Robolectric.buildService(Cldmsg::class.java).create().get()
        val now = System.currentTimeMillis()
        push(service, *popup("1", "0", clock(-120_000)))
        push(service, *popup("2", "0", clock(120_000)))
        // A timer two minutes past arms at now plus one day minus 120,000 ms. One two minutes
        // ahead arms at now plus 120,000 ms. Both are checked within 2 s.
        assertEquals((now + 86_400_000 - 120_000) / 1000.0, alarmOf(1).triggerAtTime / 1000.0, 2.0)
        assertEquals((now + 120_000) / 1000.0, alarmOf(2).triggerAtTime / 1000.0, 2.0)
    }

    @Test
    fun storedListAfterScheduleUpdateAndCancel() {
        val service = Robolectric.buildService(Cldmsg::class.java).create().get()
        // One and two hours ahead, so both fire today.
        val (first, later) = clock(3_600_000) to clock(7_200_000)
        push(service, *popup("5", "0", first))
        // Pushing the same popup twice leaves a single stored entry.
        push(service, *popup("5", "0", first))
        push(service, *popup("7", "2", "09:00:00"))
        val firstTrigger = alarmOf(5).triggerAtTime
        // The update replaces entry 5 in place with a new title and time. This moves its trigger
        // one hour, or 3,600,000 ms, later.
        push(service, *popup("5", "0", later), "title" to "New")
        assertEquals(listOf("5" to later, "7" to "09:00:00"), stored().map { it.parama to it.paramf })
        assertEquals(firstTrigger + 3_600_000.0, alarmOf(5).triggerAtTime.toDouble(), 2000.0)
        // The alarm carries the update: it shows the new title and re-arms at the new time.
        alarmOf(5).operation!!.send()
        idle()
        assertEquals("New", notes.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(later, SimpleDateFormat("HH:mm:ss").format(alarmOf(5).triggerAtTime))

        // Cancelling removes both the stored entry and its alarm.
        push(service, *cancel("5"))
        assertEquals(listOf("7"), stored().map { it.parama })
        assertEquals(listOf(7), alarms.map { shadowOf(it.operation).requestCode })
        push(service, *cancel("7"))
        // Once the last entry is removed, the store is gone and reading it gives null.
        assertNull(utils.readEncrypted(app, "ppdt"))
        assertEquals(0, alarms.size)
    }
}

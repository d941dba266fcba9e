/*
 * Covers the liked-quotes, saved-images and info screens with Robolectric. Each screen is built
 * from a hand-off intent against a test server whose "dataa" config holds one ad entry carrying
 * the given "paraml". The banner check looks for an AdView inside llBannerContainer. Liked quotes
 * come from the encrypted "fqlst" store written through AppUtils. Saved images are real files in a
 * GymDiet folder on external storage that are shared through FileProvider, so shared URIs are
 * resolved back to display names through the content resolver.
 */
package com.sydalio.gymdiet

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.SaveClickListener
import app.util.AppUtils
import com.facebook.ads.AdView
import com.google.gson.JsonArray
import com.sydalio.gymdiet.Activity.InfoActivity
import com.sydalio.gymdiet.Activity.LikeActivity
import com.sydalio.gymdiet.Activity.ReadActivity
import com.sydalio.gymdiet.Activity.SaveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LikeSaveInfoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests create this folder themselves, because a missing folder is one of the tested cases.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "GymDiet")

    private fun server(paraml: String): BackendServer = TestSupport.server().apply {
        config.add("dataa", JsonArray().apply { add(TestSupport.adEntry("paraml" to paraml)) })
    }

    private fun <T : android.app.Activity> start(server: BackendServer, screen: Class<T>): T =
        Robolectric.buildActivity(screen, TestSupport.handOff(server, screen)).setup().get()

    private fun row(list: RecyclerView, position: Int, id: Int): View {
        // RecyclerView makes no view holders until it is measured and laid out, so an explicit
        // 1000x2000 layout makes the row findable. A position with no holder fails on the !!.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** The name of the file that an app receiving [uri] finds behind it. */
    private fun shared(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!
        .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) }

    /** FileProvider keeps the storage root it first read, and each test has its own. */
    @Before
    fun freshProviderRoots() = FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    private fun hasBanner(screen: android.app.Activity) =
        screen.findViewById<ViewGroup>(R.id.llBannerContainer).let { c -> (0 until c.childCount).any { c.getChildAt(it) is AdView } }

    @Test
    fun likedQuotesAreListedWithTheirBannerAndARowOpensTheReadScreen() {
        // With nothing stored, the empty view shows and the list is hidden.
        val none = start(server("0"), LikeActivity::class.java)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.noDataView).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.rvLikeQuotes).visibility)
        assertTrue(!hasBanner(none))

        // One liked quote with id q7 is stored before the screen is built.
        AppUtils().writeEncrypted(app, "fqlst", """{"dataa":[{"parama":"q7","paramb":"Liked quote","paramc":""}]}""")
        val server = server("1")
        val like = start(server, LikeActivity::class.java)
        assertEquals(View.GONE, like.findViewById<View>(R.id.noDataView).visibility)
        assertTrue(hasBanner(like))
        val rows = like.findViewById<RecyclerView>(R.id.rvLikeQuotes)
        row(rows, 0, R.id.rl_card_main).performClick()
        val readIntent = shadowOf(app).nextStartedActivity
        // The tapped card hands ReadActivity the quote's id, not its list index: "position" holds
        // q7.
        assertEquals("true" to "q7", readIntent.getStringExtra("from_fav_quotes") to readIntent.getStringExtra("position"))
        // The same intent is replayed into a real ReadActivity, which finds the quote text from
        // it.
        val read = Robolectric.buildActivity(ReadActivity::class.java, readIntent).setup().get()
        assertEquals("Liked quote", read.findViewById<TextView>(R.id.tvQuote).text.toString())
        server.stop()
    }

    @Test
    fun savedImagesAreListedNewestFirstAndATapOpensTheShareDialog() {
        dir.mkdirs()
        // Modification times of 1,000,000 and 2,000,000 ms make b.png newer, so it must come
        // first.
        val old = File(dir, "a.png").apply { writeBytes(byteArrayOf(1)); setLastModified(1_000_000) }
        val new = File(dir, "b.png").apply { writeBytes(byteArrayOf(1)); setLastModified(2_000_000) }
        val server = server("1")
        val save = start(server, SaveActivity::class.java)
        assertEquals(listOf(new.absolutePath, old.absolutePath), save.quotesImageList)
        // Position 1 is therefore a.png, which the share intent must carry.
        row(save.findViewById(R.id.rvSavedQuotes), 1, R.id.card_view_top).performClick()
        assertTrue(save.alertDialog!!.isShowing)
        save.alertDialog!!.findViewById<View>(R.id.btnWp).performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("a.png", shared(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!))
        server.stop()
    }

    @Test
    fun listSortedFilesIsNewestFirstAndAnEmptyOrMissingFolderShowsNoData() {
        val server = server("0")
        // The folder does not exist yet, so this covers the missing case before the empty one.
        val missing = start(server, SaveActivity::class.java)
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.noDataView).visibility)
        dir.mkdirs()
        val empty = start(server, SaveActivity::class.java)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.noDataView).visibility)
        // Times of 2, 3 and 1 million ms sort newest first as q3, q2, q1, which are indices 1, 0
        // and 2 of files.
        val files = listOf(2L, 3L, 1L).map { t -> File(dir, "q$t.png").apply { createNewFile(); setLastModified(t * 1_000_000) } }
        assertEquals(listOf(files[1], files[0], files[2]), empty.listSortedFiles(dir).toList())
        server.stop()
    }

    @Test
    fun theFourShareModesSendTheirIntentsAndToastWhenTheAppIsMissing() {
        dir.mkdirs()
        val image = File(dir, "a.png").apply { writeBytes(byteArrayOf(1)) }
        val server = server("0")
        val save = start(server, SaveActivity::class.java)
        // Runs modes 0 to 3 on image 0. The first three target an app package, and the last is a
        // chooser without one.
        val sent = (0..3).map { SaveClickListener(save, 0, it).onClick(null); shadowOf(app).nextStartedActivity }
        assertEquals(listOf("com.whatsapp", "com.instagram.android", "com.facebook.orca", null), sent.map { it.`package` })
        assertEquals(listOf(Intent.ACTION_SEND, "com.instagram.share.ADD_TO_STORY", Intent.ACTION_SEND, Intent.ACTION_CHOOSER), sent.map { it.action })
        // The third mode carries the file as EXTRA_STREAM, while the second carries it as the
        // intent data.
        assertEquals("a.png", shared(sent[2].getParcelableExtra(Intent.EXTRA_STREAM)!!))
        assertEquals("a.png", shared(sent[1].data!!))
        // From here on, startActivity throws when no activity resolves the intent, so the three
        // app-targeted modes fall back to their not-installed toast.
        shadowOf(app).checkActivities(true)
        val toasts = (0..2).map { SaveClickListener(save, 0, it).onClick(null); ShadowToast.getTextOfLatestToast() }
        assertEquals(listOf("WhatsApp", "Instagram", "Facebook").map { "$it have not been installed." }, toasts)
        server.stop()
    }

    @Test
    fun infoBackFinishesWithTheSlideAnimation() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        info.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(info.isFinishing)
        // Back finishes with a slide that enters from the left and leaves to the right.
        assertEquals(R.anim.from_left_in to R.anim.from_right_out,
            shadowOf(info).pendingTransitionEnterAnimationResourceId to shadowOf(info).pendingTransitionExitAnimationResourceId)
    }
}

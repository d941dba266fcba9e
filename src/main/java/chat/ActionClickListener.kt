/*
 * Handles a tap on one row of two kinds of list, and the constructor that was used decides which.
 * For a saved image it builds a dialog on SaveActivity that shows the image file at the row's
 * position and wires four share buttons to SaveClickListener. For a read list it opens the row
 * through ReadListAdapter.createReadIntent. On the home list with ad details present, it may first
 * try an interstitial and park the intent in HomeActivity.pendingIntent instead of starting it.
 * The owner, position and branch are fixed when the listener is built.
 */
package chat

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import app.ad.AdManager
import app.ui.SaveClickListener
import com.sydalio.gymdiet.Activity.HomeActivity
import com.sydalio.gymdiet.Activity.ReadActivity
import com.sydalio.gymdiet.Activity.SaveActivity
import com.sydalio.gymdiet.R
import java.util.Objects

class ActionClickListener : View.OnClickListener {
    /**
     * Set only by the constructors: 0 for SavedImageAdapter, 1 for ReadListAdapter. Any value
     * other than 0 takes the else branch, which casts owner to ReadListAdapter.
     */
    private val kind: Int
    /**
     * Held as Any. Each branch of onClick casts it back to the adapter type that matches kind.
     */
    private val owner: Any
    private val position: Int
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val adapterInstance = owner as SavedImageAdapter
                val activity = adapterInstance.activity as SaveActivity
                Objects.requireNonNull(activity)
                run {
                    val layoutInflater = LayoutInflater.from(activity)
                    val dialogView = layoutInflater.inflate(R.layout.dia_read_status, null)
                    // The builder and the dialog are kept in fields on the activity rather than in
                    // locals, and each tap replaces them.
                    activity.alertBuilder = AlertDialog.Builder(activity).apply {
                        setView(dialogView)
                    }
                    val quote_img: ImageView = dialogView.findViewById(R.id.ivQuoteImage)
                    val btnWp: ImageButton = dialogView.findViewById(R.id.btnWp)
                    val btnFb: ImageButton = dialogView.findViewById(R.id.btnFb)
                    val btnInsta: ImageButton = dialogView.findViewById(R.id.btnInsta)
                    val btnShare: ImageButton = dialogView.findViewById(R.id.btnShare)
                    val builder: AlertDialog.Builder = activity.alertBuilder!!
                    activity.alertDialog = builder.create()
                    // A transparent window background lets only the shapes drawn by
                    // dia_read_status show, not the default dialog frame.
                    activity.alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    activity.alertDialog!!.setCancelable(true)
                    activity.alertDialog!!.show()
                    // Each quotesImageList entry is a file path. createFromPath returns null when
                    // the file is missing or can't be decoded, and the image view then shows
                    // nothing.
                    val image = Drawable.createFromPath(activity.quotesImageList[position])
                    quote_img.setImageDrawable(image)
                    // The third argument tells the buttons apart: 0 WhatsApp button, 1 Instagram,
                    // 2 Facebook, 3 generic share. Instagram has 1 and Facebook 2, which differs
                    // from the order the views are looked up in.
                    btnWp.setOnClickListener(SaveClickListener(activity, position, 0))
                    btnInsta.setOnClickListener(SaveClickListener(activity, position, 1))
                    btnFb.setOnClickListener(SaveClickListener(activity, position, 2))
                    btnShare.setOnClickListener(SaveClickListener(activity, position, 3))
                }
            }

            else -> {
                val adapterInstance = owner as ReadListAdapter
                // Ad handling applies only to the home list.
                if (adapterInstance.isHomeList) {
                    val adDetails = (adapterInstance.activity as HomeActivity).adDetails
                    if (adDetails != null) {
                        // readStarted works as a one-shot gate: it is cleared before anything
                        // else. While it is false, a tap on the home list with ad details present
                        // does nothing at all.
                        if (adapterInstance.readStarted) {
                            adapterInstance.readStarted = false
                            // paramd "0" together with isAdRetryAllowed(..., 1) opens the row at
                            // once with mode 0. In every other case an interstitial is tried.
                            if (adDetails.paramd == "0" &&
                                    adapterInstance.appUtils.isAdRetryAllowed(adapterInstance.activity, (adapterInstance.activity as HomeActivity).adDetails!!, 1)) {
                                val nextActivityIntent = adapterInstance.createReadIntent(position, 0)
                                nextActivityIntent?.let {
                                    adapterInstance.activity.startActivity(it)
                                }
                            } else {
                                // When showInterstitial returns true, the intent is built with
                                // mode 1 and only stored on HomeActivity, not started here. When
                                // it returns false, the row opens at once with mode 0.
                                if (AdManager.showInterstitial()) {
                                    val pendIntent = adapterInstance.createReadIntent(position, 1)
                                    if (pendIntent != null) {
                                        val activity = adapterInstance.activity as HomeActivity
                                        Objects.requireNonNull(activity)
                                        activity.pendingIntent = pendIntent
                                    }
                                } else {
                                    val nextActivityIntent = adapterInstance.createReadIntent(position, 0)
                                    nextActivityIntent?.let {
                                        adapterInstance.activity.startActivity(it)
                                    }
                                }
                            }
                        }
                    } else {
                        // With no ad details the row opens directly. A null intent means nothing
                        // happens.
                        adapterInstance.createReadIntent(position, 0)?.let {
                            adapterInstance.activity.startActivity(it)
                        }
                    }
                } else {
                    // Outside the home list, ReadActivity is started directly. The extras of the
                    // current activity are copied over, "position" carries the item's parama
                    // rather than the list index, and "from_fav_quotes" is the string "true".
                    val intent = Intent(adapterInstance.activity, ReadActivity::class.java)
                    adapterInstance.appUtils.copyIntentExtras(intent, adapterInstance.activity.intent)
                    intent.putExtra("position", adapterInstance.quotesDetails.dataa!![position].parama)
                    intent.putExtra("from_fav_quotes", "true")
                    adapterInstance.activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Saved-image rows: kind 0.
     */
    constructor(owner: SavedImageAdapter, position: Int) {
        kind = 0
        this.owner = owner
        this.position = position
    }

    /**
     * Read-list rows: kind 1.
     */
    constructor(owner: ReadListAdapter, position: Int) {
        kind = 1
        this.owner = owner
        this.position = position
    }
}

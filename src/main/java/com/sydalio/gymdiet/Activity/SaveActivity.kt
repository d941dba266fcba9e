/*
 * Shows the images saved in an app-named folder on external storage in a two-column grid, newest
 * first, and shares a chosen image with another app. onCreate parses ad settings from the "adset"
 * intent extra and picks one matching entry. It then inflates the layout, lists the folder, and
 * switches between the loading view, the grid and the no-data view. A banner loads last, only if a
 * matching entry was found and its checks pass. shareImage turns a file path into a FileProvider
 * content URI and sends it to one of three app packages or to the system chooser.
 */
package com.sydalio.gymdiet.Activity

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ad.AdManager
import app.util.AppUtils
import chat.SavedImageAdapter
import com.google.gson.Gson
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails
import com.sydalio.gymdiet.R

import kotlinx.android.synthetic.main.act_save.*

import java.io.File
import java.util.ArrayList
import java.util.Collections

class SaveActivity : AppCompatActivity(), View.OnClickListener {
    lateinit var gson: Gson
    lateinit var Comnst: AppUtils
    lateinit var quotesImageList: ArrayList<String>
    lateinit var savedFiles: Array<File>
    lateinit var loadapp: DataArDetails
    var dataDetails: DataDetails? = null
    /**
     * Orders files by last-modified time, oldest first; Long.compare avoids the overflow that
     * subtracting two timestamps could cause.
     */
    internal class FileTimeComparator : Comparator<File?> {
        override fun compare(o1: File?, o2: File?): Int {
            return java.lang.Long.compare(o1!!.lastModified(), o2!!.lastModified())
        }
    }

    // Files of the directory, newest first
    fun listSortedFiles(file: File): Array<File> {
        val files: Array<File> = file.listFiles()
        val sortedFiles: List<File> = files.toList()
        // Sorts ascending, then reverses, so timestamps 1000, 3000, 2000 become 1000, 2000, 3000
        // and end up as 3000, 2000, 1000.
        Collections.sort(sortedFiles, FileTimeComparator())
        Collections.reverse(sortedFiles)
        return sortedFiles.toTypedArray()
    }

    override fun finish() {
        super.finish()
        // The exit slide runs on every path that reaches finish, including both back routes below.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Calling finish explicitly makes sure the overridden finish and its transition run when
        // leaving.
        finish()
    }

    var alertDialog: AlertDialog? = null
    var alertBuilder: AlertDialog.Builder? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Comnst = AppUtils()
        gson = Gson()

        quotesImageList = ArrayList<String>()

        val adSet = intent.getStringExtra("adset")
        // The extra holds JSON that Gson maps onto DataArDetails; loadapp is lateinit and is first
        // assigned here.
        loadapp = gson.fromJson(adSet, DataArDetails::class.java)
        // Take the first entry configured for this screen
        if (loadapp.dataa != null) {
            for (i in loadapp.dataa!!) {
                if (i.paramac.equals("2") && i.paramad.equals("1")) {
                    dataDetails = i
                    break
                }
            }
        }

        // The synthetic view properties used below, such as rvSavedQuotes and loadingView, resolve
        // against this layout, so the layout must be set before any of them is touched.
        setContentView(R.layout.act_save)

        // Two columns, scrolling vertically, not reversed.
        val gridLayoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        rvSavedQuotes.layoutManager = gridLayoutManager
        // After this call and the next two steps, only the loading view shows while the folder is
        // read.
        hideLoading()

        if (loadingView != null)
            loadingView.visibility = View.VISIBLE

        if (noDataView != null)
            noDataView.visibility = View.GONE

        try {
            val sdCard = Environment.getExternalStorageDirectory()
            // The folder name is the app name with spaces removed, so "My App" becomes "MyApp".
            val dir = File(sdCard, getString(R.string.app_name).replace(" ", ""))

            if (dir.isDirectory()) {
                // savedFiles is assigned only on this path; when the folder is missing it stays
                // uninitialised.
                savedFiles = listSortedFiles(dir)

                for (f in savedFiles)
                    quotesImageList.add(f.absolutePath)

                // The adapter is attached only when at least one file was found; an empty folder
                // shows the no-data view instead.
                if (quotesImageList.size != 0) {
                    val savedImageAdapter = SavedImageAdapter(quotesImageList,this@SaveActivity)
                    rvSavedQuotes.adapter = savedImageAdapter
                    rvSavedQuotes.visibility = View.VISIBLE
                    hideLoading()
                } else {
                    showNoData()
                }
            } else {
                showNoData()
            }
        }
        catch (ex: Exception) {
            // Any exception while listing the folder also ends in the no-data view rather than
            // leaving the loading view on screen.
            ex.printStackTrace()
            showNoData()
        }
        dataDetails?.let {
            // The banner needs a matched entry with paraml "1"; because && short-circuits, the
            // network and VPN checks run only after isAdRetryAllowed returns true.
            if (it.paraml.equals("1")){
                if (Comnst.isAdRetryAllowed(this@SaveActivity, it, 0)){
                    if (Comnst.isNetworkConnected(applicationContext) && Comnst.detectVpnOrBlockedApps(this@SaveActivity, null)){
                            AdManager.loadBanner(
                                this@SaveActivity,
                                R.id.llBannerContainer,
                                it,
                                null,
                                this@SaveActivity.tv_banner
                            )
                    }
                }
            }
        }


        ivBack.setOnClickListener(this)
    }

    /**
     * Hides both status views; the grid's own visibility is set separately in onCreate.
     */
    fun hideLoading() {
        if (loadingView != null)
            loadingView.visibility = View.GONE

        if (noDataView != null)
            noDataView.visibility = View.GONE
    }

    fun shareImage(posType: Int, imagePath: String) {
        // Receiving apps read the saved file through this app's FileProvider.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(imagePath))
        val shareIntent = Intent(Intent.ACTION_SEND)

        // posType 1, 2 and 3 target fixed packages, 4 opens the system chooser, and any other
        // value does nothing.
        when (posType) {
            1 -> {
                try {
                    shareIntent.setPackage("com.whatsapp")
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.type = "image/*"
                    // Without the read grant, the receiving app could not open the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(shareIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "WhatsApp have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            2 -> {
                try {
                    val instagramIntent = Intent("com.instagram.share.ADD_TO_STORY")
                    instagramIntent.setDataAndType(uri, "image/*")
                    instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    instagramIntent.setPackage("com.instagram.android")

                    // Read access is also granted directly to the target package, in addition to
                    // the flag on the intent.
                    grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(instagramIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "Instagram have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                try {
                    val facebookIntent = Intent(Intent.ACTION_VIEW)
                    facebookIntent.type = "image/*"
                    // The intent is created with ACTION_VIEW, but this line replaces the action,
                    // so it is sent as ACTION_SEND.
                    facebookIntent.action = Intent.ACTION_SEND
                    facebookIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    facebookIntent.setPackage("com.facebook.orca")
                    facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(facebookIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, "Facebook have not been installed.", Toast.LENGTH_SHORT).show()
                }
            }
            4 -> {
                // No package is set here, so any app that accepts an image send can appear in the
                // chooser.
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/*"
                startActivity(Intent.createChooser(shareIntent, "Share Quote"))
            }

            else -> {
            }
        }
    }
    /**
     * The reverse of hideLoading: the loading view is hidden and the no-data view is shown.
     */
    fun showNoData() {
        if (loadingView != null)
            loadingView.visibility = View.GONE

        if (noDataView != null)
            noDataView.visibility = View.VISIBLE
    }

    override fun onClick(v: View) {
        // Only ivBack is handled; clicks from any other view fall through without effect.
        when(v.id){
            R.id.ivBack->{
                // The back icon goes through onBackPressed, so it runs the same super call and
                // finish steps as the system back button.
                onBackPressed()
            }


        }
    }
}

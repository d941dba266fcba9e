/*
 * Runnable that waits for an image download and then shows the popup with the result.
 */
package app.util

import com.sydalio.gymdiet.ComnMth.Vercast.Popverfcast

/**
 * Downloads the popup's image, waiting for it, then shows the popup notification with it (null
 * when the download failed).
 */
class PopupPostTask(
    private val receiver: Popverfcast,
    private val title: String?,
    private val message: String?,
    private val imageUrl: String,
    private val link: String?
) : Runnable {
    override fun run() {
        // get() holds the current thread until the download's result arrives.
        val bitmap = Popverfcast.ImageDownloadTask(imageUrl).execute().get()
        receiver.showNotification(title, message, bitmap, link, 111)
    }
}

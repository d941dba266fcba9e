/*
 * Click handler that reads the link and the dialog through Ref holders, so it uses whatever values
 * they hold when the click happens, not when the listener was built.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Opens the notification's link through ACTION_VIEW, then dismisses the notification dialog. */
class LinkOpenClickListener(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val link: Ref.ObjectRef<String?>,
    private val activity: Activity
) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link.element))
        // NO_HISTORY keeps the opened page out of the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the link, the failure is only printed and the dialog below is
            // still dismissed.
            e.printStackTrace()
        }
        dialog.element?.dismiss()
    }
}

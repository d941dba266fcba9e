/*
 * Submit handler of the redeem dialog: it stores the typed number and the points on HomeActivity's
 * redeem fields before calling submitRedeem with the redeem type, so those fields are in place
 * when it runs.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.sydalio.gymdiet.Activity.HomeActivity

/**
 * Sends the redeem request with the typed number and maxPoints as amount. An empty field only sets
 * an error on the EditText.
 */
class ReferenceNumberClickListener(
    private val home: HomeActivity,
    private val editText: EditText,
    private val maxPoints: Int,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(v: View) {
        val typed = editText.text.toString()
        // Whitespace counts as input; only a field with no characters at all is rejected.
        if (typed.isEmpty()) {
            editText.error = "Please enter number"
            return
        }
        home.redeemNumber = typed
        // The whole maxPoints is sent, so 500 becomes "500"; no smaller amount can be chosen here.
        home.redeemPoints = maxPoints.toString()
        // Blocks a second tap while the request is on its way.
        button.isClickable = false
        home.redeemDialog?.dismiss()
        home.submitRedeem(home.redeemType.toString())
    }
}

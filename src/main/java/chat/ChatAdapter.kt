/*
 * Shows the entries of details.dataa as chat bubbles in a RecyclerView, in reverse order, so
 * adapter position 0 shows the last element. Every row inflates lyt_help, which holds both a
 * message half and a reply half. onBindViewHolder shows one half and hides the other according to
 * paramc, then fills it in: text from parama, a reformatted timestamp from paramd, and a link
 * button when paramb is set. Reply links go to IntroSkipOrOpenLinkListener and message links to
 * ReadSkipOrOpenLinkListener. Each listener gets this adapter and the data index.
 */
package chat

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.IntroSkipOrOpenLinkListener
import app.ui.ReadSkipOrOpenLinkListener
import app.util.AppUtils
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class ChatAdapter
(@JvmField val details: DataArDetails, @JvmField val activity: Activity) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {
    private val appUtils = AppUtils()

    // Caches the views of both halves. Holders are recycled, so every bind sets the visibility of
    // both halves and never relies on what an earlier row left behind.
    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageText = itemView.findViewById<View>(R.id.tv_message) as TextView
        val replyText = itemView.findViewById<View>(R.id.tv_reply) as TextView
        val messageDate = itemView.findViewById<View>(R.id.tv_date_message) as TextView
        val replyDate = itemView.findViewById<View>(R.id.tv_date_reply) as TextView
        val messageLink = itemView.findViewById<View>(R.id.btn_link_message) as Button
        val replyLink = itemView.findViewById<View>(R.id.btn_link_reply) as Button
        val messageLayout = itemView.findViewById<View>(R.id.ll_message) as LinearLayout
        val replyLayout = itemView.findViewById<View>(R.id.ll_reply) as LinearLayout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val v = LayoutInflater.from(activity).inflate(R.layout.lyt_help, parent, false)
        return ChatViewHolder(v)
    }
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        var pos = position
        // Maps the adapter position to the reversed data index. With 5 entries, position 0 reads
        // dataa[4] and position 4 reads dataa[0].
        pos = details.dataa!!.size - pos - 1
        // Both formats are built on every bind and use the device's default locale. The output
        // pattern gives a 12-hour time with an AM/PM marker, then the day and the short month
        // name.
        val inputDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val outputDateFormat = SimpleDateFormat("hh:mm a dd MMM")
        // paramc "1" marks a reply. Any other value, including null, is drawn as an outgoing
        // message.
        if (details.dataa!![pos].paramc == "1") {
            holder.messageLayout.visibility = View.GONE
            holder.messageDate.visibility = View.GONE
            holder.messageLink.visibility = View.GONE
            holder.replyLayout.visibility = View.VISIBLE
            holder.replyText.linksClickable = true
            holder.replyDate.visibility = View.VISIBLE
            holder.replyText.text = details.dataa!![pos].parama
            try {
                // paramd must match yyyy-MM-dd HH:mm:ss; otherwise the error is logged and the
                // date text is cleared, so a recycled holder shows no earlier row's date.
                val date = inputDateFormat.parse(details.dataa!![pos].paramd)
                val strDate = outputDateFormat.format(date)
                holder.replyDate.text = strDate
            } catch (e: Exception) {
                e.printStackTrace()
                holder.replyDate.text = ""
            }
            // A null or empty paramb hides the button. Otherwise the button is shown and its
            // listener captures pos, the data index, not the adapter position.
            if (details.dataa!![pos].paramb == "" || details.dataa!![pos].paramb == null) {
                holder.replyLink.visibility = View.GONE
            } else {
                holder.replyLink.visibility = View.VISIBLE
                // Ref.IntRef wraps pos in the mutable int holder that the listener's constructor
                // takes.
                holder.replyLink.setOnClickListener(IntroSkipOrOpenLinkListener(this, Ref.IntRef().apply { element = pos }))
            }
        } else {
            holder.replyLayout.visibility = View.GONE
            holder.replyDate.visibility = View.GONE
            holder.replyLink.visibility = View.GONE
            holder.messageLayout.visibility = View.VISIBLE
            holder.messageDate.visibility = View.VISIBLE
            holder.messageText.linksClickable = true
            holder.messageText.text = details.dataa!![pos].parama
            // Same parsing as the reply path. A failure logs the error and clears messageDate.
            try {
                val date = inputDateFormat.parse(details.dataa!![pos].paramd)
                val strDate = outputDateFormat.format(date)
                holder.messageDate.text = strDate
            } catch (e: Exception) {
                e.printStackTrace()
                holder.messageDate.text = ""
            }
            if (details.dataa!![pos].paramb == "" || details.dataa!![pos].paramb == null) {
                holder.messageLink.visibility = View.GONE
            } else {
                holder.messageLink.visibility = View.VISIBLE
                holder.messageLink.setOnClickListener(ReadSkipOrOpenLinkListener(this, Ref.IntRef().apply { element = pos }))
            }
        }
    }

    // The count is the size of dataa. The !! throws if dataa is null.
    override fun getItemCount(): Int {
        return details.dataa!!.size
    }
}

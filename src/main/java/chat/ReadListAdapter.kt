/*
 * Shows a list of quotes as cards, marking favourites with a like icon and colouring each card's
 * border from the read entry at the same index. It also decides whether a tapped card may open
 * ReadActivity. quotesDetails sets the row count and text. readDetails and favouriteDetails are
 * optional, and each is looked up by row position or by matching text. Each card's click listener
 * gets this adapter and the row position; createReadIntent turns a position into an intent, or
 * into null after showing a toast when the read is blocked.
 */
package chat

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import com.sydalio.gymdiet.Activity.ReadActivity
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails
import com.sydalio.gymdiet.R
import java.util.Random

class ReadListAdapter(
    val isHomeList: Boolean,
    var readDetails: DataArDetails?,
    val quotesDetails: DataArDetails,
    var favouriteDetails: DataArDetails?,
    val activity: Activity
) : RecyclerView.Adapter<ReadListAdapter.ReadViewHolder>() {

    private var rand = Random()
    var appUtils = AppUtils()
    var readStarted = true

    class ReadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val quoteText: TextView = view.findViewById(R.id.tvQuotes)
        val cardLayout: RelativeLayout = view.findViewById(R.id.rl_card_main)
        val likeIcon: AppCompatImageView = view.findViewById(R.id.likeStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadViewHolder {
        val view = LayoutInflater.from(activity.applicationContext)
            .inflate(R.layout.lyt_read, parent, false)
        return ReadViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadViewHolder, position: Int) {
        // quotesDetails.dataa must be non-null here and in getItemCount, or the !! throws.
        holder.quoteText.text = quotesDetails.dataa!![position].paramb

        // The icon is visible only when some favourite's paramb equals this quote's paramb,
        // case-sensitively. Every other path, including a null or empty favourites list, sets it
        // to GONE so a recycled holder does not keep an old icon.
        if (favouriteDetails!=null){
            if (favouriteDetails!!.dataa!=null && favouriteDetails!!.dataa!!.size>0){
                for (a in favouriteDetails!!.dataa!!){
                    if (a.paramb.equals(quotesDetails.dataa!![position].paramb, false)){
                        holder.likeIcon.visibility = View.VISIBLE
                        break
                    }
                    holder.likeIcon.visibility = View.GONE
                }
            }else{
                holder.likeIcon.visibility = View.GONE
            }
        }else{
            holder.likeIcon.visibility = View.GONE
        }

        // Read entries are matched to quotes by index, so row 3 uses readDetails.dataa[3]; rows
        // past the end of the read list get the normal border.
        holder.cardLayout.setOnClickListener(ActionClickListener(this, position))
        if (readDetails!=null){
            if (readDetails!!.dataa!=null && readDetails!!.dataa!!.size > 0){
                if (position <= readDetails!!.dataa!!.size-1){
                    // The checks run in order: paramb "1" uses the suc border, and paramb "2" uses
                    // the fil border. Otherwise any paramc other than "0", including a null
                    // paramc, uses the ci border. Only paramc "0" falls through to normal.
                    if (readDetails!!.dataa!![position].paramb.equals("1", false)){
                        holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_suc)
                    }else if (readDetails!!.dataa!![position].paramb.equals("2", false)){
                        holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_fil)
                    }else if (!readDetails!!.dataa!![position].paramc.equals("0", false)){
                        holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_ci)
                    }else {
                        holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_normal)
                    }
                }else{
                    holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_normal)
                }
            }else{
                holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_normal)
            }
        }else{
            holder.cardLayout.setBackgroundResource(R.drawable.round_brdr_normal)
        }
    }

    override fun getItemCount(): Int {
        return quotesDetails.dataa!!.size
    }

    /**
     * Returns null when result is 1 or 2, after a long toast. Example: entries (paramb, paramc) =
     * [("1","x"), (null,"5"), (null,null)] and position 2 gives result 2. The target has null
     * paramb and null paramc, so the counting loop stops at index 1, giving a count of 1, and 2 >
     * 1.
     */
    fun createReadIntent(position: Int, countInterImp: Int) : Intent?{
        var intent: Intent?=null
        // 0: open directly, 1 and 2: an earlier read is still open, 3 and 4: continue reading
        var result = 0

        run loop@{
            if (readDetails!=null && readDetails!!.dataa!=null && readDetails!!.dataa!!.size>0){
                if (position <= readDetails!!.dataa!!.size-1){
                    // equals(null, false) is true only when paramb itself is null; any non-null
                    // paramb gives result 0.
                    if (readDetails!!.dataa!![position].paramb.equals(null, false)){
                        if (!readDetails!!.dataa!![position].paramc.equals(null, false)){

                            if (position>0){
                                // With a non-null paramc, any earlier entry whose paramb is null
                                // blocks this one. For example, [(null,"0"), (null,"3")] at
                                // position 1 gives result 1.
                                for (a in 0..position-1){
                                    if (readDetails!!.dataa!![a].paramb.equals(null, false)){
                                        result = 1
                                        return@loop
                                    }
                                }
                            }
                            result = 3
                        }else{
                            val size = readDetails!!.dataa!!.size
                            var completedLevelCount = 0
                            // Counts the entries before the first one with null paramb and
                            // non-null paramc, or all entries if none exists. A count of 0 never
                            // blocks.
                            for (a in 0..size-1){
                                if (readDetails!!.dataa!![a].paramb.equals(null, false) && !readDetails!!.dataa!![a].paramc.equals(null, false)){
                                    break
                                }
                                completedLevelCount++
                            }

                            if (position > completedLevelCount && completedLevelCount !=0) {
                                result = 2
                            }else{
                                result = 4
                            }
                        }
                    }else{
                        result = 0
                    }
                }else{
                    result = 0
                }
            }else{
                result = 0
            }
        }

        readStarted = true
        if (result == 0){
            // The intent is passed with the activity's own launching intent to
            // appUtils.copyIntentExtras. The extra "position" holds the quote's parama, not the
            // adapter index.
            intent = Intent(activity, ReadActivity::class.java)
            val intent1 = activity.intent
            appUtils.copyIntentExtras(intent, intent1)
            intent.putExtra("position", quotesDetails.dataa!![position].parama)
        }else{
            if (result ==1 || result == 2){
                Toast.makeText(activity, "Please complete previous read first.", Toast.LENGTH_LONG).show()
            }
            else if (result ==3){
                intent = Intent(activity, ReadActivity::class.java)
                val intent1 = activity.intent
                appUtils.copyIntentExtras(intent, intent1)
                intent.putExtra("position", quotesDetails.dataa!![position].parama)
                if (countInterImp == 1){
                    intent.putExtra("count_inter_imp", 1)
                }
                intent.putExtra("count_visit", "true")
            }
            else if (result ==4){
                intent = Intent(activity, ReadActivity::class.java)
                val intent1 = activity.intent
                appUtils.copyIntentExtras(intent, intent1)
                intent.putExtra("position", quotesDetails.dataa!![position].parama)
                if (countInterImp == 1){
                    intent.putExtra("count_inter_imp", 1)
                }
                intent.putExtra("count_visit", "true")
            }
        }

        return intent
    }

}

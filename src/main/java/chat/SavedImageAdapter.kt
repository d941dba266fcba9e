/*
 * Shows saved images as cards, loading each row's image from the file path at the same index in
 * imagePaths. Each card's click listener gets this adapter and the row position.
 */
package chat

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.sydalio.gymdiet.R

class SavedImageAdapter(
    private val imagePaths: ArrayList<String>,
    val activity: Activity
) : RecyclerView.Adapter<SavedImageAdapter.SavedImageHolder>() {

    class SavedImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val quoteImage: ImageView = view.findViewById(R.id.ivQuoteImage)
        val cardView: CardView = view.findViewById(R.id.card_view_top)
        fun setItemData(s: String){
            // createFromPath returns null for a path it cannot decode, and setting a null drawable
            // leaves the image view empty instead of showing a recycled picture.
            val drawable = Drawable.createFromPath(s)
            quoteImage.setImageDrawable(drawable)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedImageHolder {
        val view = LayoutInflater.from(activity.applicationContext)
            .inflate(R.layout.lyt_save, parent, false)
        return SavedImageHolder(view)
    }

    override fun onBindViewHolder(holder: SavedImageHolder, position: Int) {
        holder.setItemData(imagePaths[position])
        holder.cardView.setOnClickListener(ActionClickListener(this, position))
    }

    override fun getItemCount(): Int = imagePaths.size
}

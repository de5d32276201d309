package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Base ViewHolder for media items; keeps the item it was last bound to.
 */
abstract class MediaItemViewHolder<T : HalResource>
constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mediaItem: T? = null

    /**
     * The vh argument is not used here; only this holder's mediaItem is replaced, so rebinding
     * overwrites the previous item.
     */
    open fun bind(vh: MediaItemViewHolder<T>, item: T) {
        mediaItem = item
    }
}

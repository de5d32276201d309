/*
 * Offsets only the adapter's first item from the left edge and leaves the gaps between later items
 * as they are.
 */
package fi.lanrovia.hbx.api.client.util.spacers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Left padding of a horizontal list: adds the space before the first item only.
 */
class HorizontalSpacer(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Views that report NO_POSITION never match 0 and get no offset.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = space
        }
    }
}

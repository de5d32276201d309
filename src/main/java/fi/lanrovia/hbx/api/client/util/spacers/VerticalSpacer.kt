/*
 * Adds a pixel gap above the first item or below the last item of a list, depending on the chosen
 * position. The one-argument constructor picks START.
 */
package fi.lanrovia.hbx.api.client.util.spacers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical padding of a list: adds the space above the first item (START) or below the last item
 * (END).
 */
class VerticalSpacer(private val space: Int, private val position: Position) : RecyclerView.ItemDecoration() {

    enum class Position {
        START, END
    }

    constructor(space: Int) : this(space, Position.START)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        when (position) {
            Position.START -> if (adapterPosition == 0) {
                outRect.top = space
            }
            // The last item is judged against state.itemCount, so with 10 items only position 9
            // gets the space; the NO_POSITION check stops a match when itemCount is 0, where
            // itemCount - 1 is also -1.
            Position.END -> if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition == state.itemCount - 1) {
                outRect.bottom = space
            }
        }
    }
}

/*
 * Gives every item of a RecyclerView the same pixel offset on a chosen set of sides. All three
 * constructors lead into the array constructor, which turns the sides into a set. getItemOffsets
 * then writes the space into each listed side of the rect.
 */
package fi.lanrovia.hbx.api.client.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds the same space around every item, on the given sides only. Without sides, all four get it.
 */
class SpaceDecoration(private val space: Int, directions: Array<out Direction>) : RecyclerView.ItemDecoration() {

    enum class Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * A set makes repeated sides harmless: LEFT, LEFT still gives a single left offset.
     */
    private val sides: Set<Direction> = directions.toSet()

    /**
     * values() lists all four directions, so SpaceDecoration(8) puts 8 px on every side.
     */
    constructor(space: Int) : this(space, Direction.values())

    // The first side is a separate parameter so this does not clash with the array constructor on
    // the JVM.
    constructor(space: Int, direction: Direction, vararg directions: Direction) :
            this(space, arrayOf(direction, *directions))

    /**
     * Sides not in the set are left as the rect arrived.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (Direction.LEFT in sides) outRect.left = space
        if (Direction.RIGHT in sides) outRect.right = space
        if (Direction.TOP in sides) outRect.top = space
        if (Direction.BOTTOM in sides) outRect.bottom = space
    }
}

/*
 * Keeps drags inside a list nested in a scrolling parent. On each touch it checks whether the list
 * has content past its edges and, if so, asks the parent not to intercept.
 */
package fi.lanrovia.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView

class BottomSheetListView(context: Context, attributeSet: AttributeSet) :
    ListView(context, attributeSet) {

    companion object {
        private val className = BottomSheetListView::class.simpleName
    }

    // False only when the list starts at the top and all of its items are visible
    private fun canScroll(view: AbsListView?): Boolean {
        if (view != null && view.childCount > 0) {
            // At the top only when the first adapter item is shown and its top sits exactly on the
            // top padding edge.
            val top = if (view.firstVisiblePosition == 0) {
                val v = view.getChildAt(0)
                v.top - view.paddingTop == 0
            } else {
                false
            }
            return if (!top) true else {
                // Still scrollable if the last item is off screen or clipped; e.g. height 520,
                // paddingBottom 10 and last child bottom 515 gives 515 > 510, so true.
                view.lastVisiblePosition != view.count - 1 ||
                    view.getChildAt(view.childCount - 1).bottom > view.height - view.paddingBottom
            }
        }
        // A null list or one with no children counts as not scrollable.
        return false
    }

    /****************************************
     *Override Methods                       *
     ****************************************/
    override fun onInterceptTouchEvent(motionEvent: MotionEvent): Boolean {

        val viewBottom = getChildAt(childCount - 1)?.bottom
        val listBottom = height + scrollY

        if (motionEvent.action == MotionEvent.ACTION_DOWN) {

            var x = motionEvent.x
            var y = motionEvent.y
            canScroll(this)
        }

        return super.onInterceptTouchEvent(motionEvent)
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        // ViewGroup clears the disallow flag at each new gesture, so it is requested again here
        // while the list can scroll.
        if (canScroll(this)) {
            val parent = parent
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(motionEvent)
    }
}

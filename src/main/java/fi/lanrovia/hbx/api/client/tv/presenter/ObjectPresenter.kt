/*
 * Shows any item as centered text taken from its toString, inside a fixed-size, focusable TextView
 * that uses the grid item dimensions and card colors.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import fi.lanrovia.hbx.api.client.R

/**
 * Presents any object as a focusable text view showing its toString representation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ObjectPresenter : Presenter() {

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val textView = viewHolder.view as TextView
        // The text is replaced on every bind, so a recycled view never keeps old text.
        textView.text = item.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val textView = TextView(parent.context)
        val resources = parent.resources

        val width = resources.getDimensionPixelSize(R.dimen.tv_grid_item_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_grid_item_height)
        // Width and height are fixed from resources and do not depend on the text length.
        textView.layoutParams = ViewGroup.LayoutParams(width, height)

        textView.isFocusable = true
        textView.isFocusableInTouchMode = true
        textView.setBackgroundColor(
            ContextCompat.getColor(parent.context, R.color.tv_card_background)
        )
        textView.setTextColor(ContextCompat.getColor(parent.context, R.color.tv_card_text))
        textView.gravity = Gravity.CENTER

        return ViewHolder(textView)
    }

    /**
     * There is nothing to release; the next bind overwrites the text.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) { }
}

/*
 * Shows each ChannelCategory as a focusable, centered TextView tinted with the category's color.
 * Each bound holder registers with the injected ChannelMediaHolder as a channel-set listener and
 * unregisters on unbind. While it is registered, onChannelsUpdated repaints the holder's color and
 * selected state whenever ChannelMediaHolder reports a change.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import org.koin.core.KoinComponent
import org.koin.core.inject

class ChannelCategoryPresenter : Presenter(), KoinComponent {

    /**
     * Koin resolves this lazily on first use, which is the first bind, so a ChannelMediaHolder
     * must be registered with Koin by then.
     */
    private val channelMediaHolder : ChannelMediaHolder by inject()

    /**
     * onBindViewHolder binds the ChannelCategory interface to the presented layout.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val holder = viewHolder as CategoryViewHolder
        val category = item as ChannelCategory
        // The category must be stored before bindColor runs, because bindColor reads it.
        holder.category = category

        holder.titleView.text = category.title
        holder.bindColor()
        // This is paired with the unregister in onUnbindViewHolder, so a holder stops listening
        // once it no longer shows this category.
        channelMediaHolder.registerChannelSetChangedListener(holder)
    }

    /**
     * onCreateViewHolder creates the TextView used for presenting the ChannelCategory data.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = TextView(parent.context)
        val resources = parent.resources

        view.layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.tv_category_width),
                resources.getDimensionPixelSize(R.dimen.tv_category_height))

        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setBackgroundColor(parent.resources.getColor(R.color.tv_card_background))
        view.setTextColor(parent.resources.getColor(R.color.tv_card_text))
        view.gravity = Gravity.CENTER

        return CategoryViewHolder(view)
    }

    /**
     * onUnbindViewHolder stops listening for channel set changes.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val holder = viewHolder as CategoryViewHolder
        channelMediaHolder.unregisterChannelSetChangedListener(holder)
    }

    /**
     * CategoryViewHolder class implements the ChannelCategory View Holder.
     *
     * It is implemented as an internal class to have access to the enclosed presenters state.
     */
    inner class CategoryViewHolder(val titleView: TextView) : ViewHolder(titleView), ChannelMediaHolder.ChannelSetChangedListener {

        var category : ChannelCategory? = null

        fun bindColor() {
            val color = category?.color
            if (color != null) {
                // Color.parseColor throws IllegalArgumentException when it cannot parse the
                // string.
                val parsed = Color.parseColor(color)
                titleView.setBackgroundColor(parsed)
                // A category counts as selected when it appears in the holder's checked list. The
                // selected state is set only on this branch, so a category without a color keeps
                // whatever selected state the view already had.
                titleView.isSelected = category?.let {
                    channelMediaHolder.checkedChannelCategoriesList.contains(it)
                } ?: false
            } else {
                // Falls back to the default card background when the category has no color.
                titleView.setBackgroundColor(titleView.resources.getColor(R.color.tv_card_background))
            }
        }

        override fun onChannelsUpdated() {
            bindColor()
        }

    }

}

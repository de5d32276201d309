/*
 * Lets items shown by presenters carry a selection mark decided outside the presenter. Both
 * callbacks are plain mutable properties read on every bind, so a provider or receiver set later
 * applies the next time an item is bound.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import androidx.leanback.widget.Presenter

/**
 * Presenter whose items can be selected. On bind it asks the selection provider whether the item is
 * selected and hands the answer with the view holder to the selection receiver, which shows it
 * (for a [SelectableViewHolder], by its colour). Without a provider the selection state is left
 * as it is.
 */
abstract class AbstractSelectionPresenter : Presenter() {

    /**
     * Tells which items are selected.
     */
    interface SelectionProvider {
        fun isSelected(item: Any): Boolean
    }

    /**
     * Applies the selection state of an item to its view holder.
     */
    interface SelectionReceiver {
        fun onSelectViewHolder(vh: Presenter.ViewHolder, item: Any, selected: Boolean)
    }

    var selectionProvider: SelectionProvider? = null
    var selectionReceiver: SelectionReceiver? = null

    /**
     * Subclasses call this first, then bind their own data.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Without a provider no receiver call is made; with a provider but no receiver, the safe
        // call skips isSelected as well, so neither callback runs alone.
        val provider = selectionProvider ?: return
        selectionReceiver?.onSelectViewHolder(viewHolder, item, provider.isSelected(item))
    }
}

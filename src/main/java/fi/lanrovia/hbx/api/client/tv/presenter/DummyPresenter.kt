/*
 * Renders each Dummy item as an ImageCardView whose only content is the item's reason, shown as
 * the card's title.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.Dummy

class DummyPresenter(private val width: Int,
                     private val height: Int) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val cardView = ImageCardView(parent.context)
        // width and height are passed straight to the main image size, so every card this
        // presenter creates has the same size.
        cardView.setMainImageDimensions(width, height)
        val background = ContextCompat.getColor(parent.context,
                R.color.tv_card_background)
        cardView.setBackgroundColor(background)
        // The info field gets the card's background colour too, so the title area blends into the
        // card.
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(background)

        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        // This is a cast rather than a check, so any item that is not a Dummy throws
        // ClassCastException during binding.
        item as Dummy
        cardView.setTitleText(item.reason)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}
}

/*
 * Renders TVLink items as ImageCardViews, sized from dimension resources and showing the link's
 * drawable, title and subtitle. A card click is passed to the settable LinkClickListener together
 * with the card's holder. Each bind stores the link in its LinkViewHolder and installs a new click
 * listener tied to that link.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.model.TVLink

/**
 * LinkPresenter is responsible for rendering items to the screen and assigning
 * click handlers.
 */
class LinkPresenter(
        @DimenRes private val itemWidth: Int,
        @DimenRes private val itemHeight: Int
) : Presenter() {
    /**
     * This is read at click time, not at bind time, so replacing it also affects cards already on
     * screen; while it is null, clicks do nothing.
     */
    private var linkClickListener: LinkClickListener? = null

    fun setLinkClickListener(listener: LinkClickListener?) {
        linkClickListener = listener
    }

    /**
     * Creates the ImageCardView to be displayed on the screen
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val res = parent.resources
        val cardView = ImageCardView(parent.context)
        val background = ContextCompat.getColor(parent.context,
                R.color.tv_card_background)
        cardView.setBackgroundColor(background)
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(background)

        val imageView = cardView.mainImageView

        // CENTER_INSIDE keeps the whole drawable visible inside the fixed image area, without
        // cropping.
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // itemWidth and itemHeight are resource ids, and they are turned into pixel sizes here
        // each time a card is created.
        cardView.setMainImageDimensions(
                res.getDimensionPixelSize(itemWidth),
                res.getDimensionPixelOffset(itemHeight))

        return LinkViewHolder(cardView)
    }

    /**
     * Handles putting the link's values onto the view's respective places
     * such as its title, contentText, and image.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView
        val link = item as TVLink

        (viewHolder as LinkViewHolder).link = link

        // A new listener on every bind replaces the previous one, so a recycled card never reports
        // the link it showed before.
        cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                linkClickListener?.onClick(link, viewHolder)
            }
        })

        // An imageId of -1 means the link has no image, and the else branch then clears the image
        // so a recycled card does not keep its previous drawable.
        if (link.imageId !== -1) {
            cardView.setMainImage(
                    ContextCompat.getDrawable(cardView.context, link.imageId), false)
        } else {
            cardView.setMainImage(null)
        }

        cardView.setTitleText(link.title)
        cardView.setContentText(link.subtitle)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {

    }

    /**
     * ViewHolder that keeps the link bound to it.
     */
    inner class LinkViewHolder(view: View?) : ViewHolder(view) {
        var link: TVLink? = null
    }
}

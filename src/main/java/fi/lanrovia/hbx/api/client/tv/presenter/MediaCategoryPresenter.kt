/*
 * Presents media categories as focusable image cards that change background color when selected,
 * showing the category name and a center-cropped poster. onCreateViewHolder stores the default and
 * selected colors in presenter fields that the card's overridden setSelected reads, then sets the
 * size and scale type. Binding casts the item and loads its poster with Glide. Unbinding does
 * nothing, so a card keeps its last title and image until it is bound again.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory

class MediaCategoryPresenter : Presenter() {

    /**
     * Both colors hold -1 until the first onCreateViewHolder call, and they are shared by every
     * card this presenter creates.
     */
    private var defaultCardColor = -1
    private var selectedCardColor = -1

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        defaultCardColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)
        selectedCardColor = ContextCompat.getColor(parent.context, R.color.tv_card_background_selected)
        val cardView = object : ImageCardView(parent.context) {
            // Called when the card's selection state changes; both the card and its info field are
            // recolored before the superclass handles the state.
            override fun setSelected(selected: Boolean) {

                val color = if (selected) selectedCardColor else defaultCardColor

                // Change the card and info field background color when this view is selected.
                setBackgroundColor(color)
                findViewById<View>(R.id.info_field).setBackgroundColor(color)
                super.setSelected(selected)
            }
        }
        // Focusable in both modes so the leanback row can move selection onto the card.
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        cardView.setBackgroundColor(defaultCardColor)
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(defaultCardColor)

        // Initial background color for non-loaded image
        val infoBackgroundColor =
            ContextCompat.getColor(parent.context, R.color.tv_media_category_card_background)
        cardView.mainImageView.setBackgroundColor(infoBackgroundColor)

        // The width resource used here is reused as the "width" query value when the poster is
        // requested.
        cardView.setMainImageDimensions(
            parent.resources.getDimensionPixelSize(R.dimen.tv_media_category_card_width),
            parent.resources.getDimensionPixelSize(R.dimen.tv_media_category_card_height))

        // ScaleType determines the behavior for scaling and padding of loaded image
        cardView.mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        return MediaCategoryViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Any item that is not a MediaCategory makes this cast throw.
        val mediaCategory = item as MediaCategory
        (viewHolder as MediaCategoryViewHolder).setMediaCategory(mediaCategory)
    }

    /**
     * Nothing is cleared here; the next setMediaCategory call overwrites title and image.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {  }

    inner class MediaCategoryViewHolder(val cardView: ImageCardView) : ViewHolder(cardView) {

        fun setMediaCategory(mediaCategory: MediaCategory?) {
            if (mediaCategory == null) {
                cardView.titleText = ""
                cardView.mainImage = null
            }
            else {
                cardView.titleText = mediaCategory.name
                val posterHref = mediaCategory.posterHref
                // Without a poster link the image is cleared and only the placeholder background
                // shows.
                if (posterHref == null) {
                    cardView.mainImage = null
                }
                else {
                    // The card's configured image width is used, so the request does not depend
                    // on whether the view has been laid out yet.
                    val uri = Uri.parse(posterHref).buildUpon().appendQueryParameter(
                        "width", cardView.resources.getDimensionPixelSize(
                            R.dimen.tv_media_category_card_width).toString()
                    ).build()
                    // centerCrop is applied by Glide when it loads the image, on top of the
                    // CENTER_CROP scale type already set on the view.
                    Glide.with(cardView.context)
                        .load(uri)
                        .centerCrop()
                        .into(cardView.mainImageView)
                }
            }
        }

    }

}

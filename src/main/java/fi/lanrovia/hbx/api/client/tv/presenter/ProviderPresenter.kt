/*
 * Shows MediaProvider items as leanback ImageCardViews with the provider name and logo.
 * onCreateViewHolder sizes each card's image from the provider card dimensions, sets the
 * background colors and draws the logo centered without scaling. onBindViewHolder sets the name as
 * the title and empties the content text. It then either clears the image or loads the logo
 * through Glide with a width query parameter. Unbinding does nothing, so a card keeps its last
 * title and image until it is bound again.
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
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider

class ProviderPresenter : Presenter() {

    /**
     * Holds the card and the image width in pixels that each logo request is based on.
     */
    inner class ProviderViewHolder(
            internal val cardView: ImageCardView,
            internal val imageWidth: Int
    ) : ViewHolder(cardView)

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val cardView = ImageCardView(parent.context)
        val resources = parent.resources
        val width = resources.getDimensionPixelSize(R.dimen.tv_provider_card_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_provider_card_height)

        val backgroundColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)
        cardView.setBackgroundColor(backgroundColor)
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(backgroundColor)
        cardView.setMainImageDimensions(width, height)
        cardView.mainImageView.setBackgroundColor(
                ContextCompat.getColor(parent.context, R.color.tv_provider_card_background)
        )
        /**
         * CENTER draws the logo at its own size without scaling, which is why the bind requests an
         * image narrower than the card.
         */
        cardView.mainImageView.setScaleType(ImageView.ScaleType.CENTER)

        return ProviderViewHolder(cardView, width)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        viewHolder as ProviderPresenter.ProviderViewHolder
        val provider = item as MediaProvider
        viewHolder.cardView.setTitleText(provider.name)
        viewHolder.cardView.setContentText("")
        val logoUri = provider.logoUri
        // A provider without a logo URI shows no main image, which also clears any logo left from
        // an earlier bind.
        if (logoUri == null) {
            viewHolder.cardView.setMainImage(null)
        } else {
            // The requested width is 75% of the card width, written as a Double. For example, a
            // 200-pixel card gives width=150.0.
            val uri = Uri.parse(logoUri).buildUpon()
                    .appendQueryParameter(
                            "width",
                            (viewHolder.imageWidth.toDouble() * 0.75).toString()
                    )
                    .build()

            Glide.with(viewHolder.cardView.context)
                    .load(uri)
                    .into(viewHolder.cardView.mainImageView)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {

    }
}

/*
 * Builds leanback image cards for media buckets and fills them with the bucket's name, a
 * pluralized item count and a chosen image. onCreateViewHolder sizes and colors a fresh
 * ImageCardView and wraps it in a MediaBucketViewHolder together with the program poster selector.
 * Binding casts the item to MediaBucket and lets the holder pick an image through a
 * BucketImageSelector built on that selector, while unbinding passes null to clear the card. By
 * default a program's own poster is tried first and its channel logo second.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

/**
 * Generates ImageCardViews for media buckets and binds buckets to them on demand.
 */
class MediaBucketPresenter @JvmOverloads
/**
 * cardWidth and cardHeight size the main image in pixels, and cardWidth is also sent as the
 * "width" query parameter of every image request made by the holders.
 */
constructor(val cardWidth: Int,
            val cardHeight: Int,
            val programPosterSelector: ImageSelector<ProgramMedia> = OrderedImageSelector(
                listOf(
                    MediaImageSelector<ProgramMedia>(),
                    ProgramChannelImageSelector()))
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {

        val cardView = ImageCardView(parent.context)

        val backgroundColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)
        cardView.setBackgroundColor(backgroundColor)

        // The info field is painted with the card color so the text area blends with the card
        // body.
        val infoField = cardView.findViewById<View>(R.id.info_field)
        infoField.setBackgroundColor(backgroundColor)

        cardView.setMainImageDimensions(cardWidth, cardHeight)

        // Initial background color for non-loaded image
        val infoBackgroundColor =
            ContextCompat.getColor(parent.context, R.color.tv_bucket_card_background)
        cardView.mainImageView.setBackgroundColor(infoBackgroundColor)

        // Every holder gets its own BucketImageSelector, but all of them share the single
        // programPosterSelector passed to this presenter.
        return MediaBucketViewHolder(cardView, cardWidth, programPosterSelector)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Any item that is not a MediaBucket makes this cast throw.
        val mediaBucket: MediaBucket<*> = item as MediaBucket<*>
        (viewHolder as MediaBucketViewHolder).setMediaBucket(mediaBucket)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as MediaBucketViewHolder).setMediaBucket(null)
    }

    class MediaBucketViewHolder(val cardView: ImageCardView, private val imageWidth: Int,
                                programImageSelector: ImageSelector<ProgramMedia>) : ViewHolder(
        cardView)
    {
        private val bucketImageSelector: ImageSelector<MediaBucket<*>>

        init
        {
            bucketImageSelector = BucketImageSelector(programImageSelector)
        }

        @SuppressWarnings("deprecation")
        fun setMediaBucket(mediaBucket: MediaBucket<*>?) {
            // A null bucket blanks all four card fields so a recycled card shows nothing from its
            // previous bucket.
            if (mediaBucket == null) {
                cardView.titleText = ""
                cardView.contentText = ""
                cardView.mainImage = null
                cardView.badgeImage = null
            }
            else {
                val res = cardView.resources
                cardView.titleText = mediaBucket.name
                // The plural form is chosen by count and the same count is formatted into the
                // text.
                cardView.contentText = cardView.resources.getQuantityString(
                    R.plurals.general_item_count, mediaBucket.count, mediaBucket.count)
                val imageInfo = bucketImageSelector.apply(mediaBucket)
                if (imageInfo != null) {
                    
                    // Images scaled CENTER_INSIDE get the channel logo padding from resources; any
                    // other scale type resets padding to zero, because a recycled view could still
                    // carry padding from an earlier bind.
                    if (imageInfo.scaleType === ImageView.ScaleType.CENTER_INSIDE) {
                        cardView.mainImageView.setPadding(
                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                            res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom))
                    }
                    else {
                        cardView.mainImageView.setPadding(0, 0, 0, 0)
                    }
                    cardView.mainImageView.scaleType = imageInfo.scaleType
                    // The width is appended to any existing query, so "img?x=1" with imageWidth
                    // 313 becomes "img?x=1&width=313".
                    val uri = imageInfo.uri.buildUpon()
                        .appendQueryParameter("width", imageWidth.toString())
                        .build()
                    Glide.with(cardView.context)
                        .load(uri)
                        .into(cardView.mainImageView)
                }
                else {
                    // With no image chosen the main image is cleared, leaving only the placeholder
                    // background color.
                    cardView.mainImage = null
                }
            }
        }

    }
}

/*
 * Leanback presenter that builds `VodCardView` cards for `VodMedia` items and fills them through
 * the `vodMedia` setter of `MovieViewHolder`. Binding assigns the item to that property, and
 * unbinding assigns null. The setter writes the title, a year-and-director line and the watch
 * progress of the first session, then loads the poster through Glide. Every holder shares the
 * companion's `imageSelector` to turn an item into a poster URI.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.google.common.base.Function
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

@TargetApi(21)
open class VodPresenter : Presenter() {

    /**
     * Created once on the first `onCreateViewHolder` from that parent's context and reused for
     * every later card.
     */
    private var context: Context? = null

    /**
     * Open so a subclass can change the card size; the result goes to `setMainImageDimensions`.
     */
    open fun getHeight(parent: ViewGroup): Int {
        return parent.resources.getDimensionPixelSize(R.dimen.tv_vod_card_height)
    }

    open fun getWidth(parent: ViewGroup): Int {
        return parent.resources.getDimensionPixelSize(R.dimen.tv_vod_card_width)
    }

    /**
     * The holder must be a `MovieViewHolder` and the item a `VodMedia`, or the cast throws
     * `ClassCastException`.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder as MovieViewHolder).vodMedia = item as VodMedia
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        if (context == null) {
            context = ContextThemeWrapper(parent.context, R.style.Lanrovia_ChannelCardView_ProgressBar)
        }

        // Built with the themed wrapper rather than `parent.context`.
        val cardView = VodCardView(context)
        val backgroundColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)

        cardView.setBackgroundColor(backgroundColor)

        val infoDockBackground = cardView.findViewById<View>(R.id.info_field)
        infoDockBackground.setBackgroundColor(backgroundColor)

        val vodBackgroundColor = ContextCompat.getColor(parent.context, R.color.tv_vod_card_background)

        cardView.mainImageView.setBackgroundColor(vodBackgroundColor)
        // The width set here is read back from `layoutParams` when the poster URL is built.
        cardView.setMainImageDimensions(getWidth(parent), getHeight(parent))
        cardView.mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        return MovieViewHolder(cardView, imageSelector)
    }

    /**
     * Assigning null runs the setter's reset branch, which clears title, text, badge, image and
     * progress.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as MovieViewHolder).vodMedia = null
    }

    class MovieViewHolder(
        private val cardView: VodCardView,
        private val imageSelector: Function<VodMedia, Uri?>
    ) : Presenter.ViewHolder(cardView) {

        /**
         * Every visual change happens in this setter, so it must only be assigned on the UI thread
         * that owns `cardView`.
         */
        var vodMedia: VodMedia? = null
            set(vodMediaNullable) {
                field = vodMediaNullable

                if (vodMediaNullable != null) {

                    // Gives "year, director", with the comma only when the year part is non-empty.
                    // For example, "2019" and director "X" give "2019, X", and an empty year with
                    // director "X" gives "X".
                    var contentText = ""
                    contentText = contentText + vodMediaNullable.yearString
                    if (vodMediaNullable.director != null) {
                        contentText = contentText + (if (contentText.isNotEmpty()) ", " else "") + vodMediaNullable.director
                    }

                    cardView.setTitleText(vodMediaNullable.title)
                    cardView.setContentText(contentText)

                    // Only the first session counts. With a duration of 5400 s and a position of
                    // 1800 s, the bar shows one third. With no sessions, the bar becomes INVISIBLE
                    // and keeps its layout space. If the card has no progress bar, nothing
                    // happens.
                    if (!vodMediaNullable.sessions.isEmpty()) {
                        val session = vodMediaNullable.sessions.first()
                        cardView.progressBar?.let { progressBar ->
                            progressBar.visibility = View.VISIBLE

                            val vodDurationSeconds = vodMediaNullable.duration.toStandardSeconds().seconds
                            progressBar.max = vodDurationSeconds

                            val sessionDurationSeconds = session.position.toStandardSeconds().seconds
                            progressBar.progress = sessionDurationSeconds
                        }
                    } else {
                        cardView.progressBar?.visibility = View.INVISIBLE
                    }

                    // A null result clears the main image instead of starting a Glide request.
                    val uri = imageSelector.apply(vodMediaNullable)

                    if (uri != null) {
                        // The request asks for the card's configured image width, so it does not
                        // depend on whether the view has been laid out yet.
                        val croppedUri = uri.buildUpon().appendQueryParameter("width", cardView.mainImageView.layoutParams.width.toString()).build()

                        // With a null error drawable, a failed load leaves no error image in the
                        // view.
                        Glide.with(cardView.context)
                                .load(croppedUri)
                                .error(null as Drawable?)
                                .into(cardView.mainImageView)

                    } else {
                        cardView.setMainImage(null)
                    }

                } else {
                    cardView.setTitleText("")
                    cardView.setContentText("")
                    cardView.setBadgeImage(null)
                    cardView.setMainImage(null)
                    cardView.progressBar?.visibility = View.INVISIBLE
                }
            }
    }

    companion object {
        private val simpleName = VodPresenter::class.java.simpleName
        val TAG: String
            get() = simpleName

        // Picks the poster URI of a VOD item, or null when it is missing or cannot be parsed
        val imageSelector: Function<VodMedia, Uri?> = Function<VodMedia, Uri?> { media ->
            var posterUri: Uri? = null
            // The safe call also turns a null `media` into a null result. A parse exception is
            // logged and yields null rather than propagating.
            val posterHref: String? = media?.posterHref
            if (posterHref != null) {
                try {
                    posterUri = Uri.parse(posterHref)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse poster URI " + posterHref, e)
                }

            }
            posterUri
        }
    }
}

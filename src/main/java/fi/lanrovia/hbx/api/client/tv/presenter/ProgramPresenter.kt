/*
 * Shows ProgramMedia items as themed ProgramCardView cards in a leanback row. The first
 * onCreateViewHolder call wraps the parent context in a theme chosen from the Style. Every later
 * card is built from that same wrapper, with fixed main image dimensions and a ProgramViewHolder
 * that carries the image selector and the card width. Binding assigns the item to the holder's
 * programMedia setter, which fills the title, a details line of channel and start time, the
 * progress bar and the main image. Unbinding assigns null, which clears the card. The no-argument
 * constructor uses an OrderedImageSelector built from a MediaImageSelector and a
 * ProgramChannelImageSelector.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.koin.core.KoinComponent
import org.koin.core.inject

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ProgramPresenter(
        imageSelector: ImageSelector<ProgramMedia>,
        private var style: Style = Style.PROGRESS_BAR
) : Presenter() {
    companion object {
        val TAG: String = ProgramPresenter::class.java.simpleName
    }

    /**
     * checkNotNull fails with NullPointerException when the presenter is constructed, not later
     * when the first card is bound.
     */
    private val imageSelector: ImageSelector<ProgramMedia> = Preconditions.checkNotNull(imageSelector)

    /**
     * Holds the themed context made on the first onCreateViewHolder call. Every later card reuses
     * it, so the theme is chosen once per presenter.
     */
    private var context: Context? = null

    constructor() : this(
            OrderedImageSelector(
                    listOf(
                            MediaImageSelector(),
                            ProgramChannelImageSelector()
                    )
            )
    )

    enum class Style {
        PROGRESS_BAR,
        PLAIN;
    }

    class ProgramViewHolder(
            private val cardView: ProgramCardView,
            private val imageSelector: ImageSelector<ProgramMedia>,
            private val imageWidth: Int
    ) : ViewHolder(cardView), KoinComponent {

        /**
         * Resolved lazily through Koin the first time a non-null program is bound to this holder.
         */
        val channelMediaHolder: ChannelMediaHolder by inject()

        var programMedia: ProgramMedia?
            get() {
                // The bound media is not retained, so this always reports null
                return null
            }
            set(aProgramMedia) {
                // All binding happens in this setter. A non-null value fills the card and null
                // resets it.
                val resources = cardView.resources
                var title: String? = null
                var details: String? = null

                if (aProgramMedia != null) {
                    val channelId = aProgramMedia.channelId
                    val channel = channelMediaHolder.getChannelById(channelId)
                    // The details line is the channel title, the start date and the start time,
                    // separated by spaces. When the channel id is not found, the line starts with
                    // the date.
                    val sb = StringBuilder(if (channel != null) channel!!.title + " " else "")
                    // The same start time is printed twice: once with the shared date format and
                    // once with a time format taken from the card's context.
                    sb.append(DateFormatHelper.dateFormat.print(aProgramMedia.mStartTime)).append(" ")
                    sb.append(DateFormatHelper.getTimeFormat(cardView.context).print(aProgramMedia.mStartTime))
                    title = aProgramMedia.title
                    details = sb.toString()
                    cardView.setTitleText(title)
                    cardView.setContentText(details)

                    // Set main/badge image
                    val info = imageSelector.apply(aProgramMedia)

                    // The progress bar is shown only for recordings with at least one session, and
                    // the position comes from the first session.
                    if (aProgramMedia is RecordingProgramMedia && !aProgramMedia.sessions.isEmpty()) {
                        val session = aProgramMedia.sessions.first()
                        val progressBar = cardView.progressBar
                        progressBar?.let {
                            progressBar.setVisibility(View.VISIBLE)
                            // Both values are whole seconds. For example, a 45-minute recording
                            // with a session position of 15 minutes gives max 2700 and progress
                            // 900. With no duration, max falls back to 0.
                            progressBar.max = aProgramMedia.mDuration?.toStandardSeconds()?.seconds ?: 0
                            progressBar.progress = session.position.toStandardSeconds().seconds
                        }
                    } else {
                        // Other programs hide the bar with INVISIBLE, so it keeps its layout space
                        // and the cards stay the same height.
                        val progressBar = cardView.progressBar
                        progressBar?.let {
                            progressBar.setVisibility(View.INVISIBLE)
                        }
                    }

                    if (info != null) {
                        // CENTER_INSIDE images get the logo padding dimensions. Any other scale
                        // type resets the padding to zero, because a reused card may still carry
                        // padding from its previous item.
                        if (info!!.scaleType === ImageView.ScaleType.CENTER_INSIDE) {
                            cardView.getMainImageView().setPadding(
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom))
                        } else {
                            cardView.getMainImageView().setPadding(0, 0, 0, 0)
                        }
                        cardView.getMainImageView().setScaleType(info!!.scaleType)
                        // Adds a width parameter equal to the card width in pixels and keeps any
                        // query parameters the URI already has. For example, width 313 appends
                        // width=313.
                        val uri = info!!.uri.buildUpon().appendQueryParameter("width", imageWidth.toString()).build()

                        // Glide loads the image asynchronously into the card's main image view.
                        Glide.with(cardView.getContext()).load(uri).into(cardView.getMainImageView())
                    } else {
                        // Without image info only the main image is cleared. The padding and scale
                        // type from the previous bind stay on the view.
                        cardView.setMainImage(null)
                    }
                } else {
                    // The null path clears the badge image as well, which the non-null path never
                    // sets.
                    cardView.setTitleText("")
                    cardView.setContentText("")
                    cardView.setBadgeImage(null)
                    cardView.setMainImage(null)
                    val progressBar = cardView.progressBar
                    progressBar?.let {
                        progressBar.setVisibility(View.INVISIBLE)
                    }
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        // Transform Context from parent to a ContextThemeWrapper using one of the Programs
        // ProgramCardView selectable style
        if (context == null) {
            // context member field is null only if onCreateViewHolder gets called for the first time
            // context is expected to be global the same for all created ProgramCardViews
            val style = when (this.style) {
                ProgramPresenter.Style.PROGRESS_BAR -> R.style.Lanrovia_ProgramCardView_ProgressBar
                ProgramPresenter.Style.PLAIN -> R.style.Lanrovia_ProgramCardView_Plain
                else -> R.style.Lanrovia_ChannelCardView_ProgressBar
            }
            context = ContextThemeWrapper(parent.getContext(), style)
        }

        // The card is built from the cached themed context, while the colors and dimensions below
        // are read from the parent's context and resources.
        val cardView = ProgramCardView(context!!)
        val backgroundColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)
        cardView.setBackgroundColor(backgroundColor)
        // The info area gets the same background color as the card, so the two read as one
        // surface.
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(backgroundColor)
        cardView.mainImageView.setBackgroundColor(
                ContextCompat.getColor(parent.context, R.color.tv_program_card_background)
        )
        // The same program card width is passed to the holder below, so image requests ask for the
        // width that is actually displayed.
        cardView.setMainImageDimensions(
                parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
                parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
        )
        return ProgramViewHolder(
                cardView, imageSelector,
                parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_width)
        )
    }

    /**
     * Any item that is not a ProgramMedia fails this cast with ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        (viewHolder as ProgramPresenter.ProgramViewHolder).programMedia = item as ProgramMedia
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder as ProgramPresenter.ProgramViewHolder).programMedia = null
    }
}

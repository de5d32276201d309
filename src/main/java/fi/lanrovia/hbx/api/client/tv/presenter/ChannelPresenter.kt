/*
 * Presents ChannelMedia items as selectable ChannelCardViews that show the channel title, the logo
 * and the current program. The PROGRESS_BAR style also shows a progress bar. Binding and unbinding
 * both go through ChannelViewHolder.setChannel, which moves the holder's program-set listener from
 * the old channel to the new one, so onProgramsUpdated keeps the card current while it is bound.
 * setProgram writes the program title and progress, and it asks EPGService to fetch current
 * programs when a bound channel has none. The style picks the card theme and the logo width sent
 * to the server.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

/**
 * ChannelPresenter
 *
 * Selectable presenter for ChannelMedia items
 *
 */
@TargetApi(21)
class ChannelPresenter @JvmOverloads constructor(var style: Style = Style.PROGRESS_BAR) : AbstractSelectionPresenter() {

    companion object {
        val TAG: String = ChannelPresenter::class.java.simpleName
    }

    enum class Style {
        PROGRESS_BAR,
        PLAIN
    }

    /**
     * Built once, on the first onCreateViewHolder, from the style at that moment. Later views
     * reuse it even if style changes afterwards.
     */
    private var themeContext: Context? = null

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, o: Any) {
        super.onBindViewHolder(viewHolder, o)
        val channelMedia: ChannelMedia = o as ChannelMedia
        val holder = viewHolder as ChannelViewHolder
        holder.setChannel(channelMedia)
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        if (themeContext == null) {
            var styleResource = R.style.Lanrovia_ChannelCardView_ProgressBar
            if (style == Style.PLAIN) {
                styleResource = R.style.Lanrovia_ChannelCardView_Plain
            }

            themeContext = ContextThemeWrapper(parent.context, styleResource)
        }

        val resources = parent.resources
        val cardView = ChannelCardView(themeContext)
        // These calls color the view directly and leave alone the color ChannelCardView recorded
        // from its style, which ChannelViewHolder takes as its unselected color.
        val backgroundColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)

        cardView.setBackgroundColor(backgroundColor)
        cardView.findViewById<View>(R.id.info_field).setBackgroundColor(backgroundColor)

        cardView.mainImageView.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.tv_channel_card_background))
        cardView.mainImageView.setPadding(resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom)
        )

        val ci = cardView.mainImageView
        // CENTER_INSIDE fits the logo inside the padded image area without cropping it and never
        // enlarges it.
        ci.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val width = if (style == Style.PLAIN) resources.getDimensionPixelSize(R.dimen.tv_channel_card_width_plain) else
            resources.getDimensionPixelSize(R.dimen.tv_channel_card_width)

        return ChannelViewHolder(cardView, width)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val holder = viewHolder as ChannelViewHolder
        // Passing null unregisters from the previous channel and clears the title, badge, image
        // and program text.
        holder.setChannel(null)
    }

    /**
     * ChannelViewHolder
     *
     * ViewHolder for channel presentation
     */
    class ChannelViewHolder(private val cardView : ChannelCardView, private val imageWidth: Int) : SelectableViewHolder(cardView), ChannelMedia.ProgramSetChangedListener {

        private var channel: ChannelMedia? = null
        private var program: ProgramMedia? = null

        init {
            // The unselected color is the card color from the ChannelCardView style. The selected
            // color is a fixed resource.
            this.color = cardView.getCardBackgroundColor()
            this.colorSelected = ContextCompat.getColor(cardView.context, R.color.tv_card_background_selected)
        }

        /*
         * getView
         *
         * Returns the CardView for the represented data
         */
        fun getView() : ChannelCardView {
            return cardView
        }

        /*
         * setChannel
         *
         * Updates the ViewHolder with provided data
         *
         */
        fun setChannel(aChannel: ChannelMedia?) {
            // There are four cases. The same channel id only refreshes the program and returns
            // early, leaving the title and logo as they are. A different channel moves the
            // listener registration. Null after a channel unregisters and clears the card. Null
            // with no channel only resets the program text.
            if (this.channel != null) {
                if (aChannel == null) {
                    this.channel!!.unregisterProgramSetChangedListener(this)
                    // The channel is cleared before setProgram(null), so that call sees no channel
                    // and starts no EPG fetch.
                    this.channel = aChannel
                    setProgram(null)
                } else if (this.channel!!.channelId == aChannel.channelId) {
                    setProgram(aChannel.currentProgram)
                    return
                } else {
                    this.channel!!.unregisterProgramSetChangedListener(this)
                    aChannel.registerProgramSetChangedListener(this)
                    this.channel = aChannel
                    setProgram(aChannel.currentProgram)
                }
            } else {
                if (aChannel == null) {
                    setProgram(null)
                    return
                } else {
                    aChannel.registerProgramSetChangedListener(this)
                    this.channel = aChannel
                    setProgram(aChannel.currentProgram)
                }
            }
            this.channel = aChannel
            if (this.channel != null) {
                cardView.titleText = this.channel!!.title
                val logoUri = channel!!.channelLogoLargeUri ?: channel!!.channelLogoUri
                logoUri?.let {
                    val uri = Uri.parse(it).buildUpon().appendQueryParameter("width",
                            imageWidth.toString()).build()

                    Glide.with(cardView.context).load(uri).into(cardView.mainImageView)
                    // Returning here skips the setMainImage(null) below. That call runs only when
                    // there is no channel or no logo URI.
                    return
                }
            } else {
                cardView.titleText = null
                cardView.badgeImage = null
            }
            cardView.setMainImage(null)
        }

        /*
         * setProgram
         *
         * Updates the ViewHolder with provided data
         *
         */
        fun setProgram(aProgram: ProgramMedia?) {
            this.program = aProgram

            // With no program, the card shows the no-program text and, when a channel is bound,
            // requests that channel's current programs.
            if (aProgram == null) {
                cardView.contentText = StringService.getText(cardView.context, R.string.tv_no_program)
                channel?.let { EPGService.runFetchProgramsNowByChannelListData(getView().context, listOf(it)) }
            } else {
                cardView.contentText = aProgram.title
            }

            val progressBar = cardView.progressBar
            if (progressBar != null) {
                if (this.program != null) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.max = 100
                    // Progress is a percentage on a 0 to 100 scale. For example, a progressPercent
                    // of 40 fills 40 percent of the bar.
                    progressBar.progress = program!!.progressPercent

                } else {
                    // Setting max and progress to 0 resets the bar, so no old fill shows when it
                    // next becomes visible.
                    progressBar.visibility = View.INVISIBLE
                    progressBar.max = 0
                    progressBar.progress = 0
                }
            }
        }

        /*
         * onProgramsUpdated
         *
         * Callback for ProgramMedia changes in associated ChannelMedia
         *
         */
        override fun onProgramsUpdated(channelMedia: ChannelMedia) {
            // Runs for each program-set change that the registered channel reports. It refreshes
            // only the program text and the progress.
            setProgram(channelMedia.currentProgram)
        }

        /**
         * updateSelectionColor  Updates with user selection color chosen
         */
        override fun updateSelectionColor(@ColorInt color: Int) {
            // Going through setCardBackgroundColor recolors the card and its info field together
            // and updates the recorded color.
            cardView.setCardBackgroundColor(color)
        }

    }
}

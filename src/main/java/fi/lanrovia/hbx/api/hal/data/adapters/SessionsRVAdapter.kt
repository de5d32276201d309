/*
 * Turns a list of Session resources into RecyclerView rows, choosing the view type and holder from
 * the runtime class of each session's media, so VOD media and recordings get their own holders.
 * set and add replace or extend the session list, keep only Session entries, and then redraw every
 * row. onCreateViewHolder inflates the layout for the type and builds the holder through a shared
 * selector. onBindViewHolder binds the media and then fills the holder's progress bar from the
 * session's playback position. initAdapter must run before any VOD row binds, and play taps in
 * both holders go to the listener given to setOnPlayClickListener.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Session
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.joda.time.Period

class SessionsRVAdapter(
    private val context: Context,
    private var sessions: List<Session> = emptyList()
) : RRRecyclerViewAdapter<MediaItemViewHolder<HalResource>>(
    context
), OnClickListener {

    // Separate image fetcher used for the VOD posters.
    private lateinit var vodImageFetcher: ImageFetcher
    /**
     * Stays null until setOnPlayClickListener is called, and play taps are ignored while it is
     * null.
     */
    private var playClickListener: PlayButtonClickListener? = null

    /**
     * Read once at construction and used by VodViewHolder, while RecordingViewHolder reads the
     * same resource again on every bind.
     */
    private val pushGestureEnabled =
        context.resources.getBoolean(R.bool.enable_push_gesture)

    init {
        // Ids come from getItemId, so RecyclerView can keep views tied to the same session across
        // the full refreshes that set and add trigger.
        setHasStableIds(true)
    }

    override fun set(halResources: List<HalResource>) {
        // Entries that are not Session objects are dropped without notice, so an input with no
        // sessions empties the list.
        sessions = halResources.filterIsInstance<Session>()
        notifyDataSetChanged()
    }

    override fun add(halResources: List<HalResource>?) {
        // A null input adds nothing but still causes a full refresh, and += builds a new list
        // instead of changing the old one.
        sessions += halResources?.filterIsInstance<Session>() ?: listOf<Session>()
        notifyDataSetChanged()
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Do nothing.
    }

    override fun getItemCount() = sessions.size

    fun getItem(position: Int): Session {
        return sessions[position]
    }

    /**
     * The id is the hash of the resource link, or the position when there is no link; for example,
     * a link-less session at position 3 gets id 3.
     */
    override fun getItemId(position: Int): Long {
        val resourceLink = sessions[position].resourceLink
        return resourceLink?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaItemViewHolder<HalResource> {
        // The layout comes from the view type that getItemViewType produced through the same
        // layout selector.
        val view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false)
        // The selector maps VodMedia to VodViewHolder and RecordingProgramMedia to
        // RecordingViewHolder, and the cast to the holder class is unchecked.
        val viewHolder =
            viewHolderSelector.getViewHolder<MediaItemViewHolder<HalResource>>(
                mMediaLayoutSelector.getTypeClass(viewType) as Class<out MediaItemViewHolder<HalResource>>,
                this,
                view
            )
        view.setOnClickListener(this)
        // The tag lets a click on the item view recover its holder.
        view.tag = viewHolder
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // A session without media maps to view type 0.
        return sessions[position].media?.javaClass?.let { mMediaLayoutSelector.getType(it) } ?: 0
    }

    override fun onBindViewHolder(
        holder: MediaItemViewHolder<HalResource>,
        position: Int
    ) {
        val item = getItem(position)
        // Without media the holder keeps its earlier content, but its progress is still set below.
        item.media?.let {
            holder.bind(holder, it)
        }

        // Any holder that is not a RecordingViewHolder is cast to VodViewHolder, so only these two
        // holder classes can pass this step.
        if (holder is RecordingViewHolder<*>) {
            holder.setProgress(item)
        } else {
            holder as VodViewHolder
            holder.setProgress(item)
        }
    }

    fun setOnPlayClickListener(onClickListener: PlayButtonClickListener?) {
        this.playClickListener = onClickListener
    }

    fun initAdapter(
        mediaLayoutSelector: MediaLayoutSelector,
        imageFetcher: ImageFetcher,
        vodImageFetcher: ImageFetcher
    ) {
        // The first fetcher goes to the base adapter, and the second is kept for VOD posters;
        // reading the lateinit field before this call throws.
        super.initAdapter(mediaLayoutSelector, imageFetcher)
        this.vodImageFetcher = vodImageFetcher
    }

    /**
     * The text views, progress bar and play button may be missing from the layout, but the logo
     * view must exist because its cast is not a safe cast.
     */
    inner class VodViewHolder(v: View) :
        MediaItemViewHolder<VodMedia>(v) {

        private val titleView = v.findViewById<TextView>(R.id.movie_poster_title)
        private val genreView = v.findViewById<TextView>(R.id.movie_poster_genre)
        private val descriptionView = v.findViewById<TextView>(R.id.movie_poster_description)
        private val yearView = v.findViewById<TextView>(R.id.movie_poster_year)
        private val logoView = v.findViewById<View>(R.id.logo) as ImageView
        private val progressBar = v.findViewById<ProgressBar>(R.id.program_progress)
        private val playButton = v.findViewById<ImageView>(R.id.image_button_play)


        init {
            playButton?.visibility = VISIBLE
            // mediaItem is read at tap time, so the listener plays the VOD bound when the button
            // is tapped, not the one bound when the holder was made.
            playButton?.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View?) {
                    // Play the vod currently bound to this holder.
                    mediaItem?.let { vod ->
                        playClickListener?.vodButtonClicked(playButton, vod)
                    }
                }
            })
        }

        override fun bind(vh: MediaItemViewHolder<VodMedia>, item: VodMedia) {
            // The bind is skipped only when the item is unchanged and the logo height already
            // equals the fetcher height, which is set further down. For example, with a fetcher
            // height of 300, the first bind sets the height to 300, and a second bind of an equal
            // item then returns early.
            if (item == vh.mediaItem) {
                if ((vh as VodViewHolder).logoView.layoutParams.height == vodImageFetcher.imageHeight) {
                    // Do nothing! Everything is already set up properly.
                    return
                }
            }

            super.bind(vh, item)

            vh as VodViewHolder
            // super.bind is expected to store the item, and if mediaItem is still null the rest of
            // the bind is skipped.
            val vodMedia = vh.mediaItem ?: return

            vh.titleView?.text = vodMedia.title
            vh.genreView?.text = vodMedia.mediaCategoriesString

            vh.yearView?.let { yearView ->
                if (vodMedia.yearString.isEmpty()) {
                    // An empty year hides the view so the row shows no blank line.
                    yearView.visibility = GONE
                } else {
                    yearView.visibility = VISIBLE
                    yearView.text = vodMedia.yearString
                }
            }

            vh.descriptionView?.text =
                vodMedia.getShortDescription(context.resources.getBoolean(R.bool.vod_show_only_description))

            if (pushGestureEnabled) {
                // The listener captures the current item, but when the gesture is disabled any
                // earlier long-click listener is left in place.
                val listener = PushGestureListener(context, vh.itemView, vh.mediaItem)
                vh.itemView.setOnLongClickListener(listener)
            }

            val posterUrl = vodMedia.posterLink
            // Size the poster view to the fetcher's image dimensions.
            vh.logoView.layoutParams.height = vodImageFetcher.imageHeight
            vh.logoView.layoutParams.width = vodImageFetcher.imageWidth

            // Only a width left at WRAP_CONTENT is replaced by the poster width, while a fixed
            // width from the layout is kept; the height always wraps.
            if (vh.itemView.layoutParams.width == WRAP_CONTENT) {
                vh.itemView.layoutParams.width = vodImageFetcher.imageWidth
            }
            vh.itemView.layoutParams.height = WRAP_CONTENT

            // Debug for the results.
            if (VodMediaRVAdapter.TAG != null) {
                val width = vh.logoView.layoutParams.width
            }

            if (posterUrl != null) {
                // With no poster link the placeholder drawable is set, so a recycled view does not
                // keep the previous poster.
                vodImageFetcher.loadImage(posterUrl.href, vh.logoView)
            } else {
                vh.logoView.setImageDrawable(
                    context.resources.getDrawable(
                        R.drawable.image_placeholder
                    )
                )
            }
        }

        /**
         * The maximum is the media duration in seconds, or 0 when it is unknown, and the progress
         * is the session position. For example, a 1h30m VOD watched for 45m gives a maximum of
         * 5400 and a progress of 2700.
         */
        fun setProgress(session: Session) {
            progressBar?.let {
                val duration: Period? = mediaItem?.duration
                it.max = duration?.toStandardSeconds()?.seconds ?: 0
                it.progress = session.position.standardSeconds.toInt()
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows a recording through a data binding on the item view, with T as the binding type.
     */
    inner class RecordingViewHolder<T : ViewDataBinding>(v: View) :
        MediaItemViewHolder<RecordingProgramMedia>(v) {

        /**
         * This is null when the logo is missing or is not an ImageView, and poster handling in
         * bind is then skipped.
         */
        private var logoView: ImageView? = v.findViewById<View>(R.id.logo) as? ImageView
        private val progressBar = v.findViewById<ProgressBar>(R.id.program_progress)
        private val playButton = v.findViewById<ImageView>(R.id.image_button_play)
        private var binding: T? = null

        init {
            v.findViewById<View>(R.id.program_poster_description)?.visibility = GONE

            playButton?.visibility = VISIBLE
            playButton?.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View?) {
                    val recording = mediaItem ?: return
                    playClickListener?.recordingButtonClicked(playButton, recording)
                }
            })

            // The binding is null if the view has no binding layout, and every setVariable call is
            // then skipped.
            binding = DataBindingUtil.bind(v)
            // Binding variable 4: the adapter's context.
            binding?.setVariable(4, context)
        }

        override fun bind(
            vh: MediaItemViewHolder<RecordingProgramMedia>,
            item: RecordingProgramMedia
        ) {
            super.bind(vh, item)

            // mediaItem is set again after super.bind so the poster code below reads this item.
            vh.mediaItem = item
            // Binding variable 9: the recording, variable 7: the adapter position.
            binding?.setVariable(9, item)
            binding?.setVariable(7, position)

            // The code below reads RecordingViewHolder fields from vh, so a holder of any other
            // kind stops the bind.
            if (vh !is RecordingViewHolder<*>) {
                throw IllegalStateException("Check failed.")
            }

            if (vh.logoView != null && mImageFetcher != null) {
                val posterLink: Link? = vh.mediaItem!!.posterLink

                // In the channel-logo branch only the scale type changes and no image is loaded
                // here. With no poster and the flag off, the logo view is left as it was.
                if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    // Without a poster the channel logo is shown centred instead of cropped.
                    if (channelMediaHolder.getChannelById(vh.mediaItem!!.channelId) != null) {
                        vh.logoView?.scaleType = ImageView.ScaleType.CENTER
                    }
                } else if (posterLink != null) {
                    // Posters are cropped to fill the view, unlike the centred channel logo.
                    vh.logoView?.scaleType = ImageView.ScaleType.CENTER_CROP
                    mImageFetcher?.loadImage(posterLink.href, vh.logoView)
                }
            }

            // Unlike the VOD holder, this reads the resource on each bind and clears the
            // long-click listener when the gesture is disabled.
            if (context.resources.getBoolean(R.bool.enable_push_gesture)) {
                val listener = PushGestureListener(context, vh.itemView, item)
                vh.itemView.setOnLongClickListener(listener)
            } else {
                vh.itemView.setOnLongClickListener(null)
            }
        }

        fun setProgress(session: Session) {
            progressBar?.let {
                // This reads mDuration and follows the same maximum and progress rule as the VOD
                // holder.
                val duration: Period? = mediaItem?.mDuration
                it.max = duration?.toStandardSeconds()?.seconds ?: 0
                it.progress = session.position.standardSeconds.toInt()
                it.visibility = View.VISIBLE
            }
        }

        fun getBinding(): T? {
            return binding
        }

        fun setBinding(binding: T?) {
            this.binding = binding
        }

        fun getIvLogo(): ImageView? {
            return logoView
        }

        /**
         * Replaces the view that bind uses for posters, and null turns poster loading off.
         */
        fun setIvLogo(ivLogo: ImageView?) {
            this.logoView = ivLogo
        }
    }


    companion object {
        /**
         * The tag is the simple name of VodMediaRVAdapter, not of this class.
         */
        val TAG: String = VodMediaRVAdapter::class.java.simpleName

        /**
         * Shared by all adapter instances, and onCreateViewHolder uses it to create the holders.
         */
        private val viewHolderSelector =
            MediaViewHolderSelector()
                .addClassView(VodMedia::class.java, VodViewHolder::class.java)
                .addClassView(RecordingProgramMedia::class.java, RecordingViewHolder::class.java)
    }
}

/*
 * Shows a list of HAL resources (recordings, programs and buckets of them) in a RecyclerView, each
 * through one of three inner view holders, and lets one row at a time be expanded. A row's view
 * type comes from the layout selector, which is keyed by the item's data class. onCreateViewHolder
 * turns that type back into a layout and a data class, and viewHolderSelector maps the data class
 * to the holder class. expandedPosition is shared by the click handlers and every bind method,
 * which compare it with the holder's layoutPosition. Every button tap, including taps inside the
 * nested lists of bucket rows, is sent to a single RecordingButtonClickListener. When no listener
 * is set, a no-op listener is used instead.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.joda.time.DateTime

/**
 * A RRRecyclerViewAdapter implementation used to list media content (items or buckets) in a
 * list. Items can be expanded to show additional functionality such as buttons.
 *
 * This adapter may be used *IF AND ONLY IF* the layouts used for displaying the ViewHolders/items
 * match a certain button and field layout. The fields and buttons which will be properly
 * mapped to their respective views must have the following ids in the layout item/list
 * item:
 *
 * - program_poster_title
 * - program_poster_length
 * - program_poster_description
 * - program_poster_aired
 * - program_aired_on_channel
 * - logo
 * - channel_logo
 * - expanded_area
 * - button_recording_watch
 * - program_progress
 * - image_button_play
 * - button_details
 */
class RecordingsMediaExpandableRVAdapter(mContext: Context) : RRRecyclerViewAdapter<MediaItemViewHolder<HalResource>>(mContext), View.OnClickListener, ChannelMediaHolder.ChannelSetChangedListener {

    /**
     * Log tag; used only for the channel lookup warning in BucketViewHolder.
     */
    private val TAG = RecordingsMediaExpandableRVAdapter::class.java.simpleName

    private val context: Context = mContext

    // Fetcher for channel icons.
    private var channelImageFetcher: ImageFetcher? = null

    /**
     * Backing list in display order. add and addFromReadableRepresentation append to the end, and
     * all position arguments index straight into it.
     */
    private val items = mutableListOf<HalResource>()

    /**
     * Index of the expanded row, or -1 when no row is expanded. Each bind method shows the
     * expanded area only when this equals the holder's layoutPosition.
     */
    private var expandedPosition: Int = -1

    enum class ResourceType {
        BUCKET,
        RECORDING,
        PROGRAM,
        OTHER
    }

    /**
     * Lives in the companion, so every adapter instance shares one data-class-to-holder mapping.
     * Recordings, programs and buckets each map to their inner holder class.
     */
    companion object {

        // @formatter:off
        /* The view holder selector selects the proper view holder based on the data to be bound and
           the view used within the recyclerview. */
        val viewHolderSelector: MediaViewHolderSelector
                = MediaViewHolderSelector()
                .addClassView(RecordingProgramMedia::class.java, RecordingViewHolder::class.java)
                .addClassView(ProgramMedia::class.java, ProgramViewHolder::class.java)
                .addClassView(MediaBucket::class.java, BucketViewHolder::class.java)



        // @formatter:on
    }

    /**
     * Converts each representation with HalObjectInstantiator and appends the result, keeping the
     * input order.
     */
    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for (representation in readableRepresentations) {
            val halResource = HalObjectInstantiator.getObjectFromReadableRepresentation<HalResource>(representation)
            items.add(halResource)
        }
    }

    override fun set(halResources: MutableList<out HalResource>) {
        TODO("Not yet implemented")
    }

    /**
     * Appends each resource in the given order after the existing items.
     */
    override fun add(halResources: MutableList<out HalResource>) {
        for (hal in halResources) {
            items.add(hal)
        }
    }

    /**
     * Removes by index. An index outside 0 until size throws, as MutableList.removeAt does.
     */
    fun remove(position: Int) {
        items.removeAt(position)
    }

    fun clear() {
        // The size is read before clearing, so the removal notice covers exactly the rows that
        // were shown. For example, 5 items give notifyItemRangeRemoved(0, 5).
        val currentItemCount = items.size
        items.clear()
        notifyItemRangeRemoved(0, currentItemCount)
    }

    fun getItem(position: Int): HalResource {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The type depends only on the runtime class of the item, so two items of the same class
     * always share a layout and holder type.
     */
    override fun getItemViewType(position: Int): Int {
        // With no items, the EMPTY_VIEW type is returned instead of indexing the empty list.
        if (items.size == 0) return EMPTY_VIEW

        return mMediaLayoutSelector.getType(items[position].javaClass)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Swaps in the no-op listener, so an adapter that is no longer attached stops forwarding
        // taps to the listener it was given.
        recordingButtonClickListener = dummyButtonClickListener
    }

    override fun onViewAttachedToWindow(holder: MediaItemViewHolder<HalResource>) {
        super.onViewAttachedToWindow(holder)
        // Registration happens once for each attached row view, and the matching unregister
        // happens when that view detaches. Between the two, channel changes reach
        // onChannelsUpdated.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onViewDetachedFromWindow(holder: MediaItemViewHolder<HalResource>) {
        super.onViewDetachedFromWindow(holder)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    // For the most part, use this method if you are merely supporting recordings and programs.

    fun initAdapter(resourceId: Int, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?) {
        // Registers the same layout resource as the default and for both ProgramMedia and
        // RecordingProgramMedia. Given layout R, both item kinds inflate R, and the two classes
        // still get distinct holders through viewHolderSelector.
        initAdapter(MediaLayoutSelector(resourceId)
                .addClassView(ProgramMedia::class.java, resourceId)
                .addClassView(RecordingProgramMedia::class.java, resourceId), imageFetcher)
        this.channelImageFetcher = channelImageFetcher
    }

    // This one gives you the option of defining which view layouts to use for
    // individual classes.
    fun initAdapter(layoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?) {
        // Use this overload to pick layouts per class. It forwards the selector and poster fetcher
        // to the base initAdapter and keeps the fetcher used for channel logos.
        initAdapter(layoutSelector, imageFetcher)
        this.channelImageFetcher = channelImageFetcher
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        // The layout is inflated without attaching it to the parent, because RecyclerView attaches
        // the row view itself.
        val view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false)
        // getTypeClass yields the data class registered for this view type. onClick compares the
        // same value against RecordingProgramMedia and the other classes. viewHolderSelector looks
        // up the inner holder class for that data class and builds it with this adapter and the
        // view.
        val holder = viewHolderSelector.getViewHolder<MediaItemViewHolder<HalResource>>(mMediaLayoutSelector.getTypeClass(viewType) as Class<out MediaItemViewHolder<HalResource>>, this, view)
        // The click handlers recover the holder from the item view's tag. Buttons store the item
        // view in their own tag, so for a button the path is button.tag.tag. Without this line
        // those casts fail.
        view.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {

        // Guards the empty case, which getItemViewType also treats separately.
        if (items.isEmpty()) return

        val resource = items[position]
        // Recordings are excluded explicitly, so only plain program items reach the program-data
        // fetch.
        if (resource !is RecordingProgramMedia && resource is ProgramMedia) {
            // Fetch program data for favorite recordings that have already started.
            if (resource.isFavoriteRecording && resource.mStartTime.isBefore(DateTime.now())) {
                EPGService.runFetchProgramData(context, resource.recordingLink!!.href)
            }
        }

        // The holder passes itself as the first argument, and each bind casts it back to its own
        // inner type.
        holder.bind(holder, items[position])
    }

    /**
     * Listener that does nothing. Using it means every dispatch site can call
     * recordingButtonClickListener without a null check.
     */
    private val dummyButtonClickListener = object : RecordingButtonClickListener {
        override fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int) {}
        override fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int) {}
        override fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<out ProgramMedia>) {}
    }

    private var recordingButtonClickListener: RecordingButtonClickListener = dummyButtonClickListener

    /**
     * Passing null restores the no-op listener instead of storing null.
     */
    fun setRecordingButtonClickedListener(listener: RecordingButtonClickListener?) {
        recordingButtonClickListener = listener ?: dummyButtonClickListener
    }

    /**
     * Acts on the currently expanded row, not on the row that holds the button. The item there is
     * cast to a bucket.
     */
    private val moreClickListener = View.OnClickListener { v ->
        recordingButtonClickListener.bucketMoreButtonClicked(v, items[expandedPosition] as MediaBucket<ProgramMedia>)
    }

    override fun onClick(v: View) {
        val holder = v.tag as MediaItemViewHolder<*>
        // When no row is expanded, old falls back to row 0. For example, with nothing expanded,
        // tapping row 2 refreshes rows 0 and 2.
        val old = if (expandedPosition >= 0) expandedPosition else 0
        // Tapping the expanded row collapses it, and tapping any other row moves the expansion
        // there. For example, with row 3 expanded, tapping row 5 gives old = 3 and
        // expandedPosition = 5.
        expandedPosition = if (expandedPosition == holder.layoutPosition) -1 else holder.layoutPosition

        //
        // Toggle visibility of the additional field/views description, buttons etc.
        //
        if (context.resources.getBoolean(R.bool.expand_recording_bucket_view)) {
            // Both rows are re-bound, so the old row hides its expanded area and the new one shows
            // it.
            notifyItemChanged(old)
            notifyItemChanged(expandedPosition)
        } else {
            // Without expansion, the tap is dispatched by the tapped row's data class: recordings
            // and programs as a details action, and buckets as a bucket-more action.
            val resourceType = getItemViewType(expandedPosition)
            val itemClass = mMediaLayoutSelector.getTypeClass(resourceType)
            if (itemClass == RecordingProgramMedia::class.java) {
                recordingButtonClickListener.recordingButtonClicked(v, getItem(expandedPosition) as RecordingProgramMedia, R.id.button_details)
            } else if (itemClass == ProgramMedia::class.java) {
                recordingButtonClickListener.programButtonClicked(v, getItem(expandedPosition) as ProgramMedia, R.id.button_details)
            } else if (itemClass == MediaBucket::class.java) {
                recordingButtonClickListener.bucketMoreButtonClicked(v, getItem(expandedPosition) as MediaBucket<ProgramMedia>)
            }
            // Reset so that no row stays marked as expanded in this mode.
            expandedPosition = -1
        }
    }

    /**
     * Acts on the expanded row and passes the clicked button's own id. Bucket rows get no dispatch
     * here.
     */
    private val detailsClickListener = View.OnClickListener { v ->
        val resourceType = getItemViewType(expandedPosition)
        val item = getItem(expandedPosition)
        var itemClass = mMediaLayoutSelector.getTypeClass(resourceType)
        if (itemClass == RecordingProgramMedia::class.java) {
            recordingButtonClickListener.recordingButtonClicked(v, getItem(expandedPosition) as RecordingProgramMedia, v.id)
        } else if (itemClass == ProgramMedia::class.java) {
            recordingButtonClickListener.programButtonClicked(v, getItem(expandedPosition) as ProgramMedia, v.id)
        }
    }

    /**
     * Set on the nested adapters of bucket rows. A recording's play button becomes a watch action,
     * any other recording tap becomes details, a program tap becomes watch, and a bucket tap
     * becomes bucket-more.
     */
    private val nestedItemClickListener = object : RRRecyclerViewAdapter.OnItemClickListener {
        override fun onMediaItemClick(v: View, media: Media, position: Int) {
            if (media is RecordingProgramMedia) {
                if (v.id == R.id.image_button_play) {
                    recordingButtonClickListener.recordingButtonClicked(v, media, R.id.button_recording_watch)
                } else {
                    recordingButtonClickListener.recordingButtonClicked(v, media, R.id.button_details)
                }
            } else if (media is ProgramMedia) {
                recordingButtonClickListener.programButtonClicked(v, media, R.id.button_recording_watch)
            }
        }

        override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
            recordingButtonClickListener.bucketMoreButtonClicked(v, mediaBucket as MediaBucket<ProgramMedia>)
        }

    }

    /**
     * Needed when recording rows without a poster use channel logos, because
     * RecordingViewHolder.bind throws if this is still null.
     */
    fun setChannelImageFetcher(imageFetcher: ImageFetcher?) {
        channelImageFetcher = imageFetcher
    }

    override fun onChannelsUpdated() {
        // A channel change can alter any row's channel name or logo, so every row is re-bound.
        notifyDataSetChanged()
    }

    /**
     * Combine some of the boiler plate binding code with a ViewHolder
     */
    inner class ProgramViewHolder(v: View) : MediaItemViewHolder<ProgramMedia>(v) {
        /**
         * The lateinit views must exist in the layout, because assigning a missing view to these
         * non-null fields fails. The nullable ones are optional, and each use checks them.
         */
        lateinit var posterTitle: TextView
        var posterLength: TextView? = null
        lateinit var posterDescription: TextView
        var posterAired: TextView? = null
        var airedOnChannel: TextView? = null
        lateinit var logo: ImageView
        lateinit var channelLogo: ImageView
        lateinit var expandedArea: LinearLayout
        var playButton: ImageView? = null
        var watchButton: View? = null
        var detailsButton: View? = null
        var moreButton: View? = null

        init {
            // A tap on the item view goes to the adapter's onClick, which expands or dispatches.
            v.setOnClickListener(this@RecordingsMediaExpandableRVAdapter)
            posterTitle = v.findViewById(R.id.program_poster_title)
            posterLength = v.findViewById(R.id.program_poster_length)
            posterDescription = v.findViewById(R.id.program_poster_description)
            posterAired = v.findViewById(R.id.program_poster_aired)
            airedOnChannel = v.findViewById(R.id.program_aired_on_channel)
            logo = v.findViewById(R.id.logo)
            channelLogo = v.findViewById(R.id.channel_logo)
            expandedArea = v.findViewById(R.id.expanded_area)

            playButton = v.findViewById(R.id.image_button_play)
            if (playButton != null) {
                // Stores the item view here, so the listener can reach the holder through the item
                // view's tag once onCreateViewHolder has set it.
                playButton!!.tag = v
                playButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val p = v.tag as View
                        val holder = p.tag as ProgramViewHolder
                        val mediaItem = holder.mediaItem
                        if (mediaItem != null) {
                            recordingButtonClickListener.programButtonClicked(v, mediaItem, R.id.button_recording_watch)
                        }
                    }
                })
            }

            watchButton = v.findViewById(R.id.button_recording_watch)
            if (watchButton != null) {
                watchButton!!.tag = v
                watchButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val p = v.tag as View
                        val holder = p.tag as ProgramViewHolder
                        val mediaItem = holder.mediaItem
                        if (mediaItem != null) {
                            recordingButtonClickListener.programButtonClicked(v, mediaItem, v.id)
                        }
                    }
                })
            }

            detailsButton = v.findViewById(R.id.button_details)
            if (detailsButton != null) {
                // The details and more buttons use shared listeners that act on expandedPosition,
                // not on this holder's own item.
                detailsButton!!.setOnClickListener(detailsClickListener)
            }

            moreButton = v.findViewById(R.id.button_more)
            if (moreButton != null) {
                moreButton!!.setOnClickListener(moreClickListener)
            }
        }

        override fun bind(vh: MediaItemViewHolder<ProgramMedia>, item: ProgramMedia) {
            super.bind(vh, item)
            val vh = vh as ProgramViewHolder

            vh.posterTitle.text = vh.mediaItem?.title
            vh.posterDescription.text = vh.mediaItem?.description

            if (vh.posterLength != null) {
                vh.posterLength!!.text = vh.mediaItem?.getDuration(context)
            }

            if (playButton != null) {
                // The play button shows only for programs flagged as recording.
                playButton!!.visibility = if (item.isRecording) View.VISIBLE else View.GONE
            }

            // Shows the start time with the date-time format followed by the time format, joined
            // by a space.
            posterAired?.text = "${vh.mediaItem?.mStartTime?.toString(DateFormatHelper.getDateTimeFormatter(context))} ${vh.mediaItem?.mStartTime?.toString(DateFormatHelper.getTimeFormat(context))}"
            val channel = channelMediaHolder.getChannelById(vh.mediaItem?.channelId)
            // The channel name is set only when the channel id resolves in channelMediaHolder and
            // the layout has the view.
            if (channel != null && vh.airedOnChannel != null) {
                vh.airedOnChannel!!.text = channel.name
            }

            if (vh.layoutPosition == expandedPosition) {
                vh.expandedArea.visibility = View.VISIBLE
                // Expanded rows let the description run to 100 lines, while collapsed rows clip it
                // to 2.
                vh.posterDescription.maxLines = 100
            } else {
                vh.expandedArea.visibility = View.GONE
                vh.posterDescription.maxLines = 2
            }

            val posterLink = vh.mediaItem?.posterLink
            // With no poster and the channel-logo resource flag set, the channel logo replaces the
            // poster, but only if the channel is known. With a poster, the poster is shown and the
            // channel logo is hidden.
            if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                if (channel != null) {
                    vh.logo.visibility = View.GONE
                    vh.channelLogo.visibility = View.VISIBLE
                    channelImageFetcher?.loadImage(channel.channelLogoUri, vh.channelLogo, false)
                }
            } else if (posterLink != null) {
                vh.channelLogo.visibility = View.GONE
                vh.logo.visibility = View.VISIBLE
                mImageFetcher?.loadImage(posterLink.href, vh.logo)
            }
        }
    }

    /**
     * Unlike the other holders, a tap on a recording's item view goes straight to the listener as
     * a details action and does not toggle expansion.
     */
    inner class RecordingViewHolder(view: View) : MediaItemViewHolder<RecordingProgramMedia>(view) {

        lateinit var posterTitle: TextView
        var posterLength: TextView? = null
        var posterDescription: TextView? = null
        lateinit var posterAired: TextView
        lateinit var airedOnChannel: TextView
        lateinit var logo: ImageView
        var channelLogo: ImageView? = null

        lateinit var expandedArea: LinearLayout

        var watchButton: View? = null
        var progressBar: ProgressBar? = null
        var playButton: ImageView? = null
        var detailsButton: TextView? = null

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The item view is tagged with its view holder.
                    val holder = v.tag as RecordingViewHolder
                    val mediaItem = holder.mediaItem
                    if (mediaItem != null) {
                        recordingButtonClickListener.recordingButtonClicked(v, mediaItem, R.id.button_details)
                    }
                }
            })

            posterTitle = view.findViewById(R.id.program_poster_title)
            posterLength = view.findViewById(R.id.program_poster_length)
            posterDescription = view.findViewById(R.id.program_poster_description)
            posterAired = view.findViewById(R.id.program_poster_aired)
            airedOnChannel = view.findViewById(R.id.program_aired_on_channel)
            logo = view.findViewById(R.id.logo)
            channelLogo = view.findViewById(R.id.channel_logo)

            expandedArea = view.findViewById(R.id.expanded_area)

            watchButton = view.findViewById(R.id.button_recording_watch)
            progressBar = view.findViewById(R.id.program_progress)

            if (watchButton != null) {
                // Holds the item view, so the listener can follow button.tag.tag back to this
                // holder.
                watchButton!!.tag = view
                watchButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val p = v.tag as View
                        val holder = p.tag as RecordingViewHolder
                        val mediaItem = holder.mediaItem
                        if (mediaItem != null) {
                            recordingButtonClickListener.recordingButtonClicked(v, mediaItem, v.id)
                        }
                    }
                })
            }

            playButton = view.findViewById(R.id.image_button_play)
            if (playButton != null) {
                playButton!!.tag = view
                playButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val p = v.tag as View
                        val holder = p.tag as RecordingViewHolder
                        val mediaItem = holder.mediaItem
                        if (mediaItem != null) {
                            recordingButtonClickListener.recordingButtonClicked(v, mediaItem, R.id.button_recording_watch)
                        }
                    }
                })
            }

            detailsButton = view.findViewById(R.id.button_details)
            if (detailsButton != null) {
                detailsButton!!.setOnClickListener(detailsClickListener)
            }
        }

        override fun bind(vh: MediaItemViewHolder<RecordingProgramMedia>, item: RecordingProgramMedia) {
            super.bind(vh, item)
            val vh = vh as RecordingViewHolder

            val media = vh.mediaItem

            if (media != null) {
                vh.posterTitle.text = media.title

                // Expansion is drawn only when the layout has a description view. Without one, the
                // expanded area is left as it is.
                posterDescription?.let {
                    it.text = media.description
                    if (vh.layoutPosition == expandedPosition) {
                        vh.expandedArea.visibility = View.VISIBLE
                        it.maxLines = 100
                    } else {
                        vh.expandedArea.visibility = View.GONE
                        it.maxLines = 2
                    }
                }

                posterLength?.let { it.text = media.getDuration(context) }
                // The play and watch buttons both depend on hasPlaybackLink, so either both show
                // or neither does.
                playButton?.let { it.visibility = if (media.hasPlaybackLink()) View.VISIBLE else View.GONE }
                watchButton?.let { it.visibility = if (media.hasPlaybackLink()) View.VISIBLE else View.GONE }

                if (progressBar != null) {
                    // The bar measures in seconds: the maximum is the duration, or 0 when there is
                    // none, and the progress is the first session's position. For example, a
                    // one-hour recording with a session at 15 minutes gives max 3600 and progress
                    // 900.
                    if (item.sessions.isNotEmpty()) {
                        val seconds = media.mDuration?.toStandardSeconds()?.seconds ?: 0
                        progressBar!!.max = seconds
                        progressBar!!.progress = media.sessions.first().position.standardSeconds.toInt()
                        progressBar!!.visibility = View.VISIBLE
                    } else {
                        progressBar!!.visibility = View.GONE
                    }
                }

                // Uses the same date-then-time format as program rows. The channel name comes from
                // the recording's originalChannelName, not from a channel lookup.
                vh.posterAired.text = media.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " + media.mStartTime.toString(DateFormatHelper.getTimeFormat(context))
                vh.airedOnChannel.text = media.originalChannelName

                // If there is no poster image available, use the channel logo instead.
                val posterLink = media.posterLink
                if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    val channel = channelMediaHolder.getChannelById(media.channelId)
                    // The check runs before the channel lookup result is used, so a missing
                    // fetcher throws even when the channel is unknown.
                    if (channelImageFetcher == null) {
                        throw IllegalStateException("You need to set the channel image fetcher before using this method")
                    }
                    if (channel != null) {
                        vh.logo.visibility = View.GONE
                        vh.channelLogo?.visibility = View.VISIBLE
                        channelImageFetcher?.loadImage(channel.channelLogoUri, vh.channelLogo, false)
                    }
                } else if (posterLink != null) {
                    // The poster is loaded only when the layout also has a channel logo view to
                    // hide.
                    if (vh.channelLogo != null) {
                        vh.channelLogo!!.visibility = View.GONE
                        vh.logo.visibility = View.VISIBLE
                        mImageFetcher?.loadImage(posterLink.href, vh.logo)
                    }
                }
                // The long-press push gesture is attached only when the enable_push_gesture
                // resource is true.
                if (context.resources.getBoolean(R.bool.enable_push_gesture)) {
                    vh.itemView.setOnLongClickListener(PushGestureListener(context, vh.itemView, vh.mediaItem))
                }
            }
        }
    }

    /**
     * Shows a bucket through its first top hit, with an expandable nested list of its top hits.
     */
    inner class BucketViewHolder(v: View) : MediaItemViewHolder<MediaBucket<*>>(v) {
        lateinit var posterTitle: TextView
        var posterLength: TextView? = null
        var posterDescription: TextView? = null
        lateinit var posterAired: TextView
        lateinit var airedOnChannel: TextView
        lateinit var logo: ImageView
        lateinit var channelLogo: ImageView
        lateinit var expandedArea: LinearLayout

        lateinit var recordingsList: RecyclerView

        var moreButton: TextView? = null
        var playButton: ImageView? = null

        init {
            v.setOnClickListener(this@RecordingsMediaExpandableRVAdapter)
            posterTitle = v.findViewById(R.id.program_poster_title)
            posterLength = v.findViewById(R.id.program_poster_length)
            posterDescription = v.findViewById(R.id.program_poster_description)
            posterAired = v.findViewById(R.id.program_poster_aired)
            airedOnChannel = v.findViewById(R.id.program_aired_on_channel)
            logo = v.findViewById(R.id.logo)
            channelLogo = v.findViewById(R.id.channel_logo)
            expandedArea = v.findViewById(R.id.expanded_area)

            recordingsList = v.findViewById(R.id.recordings_list)
            // The layout manager is set once per holder, while bind replaces the nested adapter
            // each time.
            recordingsList.layoutManager = LinearLayoutManager(context)

            moreButton = v.findViewById(R.id.button_more)
            moreButton?.setOnClickListener(moreClickListener)

            playButton = v.findViewById(R.id.image_button_play)
            // The play button forwards its tap to the item view, so it behaves like a row tap
            // through the adapter's onClick.
            playButton?.setOnClickListener { v.performClick() }
            playButton?.run { tag = v }
        }

        override fun bind(vh: MediaItemViewHolder<MediaBucket<*>>, item: MediaBucket<*>) {
            super.bind(vh, item)
            val vh = vh as BucketViewHolder

            val topMov = vh.mediaItem?.topHitList?.firstOrNull()
            // If the first top hit is missing or is not a ProgramMedia, bind stops here and the
            // remaining views keep whatever they showed before.
            val media = topMov as? ProgramMedia ?: return
            vh.posterTitle.text = media.name
            posterDescription?.text = media.description

            posterLength?.let {
                // The second count is the value substituted into the plural string, and the first
                // picks the plural form.
                it.text = context.resources.getQuantityString(
                        R.plurals.general_item_count,
                        vh.mediaItem!!.count,
                        vh.mediaItem!!.count
                )
            }

            vh.posterAired.text = media.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(context)) + " " + media.mStartTime.toString(DateFormatHelper.getTimeFormat(context))
            // Recordings report the name of the channel they were recorded from, and other
            // programs report their current channel name.
            vh.airedOnChannel.text = if (media is RecordingProgramMedia) media.originalChannelName else media.channelName

            if (vh.layoutPosition == expandedPosition) {
                vh.expandedArea.visibility = View.VISIBLE
                vh.posterDescription?.maxLines = 100
            } else {
                vh.expandedArea.visibility = View.GONE
            }

            // The nested adapter type follows the first top hit: recordings get
            // RecordingsMediaRVAdapter fed only the Media elements, and other items get
            // ProgramMediaRVAdapter with the raw list.
            if (media is RecordingProgramMedia) {
                val list = (vh.mediaItem?.topHitList ?: listOf<Media>()).filterIsInstance<Media>()
                val adapter = RecordingsMediaRVAdapter(context, list)
                adapter.initAdapter(MediaLayoutSelector(R.layout.recording_media_simple_list_item), mImageFetcher)
                adapter.setOnClickListener(nestedItemClickListener)
                recordingsList.adapter = adapter
            } else {
                val adapter = ProgramMediaRVAdapter(context, vh.mediaItem?.topHitList)
                adapter.initAdapter(MediaLayoutSelector(R.layout.program_media_simple_list_item), mImageFetcher)
                adapter.setOnClickListener(nestedItemClickListener)
                recordingsList.adapter = adapter
            }

            val posterLink = media.posterLink
            if (posterLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                // If the lookup by channelId fails, a warning is logged and the first channel
                // found by getChannelsByChannelId is used instead.
                var channel = channelMediaHolder.getChannelById(media.channelId)
                if (channel == null) {
                    Log.w(TAG, "Using channel id to locate channel for: $media")
                    channel = channelMediaHolder.getChannelsByChannelId(media).firstOrNull()
                }
                if (channel != null) {
                    vh.logo.visibility = View.GONE
                    vh.channelLogo.visibility = View.VISIBLE
                    channelImageFetcher?.loadImage(channel.channelLogoUri, vh.channelLogo, false)
                }
            } else if (posterLink != null) {
                vh.channelLogo.visibility = View.GONE
                vh.logo.visibility = View.VISIBLE
                mImageFetcher?.loadImage(posterLink.href, vh.logo)
            }
            // The long-press gesture is given the first top hit, not the bucket itself.
            if (context.resources.getBoolean(R.bool.enable_push_gesture)) {
                vh.itemView.setOnLongClickListener(PushGestureListener(context, vh.itemView, media))
            }
        }
    }
}

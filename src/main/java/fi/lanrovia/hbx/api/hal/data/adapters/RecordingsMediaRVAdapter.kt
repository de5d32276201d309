/*
 * Lists recordings and buckets of recordings in a RecyclerView, binding each item through data
 * binding and loading its poster, or a channel logo when that is configured. Items are kept in the
 * adapter's own list, which the constructor, add and addFromReadableRepresentation fill. The view
 * type of each position is the layout resource chosen for the item's class, and onCreateViewHolder
 * inflates it directly. Each created view is tagged with its holder and sends clicks to the
 * inherited onClick, so clicks on items and play buttons reach the base class listener. While an
 * observer is registered, the adapter also listens for channel set changes and rebinds every row
 * so that channel logos stay current.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.koin.core.KoinComponent

class RecordingsMediaRVAdapter(private val context: Context, recordingItems: List<HalResource>) :
    RRRecyclerViewAdapter<RecordingsMediaRVAdapter.ViewHolder<ViewDataBinding>>(context),
        ChannelMediaHolder.ChannelSetChangedListener, View.OnClickListener, KoinComponent {

    /**
     * Copied from the constructor argument, so later changes to the caller's list do not reach the
     * adapter. Adding to it does not notify observers.
     */
    private val items: MutableList<HalResource>

    /**
     * Used only for channel logos shown in place of a missing poster. While it is unset, such rows
     * keep a cleared image.
     */
    private var channelImageFetcher: ImageFetcher? = null

    constructor(context: Context) : this(context, ArrayList())

    init {
        items = ArrayList(recordingItems)
    }

    override fun onBindViewHolder(holder: ViewHolder<ViewDataBinding>, position: Int) {

        val item: HalResource = getItem(position)
        holder.mediaItem = item
        // Stays true for every item that is not a RecordingProgramMedia. Recordings set the item
        // and position on different binding variable ids than other items do, and this flag later
        // decides whether the long click listener is attached.
        var isBasic = true

        // Binding variable ids of the generated BR class
        if (item is RecordingProgramMedia) {
            isBasic = false
            holder.binding?.setVariable(9, item)
            holder.binding?.setVariable(7, position)
            //check if there are any recording session for program
            val pbProgress = holder.pbProgress
            if (pbProgress != null) {
                val recordingProgram = item
                // The bar's range is the programme duration in seconds and its value is the first
                // session's position. For example, a 3600 second duration and a session at 900
                // seconds fill a quarter of the bar. A missing duration gives a maximum of 0.
                if (!recordingProgram.sessions.isEmpty()) {
                    val duration = recordingProgram.mDuration
                    val durationInSeconds =
                            duration?.toStandardSeconds()?.seconds ?: 0
                    pbProgress.max = durationInSeconds

                    val progress = recordingProgram.sessions.first().position.standardSeconds.toInt()
                    pbProgress.progress = progress
                    pbProgress.visibility = View.VISIBLE
                } else {
                    pbProgress.visibility = View.GONE
                }
            }
        } else {
            holder.binding?.setVariable(1, item)
            holder.binding?.setVariable(2, position)
        }


        // Set poster logo for media item
        if (holder.ivLogo != null && mImageFetcher != null) {
            var logoLink: Link? = null
            // Cleared first so that a recycled view never keeps the previous item's image while a
            // new one loads, or when no image is found.
            holder.ivLogo!!.setImageDrawable(null)
            // Buckets show the first poster found among their top hits; if none exists, the image
            // stays cleared.
            if (holder.mediaItem is MediaBucket<*>) {
                // Use the first poster image found among the bucket's programs.
                @Suppress("UNCHECKED_CAST")
                for (program in (holder.mediaItem as MediaBucket<RecordingProgramMedia>).topHitList) {
                    logoLink = program.posterLink
                    if (logoLink != null) {
                        break
                    }
                }
                holder.ivLogo!!.scaleType = ImageView.ScaleType.CENTER_CROP
                if (logoLink != null) {
                    mImageFetcher?.loadImage(logoLink.getHref(), holder.ivLogo)
                }
            } else {
                // Any item that is not a bucket is handled as a recording here.
                val recordingProgramMedia = holder.mediaItem as RecordingProgramMedia
                logoLink = recordingProgramMedia.posterLink
                //if poster is not present check if channel logo should be used instead
                if (logoLink == null && context.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                    // The fallback needs both no poster and the resource flag. The channel is
                    // looked up by the recording's channel id and shown centred without cropping.
                    // Nothing loads if the channel is unknown or channelImageFetcher is unset.
                    val channel: ChannelMedia? = channelMediaHolder.getChannelById(recordingProgramMedia.channelId)
                    if (channel != null) {
                        holder.ivLogo?.scaleType = ImageView.ScaleType.CENTER
                        if (channelImageFetcher != null) {
                            channelImageFetcher?.loadImage(channel.channelLogoUri, holder.ivLogo)
                        }
                    }
                } else {
                    // Do center crop to zoom not to display black borders.
                    if (logoLink != null) {

                        holder.ivLogo?.scaleType = ImageView.ScaleType.CENTER_CROP
                        if (mImageFetcher != null) {
                            mImageFetcher?.loadImage(logoLink.getHref(), holder.ivLogo)
                        }
                    }
                }
            }
        }

        // Just to be sure, previous setting might have attached the listener, and when reusing
        // the views in a recycler view, we might have leftovers clogged. So reset explicitly
        // and set if the flag is enabled.
        if (context.resources.getBoolean(R.bool.enable_push_gesture) && !isBasic) {
            // Only recordings get the push gesture, because isBasic stays true for every other
            // item type.
            val gestureListener: PushGestureListener = PushGestureListener(context, holder.itemView, item)
            holder.itemView.setOnLongClickListener(gestureListener)
        } else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun add(halResources: List<HalResource?>?) {
        // A null list adds nothing. The list is used as it is when every element is a HalResource.
        // Neither add method notifies observers, so callers must call a notify method afterwards.
        val resources: List<HalResource> = if (halResources != null) {
            // Keep only the non-null HalResource items
            if (halResources.all { it is HalResource }) {
                @Suppress("UNCHECKED_CAST")
                halResources as List<HalResource>
            } else {
                halResources.filterIsInstance<HalResource>()
            }
        } else {
            emptyList()
        }
        this.items.addAll(resources)
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        // Null entries are skipped before conversion, and each remaining representation becomes a
        // typed HalResource through HalObjectInstantiator.
        for (rr in readableRepresentations.filterNotNull()) {
            val media: HalResource = HalObjectInstantiator.getObjectFromReadableRepresentation(rr)
            // Discard recordings that have no playback link.
            if (media is RecordingProgramMedia && !media.hasPlaybackLink()) {
                continue
            }

            items.add(media)
        }
    }

    fun getCount(): Int {
        return items.size
    }

    fun getItem(position: Int): HalResource {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * The layout resource chosen for the item's class doubles as the view type, which
     * onCreateViewHolder passes straight to the inflater.
     */
    override fun getItemViewType(position: Int): Int {
        val item: HalResource = getItem(position)
        return mMediaLayoutSelector.getLayout(item.javaClass)
    }

    override fun onChannelsUpdated() {
        notifyDataSetChanged()
    }

    /**
     * The item view and its play button both send clicks to onClick. The play button's tag holds
     * the item view and the item view's tag holds the holder, which is the chain onClick follows
     * back to the bound item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<ViewDataBinding> {
        // Create a new view, which defines the UI of the list item
        val view: View = mInflater.inflate(viewType, parent, false)
        val vh: ViewHolder<ViewDataBinding> = ViewHolder<ViewDataBinding>(view, context)
        view.setOnClickListener(this)

        val playView: View? = view.findViewById<View>(R.id.image_button_play)
        if (playView != null) {
            // Set the parent view as the tag of the child for future retrieval
            playView.tag = view
            playView.setOnClickListener(this)
        }
        // Return a new holder instance
        view.tag = vh
        return vh
    }

    /**
     * Ties the channel listener to observer registration, so onChannelsUpdated rebinds rows only
     * while a RecyclerView observes this adapter.
     */
    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun set(halResources: List<HalResource>) {
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
    }

    fun setChannelImageFetcher(channelImageFetcher: ImageFetcher) {
        this.channelImageFetcher = channelImageFetcher
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }


    // Provide a reference to the views for each data item
    class ViewHolder<T : ViewDataBinding>(v: View, context: Context) : MediaItemViewHolder<HalResource>(v) {

        /**
         * Null when the layout has no logo view or that view is not an ImageView, in which case
         * onBindViewHolder skips loading a poster.
         */
        var ivLogo: ImageView?
        val pbProgress: ProgressBar?
        var binding: T? = null

        init {
            val vLogo: View? = v.findViewById<View>(R.id.logo)
            ivLogo = if (vLogo is ImageView) vLogo else null
            // Null when the layout has no program_progress view, in which case the progress step
            // in onBindViewHolder is skipped.
            pbProgress = v.findViewById<View>(R.id.program_progress) as ProgressBar?
            binding = DataBindingUtil.bind<T>(v)
            // The context variable is set once here because it does not change when this holder is
            // rebound to other items.
            binding?.setVariable(4, context)
        }
    }
}

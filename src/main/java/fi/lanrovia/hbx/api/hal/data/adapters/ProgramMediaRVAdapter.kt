/*
 * Shows a list of HAL resources in a RecyclerView, mostly ProgramMedia rows, and fills each row
 * through data binding and a poster image. getItemViewType returns a layout resource id, and
 * onCreateViewHolder inflates that id directly. It wraps the view in a ProgramViewHolder, stores
 * the holder in the view's tag and routes clicks to the adapter. onBindViewHolder then sets the
 * binding variables, picks a poster from the program or from a bucket's top hits, falls back to
 * the channel logo when configured to, and attaches the long-press gesture. While a data observer
 * is registered, the adapter also listens to channelMediaHolder, and any channel change rebinds
 * every row.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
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
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

class ProgramMediaRVAdapter : RRRecyclerViewAdapter<ProgramMediaRVAdapter.ProgramViewHolder>, ChannelMediaHolder.ChannelSetChangedListener, View.OnClickListener {

    val mContext: Context

    /**
     * Each change assigns a new list instead of changing this one, so a list handed to the
     * constructor is never modified by add.
     */
    private var items : List<HalResource>

    /**
     * Used only for the channel-logo fallback when a program has no poster; while it is null, that
     * fallback loads nothing.
     */
    var channelImageFetcher : ImageFetcher? = null

    @JvmOverloads
    constructor(context: Context, programItems : List<HalResource>? = listOf()) : super(context) {
        mContext = context
        items = programItems ?: listOf<HalResource>()
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        // Program rows bind through holder.bind with variable ids 9 and 7, while other rows use
        // ids 1 and 2. The rows use different layouts, picked by getItemViewType.
        holder.mediaItem = items[position]
        val isProgram = holder.mediaItem is ProgramMedia
        if (isProgram) {
            holder.bind(holder, items[position])
            val binding: ViewDataBinding? = holder.binding
            binding?.setVariable(9, holder.mediaItem)
            binding?.setVariable(7, position)
            val entry: HalResource? = holder.mediaItem
            val program: ProgramMedia? = entry as? ProgramMedia
            // Only a program marked as current is shown activated. A null or non-program entry
            // falls back to false.
            holder.itemView.isActivated = (program?.isCurrentProgram ?: false)
        }
        else {
            val binding: ViewDataBinding? = holder.binding
            binding?.setVariable(1, holder.mediaItem)
            binding?.setVariable(2, position)
            // Views are recycled, so the activated state a program row set must be cleared here.
            holder.itemView.isActivated = false
        }

        // Loading is skipped unless the row has a logo view and the base adapter has an image
        // fetcher.
        if (holder.ivLogo != null && mImageFetcher != null){
            var poster : Link? = null
            var program : ProgramMedia? = null
            when (val mediaItem = holder.mediaItem) {
                is MediaBucket<*> -> {
                    // Uses the first top hit that has a poster, or none if no top hit has one.
                    // This throws if a top hit is not ProgramMedia.
                    program = (mediaItem.topHitList.firstOrNull{(it as ProgramMedia).posterLink != null} as ProgramMedia?)
                    poster = program?.posterLink
                }
                is ProgramMedia -> {
                    program = mediaItem
                    poster = program.posterLink
                }
            }

            // The channel-logo fallback needs both a missing poster and the resource flag. For a
            // bucket with no top hit that has a poster, program is null, so the channel is looked
            // up with a null id.
            if (poster == null && mContext.resources.getBoolean(R.bool.uses_channel_logo_as_recording_poster)) {
                var channel : ChannelMedia? =  channelMediaHolder.getChannelById(program?.channelId)
                if (channel != null) {
                    channelImageFetcher?.loadImage(channel!!.channelLogoUri, holder.ivLogo, false)
                }
            }
            else if (poster != null) {
                // A poster link whose href is null loads nothing and leaves the scale type
                // unchanged.
                poster.href?.let { href ->
                    mImageFetcher?.loadImage(href, holder.ivLogo)
                    holder.ivLogo!!.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
        }

        //Handle long-press for push gesture
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture) && isProgram) {
            // The long-press listener is only attached to program rows when push gestures are
            // enabled. Otherwise it is cleared so a recycled view does not keep a listener from an
            // earlier row.
            var gestureListener = PushGestureListener(mContext,  holder.itemView, holder.mediaItem)
            holder.itemView.setOnLongClickListener(gestureListener)
        }
        else {
            holder.itemView.setOnLongClickListener(null)
        }
    }

    /**
     * A null list is ignored. If any element is not ProgramMedia, only the ProgramMedia elements
     * are appended, so [P1, bucket, P2] adds [P1, P2]. When every element passes the check, the
     * list is appended as it is, without filtering it into a copy.
     */
    override fun add(halResources : List<HalResource>?) {
        if (halResources != null) {
            val oldItems = items
            val people = if (halResources.all { (it as? ProgramMedia) != null }) {
                halResources
            } else {
                halResources.filterIsInstance<ProgramMedia>()
            }
            items = oldItems + people
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations : List<ReadableRepresentation>) {
        for(rr in readableRepresentations) {
            // The cast throws if the instantiated object is not ProgramMedia or is null. Each
            // element builds a new list, so adding n items copies the list n times.
            val p : ProgramMedia = HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as ProgramMedia
            items = items + p
        }
    }

    fun getItem(itemPosition: Int) : HalResource? {
        return items[itemPosition]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from hashCode, so two items with equal hash codes share an id.
        return items[position].hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        val entry: HalResource = items[position]
        // The returned value is a layout resource id, and onCreateViewHolder passes it straight to
        // the inflater.
        return mMediaLayoutSelector.getLayout(entry.javaClass)
    }

    override fun onChannelsUpdated() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val v = mInflater.inflate(viewType, parent, false)
        val pvh = ProgramViewHolder(v, mContext)
        // The tag lets the click handler find the holder and its item from the clicked view.
        v.setOnClickListener(this)
        v.tag = pvh
        return pvh
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)

        // This is paired with the unregistration below, so channel updates only reach the adapter
        // while someone observes it.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun set(halResources : List<HalResource>) {
        //Make sure we have only the correct stuff in the list
        val people = if (halResources.all { (it as? ProgramMedia) != null }) {
            halResources
        } else {
            halResources.filterIsInstance<ProgramMedia>()
        }
        items = people
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)

        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    /**
     * Each indicator view is null when the inflated layout does not contain it, and each use is
     * guarded by a null check.
     */
    class ProgramViewHolder : MediaItemViewHolder<HalResource> {

        val ivLogo: ImageView?
        val binding: ViewDataBinding?
        val blinkAnimation: Animation
        val recordingIndicator : View?
        val favoriteIndicator : View?
        val recordingIndicatorPlayable : View?

        constructor(v: View, context: Context) : super(v) {
            // DataBindingUtil.bind returns null for a view that is not a data-binding layout, so
            // every binding use is null-safe.
            binding = DataBindingUtil.bind(v)

            // Each holder loads its own animation instance, so starting it on one row does not
            // affect another.
            blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink)

            binding?.setVariable(4, context)

            ivLogo = v.findViewById(R.id.logo)
            favoriteIndicator = v.findViewById(R.id.favorite_indicator)
            recordingIndicator = v.findViewById(R.id.recording_indicator)
            recordingIndicatorPlayable = v.findViewById(R.id.recording_indicator_playable)
        }

        /**
         * The cast requires a ProgramMedia, and onBindViewHolder only calls bind for program rows.
         * The recording indicator blinks for a current favorite recording. It stays steady for a
         * future favorite recording without a favorite subscription.
         */
        override fun bind(vh: MediaItemViewHolder<HalResource>, item : HalResource) {
            super.bind(vh, item)
            binding?.notifyChange()
            val pm = item as ProgramMedia

            if (recordingIndicator != null) {
                if (pm.isCurrentProgram && pm.isFavoriteRecording) {    // Animation for ongoing favorite recordings
                    recordingIndicator.startAnimation(blinkAnimation)
                    recordingIndicator.visibility = View.VISIBLE;
                } else if (pm.mStartTime.isAfterNow() && pm.isFavoriteRecording && !pm.hasFavoriteSubscription()) { //No animation for scheduled, favorite recordings
                    // A recycled view may still carry the blink started for an earlier row, so it
                    // is cancelled and detached before the indicator is shown.
                    val animation = recordingIndicator.animation
                    animation?.cancel()
                    recordingIndicator.setAnimation(null);
                    recordingIndicator.visibility = View.VISIBLE

                } else {
                    // INVISIBLE hides the indicator but keeps its space, so row layouts do not
                    // shift.
                    recordingIndicator.visibility = View.INVISIBLE  // Default state to be invisible
                }
            }

            //Should also have similar behavior as recordingIndicator except, no animation
            if (favoriteIndicator != null) {
                // The favorite indicator shows only for programs that have not started yet and
                // have a favorite subscription.
                if (pm.mStartTime.isAfterNow() && pm.hasFavoriteSubscription()) {
                    favoriteIndicator.visibility = View.VISIBLE
                }
                else {
                    favoriteIndicator.visibility = View.INVISIBLE
                }
            }

            if (recordingIndicatorPlayable != null) {

                // The playable indicator marks recordings whose program has already ended.
                if (pm.mStopTime.isBeforeNow() && pm.isRecording) {
                    recordingIndicatorPlayable.visibility = View.VISIBLE
                } else {
                    recordingIndicatorPlayable.visibility = View.INVISIBLE
                }
            }
        }
    }
}

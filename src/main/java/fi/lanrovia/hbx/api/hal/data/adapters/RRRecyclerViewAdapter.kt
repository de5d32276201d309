/*
 * Provides a shared base for RecyclerView adapters that show HAL media items and report clicks on
 * them. initAdapter sets the layout selector and image fetcher that subclasses read when they
 * choose layouts and load images, and the inflater is built once from the constructor context.
 * Clicks reach onClick from item views or their play buttons, are traced back to the view holder
 * through view tags, and are passed to the listener given to setOnClickListener as either a media
 * click or a bucket click.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class RRRecyclerViewAdapter<VH : MediaItemViewHolder<*>>(context: Context?) :
        RecyclerView.Adapter<VH>(), ReadableRepresentationAdapter, KoinComponent {

    private var itemClickListener: OnItemClickListener? = null

    var mImageFetcher: ImageFetcher? = null

    val channelMediaHolder: ChannelMediaHolder by inject<ChannelMediaHolder>()

    var mInflater: LayoutInflater

    /**
     * Starts as one selector shared by every instance through the companion object, until
     * initAdapter replaces it.
     */
    var mMediaLayoutSelector: MediaLayoutSelector = defaultLayoutSelector

    init {
        mInflater = LayoutInflater.from(context)
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun initAdapter(mediaLayoutSelector: MediaLayoutSelector, imageFetcher: ImageFetcher?) {
        this.mMediaLayoutSelector = mediaLayoutSelector
        this.mImageFetcher = imageFetcher
    }

    /**
     * Returns the same layout for every position, so subclasses that show more than one kind of
     * item override this.
     */
    override fun getItemViewType(position: Int): Int {
        return mMediaLayoutSelector.defaultLayoutResource
    }

    /**
     * The tag chain relies on subclasses storing the holder as the item view's tag and the item
     * view as the play button's tag. A holder whose item is neither Media nor MediaBucket, or a
     * missing listener, ends the click without any callback.
     */
    open fun onClick(v: View) {
        var holder: MediaItemViewHolder<*>?
        // View has been clicked
        if (v.tag is MediaItemViewHolder<*>) {
            // Clicked directly on the item view
            holder = v.tag as MediaItemViewHolder<*>?
        } else {
            // Clicked on the "Play" button, whose tag is the item view
            val parentOfButtonClicked = v.tag as View
            holder = parentOfButtonClicked.tag as? MediaItemViewHolder<*>
        }

        if (holder != null && holder.mediaItem is Media) {
            itemClickListener?.onMediaItemClick(v, holder.mediaItem as Media, holder.layoutPosition)
        } else if (holder != null && holder.mediaItem is MediaBucket<*>) {
            itemClickListener?.onBucketItemClick(v, holder.mediaItem as MediaBucket<*>, holder.layoutPosition)
        }
    }

    /**
     * Only the EMPTY_VIEW type is inflated here and any other type throws, so subclasses that use
     * layout resources as view types override this method.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == EMPTY_VIEW) {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.empty_view, parent, false)
            @Suppress("UNCHECKED_CAST")
            EmptyViewHolder(view) as VH
        } else {
            throw IllegalArgumentException("Only type empty view is supported")
        }
    }

    fun setOnClickListener(onClickListener: OnItemClickListener?) {
        itemClickListener = onClickListener
    }

    interface OnItemClickListener {
        fun onMediaItemClick(v: View, media: Media, position: Int)
        fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int)
    }

    class EmptyViewHolder(itemView: View) : MediaItemViewHolder<HalResource>(itemView)

    companion object {
        /**
         * View type that the base onCreateViewHolder turns into the empty view layout.
         */
        const val EMPTY_VIEW = 1000

        private val defaultLayoutSelector = MediaLayoutSelector()
    }
}

/*
 * Shows a mixed feed of VOD titles and media buckets, giving each kind its own view type, layout
 * and holder class. getItemViewType asks the inherited layout selector for a type based on the
 * item's runtime class. onCreateViewHolder inflates that type's layout and builds the matching
 * holder through the shared MediaViewHolderSelector, and onBindViewHolder passes the item to that
 * holder's bind. Both inner holders fill title, genre, year, description and poster, size the
 * poster from the inherited image fetcher and, when the resource flag is on, attach a long-press
 * push gesture listener. Every row sends its clicks to this adapter.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaViewHolderSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

class VodMediaRVAdapter(mContext: Context) : RRRecyclerViewAdapter<MediaItemViewHolder<HalResource>>(mContext), View.OnClickListener {
    private val context: Context = mContext
    /**
     * Read once at construction, this flag decides whether bind attaches a PushGestureListener to
     * each row.
     */
    val pushGestureEnabled = mContext.resources.getBoolean(R.bool.enable_push_gesture)
    /**
     * Every add reassigns a new concatenated list, and set stores the caller's list by reference.
     */
    var items: List<HalResource> = emptyList()

    init {
        setHasStableIds(true)
    }

    override fun add(halResources: List<HalResource>) {
        // Resources are appended as given, with none of the type filtering used for
        // representations.
        items += halResources
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        items += readableRepresentations.mapNotNull {
            val obj = HalObjectInstantiator.getObjectFromReadableRepresentation<HalResource>(it)
            // Only VodMedia and MediaBucket objects are kept, and mapNotNull silently drops every
            // other kind.
            if (obj is VodMedia || obj is MediaBucket<*>) {
                obj
            } else {
                null
            }
        }
    }

    fun getItem(position: Int) = items[position]

    override fun getItemCount() = items.size

    /**
     * Stable ids are enabled, so RecyclerView matches rows across updates by this id. Items with a
     * resource link use its hash, and items without one fall back to their position; for example,
     * an unlinked item at position 4 gets id 4.
     */
    override fun getItemId(position: Int) =
            items[position].resourceLink?.hashCode()?.toLong() ?: position.toLong()

    /**
     * The runtime class picks the type, so VodMedia and MediaBucket items get different layouts
     * and holders.
     */
    override fun getItemViewType(position: Int): Int = mMediaLayoutSelector.getType(getItem(position).javaClass)


    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        // The holder is passed both as the receiver and as the first argument, and each inner
        // holder casts that argument to its own class.
        holder.bind(holder, getItem(position))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder<HalResource> {
        val v = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false)
        // The layout selector maps the view type back to a class, and viewHolderSelector uses that
        // class as a key to build the holder from this adapter and the inflated view.
        val holder = viewHolderSelector.getViewHolder(mMediaLayoutSelector.getTypeClass(viewType) as Class<out MediaItemViewHolder<HalResource>>, this, v) as MediaItemViewHolder<HalResource>
        v.setOnClickListener(this)
        // The holder is stored in the tag so that click handling can get from the view back to its
        // holder.
        v.tag = holder
        return holder
    }

    override fun set(halResources: List<HalResource>) {
        items = halResources
    }


    /**
     * The holder is an inner class so it can read the adapter's context, its push gesture flag and
     * mImageFetcher. The text views are optional in the layout, but a missing R.id.logo makes
     * construction throw.
     */
    inner class BucketViewHolder(v: View) : MediaItemViewHolder<HalResource>(v) {
        val titleView: TextView? = v.findViewById(R.id.movie_poster_title)
        val genreView: TextView? = v.findViewById(R.id.movie_poster_genre)
        val descriptionView: TextView? = v.findViewById(R.id.movie_poster_description)
        val yearView: TextView? = v.findViewById(R.id.movie_poster_year)
        val itemCountView: TextView? = v.findViewById(R.id.general_item_count)
        val logoView: ImageView = v.findViewById(R.id.logo)


        @Suppress("UNCHECKED_CAST")
        override fun bind(holder: MediaItemViewHolder<fi.lanrovia.hbx.api.hal.datastructures.HalResource>, resource: fi.lanrovia.hbx.api.hal.datastructures.HalResource) {
            // Routes the generic bind to the typed overload, which assumes the resource is a
            // MediaBucket of VodMedia.
            bind(holder as MediaItemViewHolder<MediaBucket<VodMedia>>, resource as MediaBucket<VodMedia>)
        }
        fun bind(vh:MediaItemViewHolder<MediaBucket<VodMedia>>, item: MediaBucket<VodMedia>) {
                // The base bind runs first, and everything below reads vh.mediaItem rather than
                // item.
                super.bind(vh as MediaItemViewHolder<HalResource>, item)
                vh as BucketViewHolder
                vh.titleView?.text = (vh.mediaItem as MediaBucket<*>?)?.name
                // The bucket's first top hit supplies genre, year, description and poster, so an
                // empty topHitList leaves them blank.
                val vodMedia = (vh.mediaItem as MediaBucket<VodMedia>).topHitList.firstOrNull()
                if (vh.genreView != null) {
                    vh.genreView.text = vodMedia?.mediaCategoriesString
                    vh.genreView.visibility = if (Strings.isNullOrEmpty(vodMedia?.mediaCategoriesString)) View.GONE else View.VISIBLE
                }
                if (vh.itemCountView != null) {
                    // The plural form follows the bucket count; for example, counts 1 and 5 can
                    // select different strings, and the count is also formatted into the text.
                    val mediaCount = context.resources.getQuantityString(R.plurals.general_item_count, item.count, item.count)
                    vh.itemCountView.text = mediaCount
                    vh.itemCountView.visibility = if (Strings.isNullOrEmpty(mediaCount)) View.GONE else View.VISIBLE
                }
                if (vh.yearView != null) {
                    if (vodMedia?.yearString.isNullOrEmpty()) {
                        vh.yearView.visibility = View.GONE
                    } else {
                        vh.yearView.visibility = View.VISIBLE
                        vh.yearView.text = vodMedia?.yearString
                    }
                }
                vh.descriptionView?.text = vodMedia?.getShortDescription(context.resources.getBoolean(R.bool.vod_show_only_description))
                if (pushGestureEnabled) {
                    val onLongClickListener = PushGestureListener(context, vh.itemView, vh.mediaItem)
                    vh.itemView.setOnLongClickListener(onLongClickListener)
                }
                val posterLink = vodMedia?.posterLink
                val imageFetcher = mImageFetcher
                // Without an image fetcher, the poster's size and image are left as the layout set
                // them.
                if (imageFetcher != null) {
                    vh.logoView.layoutParams.height = imageFetcher.imageHeight
                    vh.logoView.layoutParams.width = imageFetcher.imageWidth
                    // Only a row that wraps its content is widened to the poster width; fixed and
                    // match-parent widths are kept.
                    if (vh.itemView.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        vh.itemView.layoutParams.width = imageFetcher.imageWidth
                    }
                    vh.logoView.layoutParams.height = imageFetcher.imageHeight
                    if (posterLink != null) {
                        imageFetcher.loadImage(posterLink.href, vh.logoView)
                    } else {
                        vh.logoView.setImageDrawable(context.resources.getDrawable(R.drawable.image_placeholder))
                    }
                }
        }
    }



    inner class VodViewHolder(v: View) : MediaItemViewHolder<VodMedia>(v) {
        val titleView: TextView? = v.findViewById(R.id.movie_poster_title)
        val genreView: TextView? = v.findViewById(R.id.movie_poster_genre)
        val descriptionView: TextView? = v.findViewById(R.id.movie_poster_description)
        val yearView: TextView? = v.findViewById(R.id.movie_poster_year)
        val logoView: ImageView = v.findViewById(R.id.logo)
        val progressBar: ProgressBar? = v.findViewById<ProgressBar>(R.id.program_progress)

        /**
         * Unlike BucketViewHolder, this holder dereferences mImageFetcher with !!, so it throws if
         * initAdapter supplied no fetcher.
         */
        override fun bind(vh: MediaItemViewHolder<VodMedia>, item: VodMedia) {
            // Rebinding is skipped when the same item is already shown at the current poster height
            if (item != vh.mediaItem || (vh as VodViewHolder).logoView.layoutParams.height != mImageFetcher!!.imageHeight) {
                super.bind(vh, item)
                vh as VodViewHolder
                val vodMedia = vh.mediaItem
                if (vodMedia != null) {
                    vh.titleView?.text = vodMedia.title
                    vh.genreView?.text = vodMedia.mediaCategoriesString
                    if (vh.yearView != null) {
                        if (vodMedia.yearString.isEmpty()) {
                            vh.yearView.visibility = View.GONE
                        } else {
                            vh.yearView.visibility = View.VISIBLE
                            vh.yearView.text = vodMedia.yearString
                        }
                    }
                    vh.descriptionView?.text = vodMedia.getShortDescription(context.resources.getBoolean(R.bool.vod_show_only_description))
                    if (pushGestureEnabled) {
                        val onLongClickListener = PushGestureListener(context, vh.itemView, vh.mediaItem)
                        vh.itemView.setOnLongClickListener(onLongClickListener)
                    }
                    val posterLink = vodMedia.posterLink
                    vh.logoView.layoutParams.height = mImageFetcher!!.imageHeight
                    vh.logoView.layoutParams.width = mImageFetcher!!.imageWidth
                    if (vh.itemView.layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        vh.itemView.layoutParams.width = mImageFetcher!!.imageWidth
                    }
                    // Row height is reset to wrap content on every full rebind, whatever the
                    // recycled view had before.
                    vh.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    TAG
                    val w = vh.logoView.layoutParams.width
                    if (posterLink != null) {
                        mImageFetcher?.loadImage(posterLink.href, vh.logoView)
                    } else {
                        vh.logoView.setImageDrawable(context.resources.getDrawable(R.drawable.image_placeholder))
                    }
                    val p = progressBar
                    if (p != null) {
                        // The bar shows how far the first session has got: the maximum is the
                        // item's duration in seconds and the progress is the session position. For
                        // example, a 5400 s title watched to 1800 s fills a third of the bar, and
                        // a null duration sets the maximum to 0.
                        if (!item.sessions.isEmpty()) {
                            val duration = item.duration.toStandardSeconds()
                            p.max = duration?.seconds ?: 0
                            p.progress = item.sessions.first().position.standardSeconds.toInt()
                            p.visibility = View.VISIBLE
                        } else {
                            p.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    companion object {
        val TAG: String = VodMediaRVAdapter::class.java.simpleName
        /**
         * Shared by all instances, this registry maps item classes to holder classes. MediaBucket
         * is keyed by its raw class, so buckets of any element type get BucketViewHolder.
         */
        private val viewHolderSelector = MediaViewHolderSelector()
                .addClassView(VodMedia::class.java, VodViewHolder::class.java)
                .addClassView(MediaBucket::class.java, BucketViewHolder::class.java)
    }
}

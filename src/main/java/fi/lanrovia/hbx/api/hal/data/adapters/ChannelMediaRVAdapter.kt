/*
 * Lists channels in a RecyclerView, each row showing the channel number and either a logo or, when
 * there is no logo URI, the channel name. The adapter tracks one selected position: a row click
 * stores its layout position and redraws the old and new rows, and binding marks only that row
 * selected. Items live in a read-only list that add, set and remove replace with a new one. View
 * types are used directly as layout resource ids, and stable ids are on.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

class ChannelMediaRVAdapter(context: Context) :
        RRRecyclerViewAdapter<ChannelMediaRVAdapter.ViewHolder>(context),
        View.OnClickListener
{

    // Replaced rather than mutated; each adapter position indexes into this list.
    private var items: List<ChannelMedia> = listOf()

    init {
        setHasStableIds(true)
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        items += readableRepresentations.map {
            // Throws ClassCastException if a representation does not map to ChannelMedia.
            HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ChannelMedia
        }
    }

    override fun add(halResources: List<HalResource>) {
        // Resources that are not ChannelMedia are dropped.
        items += halResources.filterIsInstance<ChannelMedia>()
    }

    class ViewHolder(v: View) : MediaItemViewHolder<HalResource>(v) {

        private var channelNameView: TextView? = null
        private var channelNumberView: TextView? = null
        var ivLogo: ImageView

        var logoUri : String? = null

        init {
            channelNameView = v.findViewById(R.id.channel_name)
            ivLogo = v.findViewById(R.id.logo)
            channelNumberView = v.findViewById(R.id.channel_number)
        }

        override fun bind(vh: MediaItemViewHolder<HalResource>, item: HalResource) {
            super.bind(vh, item)
            // The cast holds because onBindViewHolder only passes ChannelMedia items.
            val mediaItem = item as ChannelMedia

            channelNameView?.text = mediaItem.title
            channelNumberView?.text = mediaItem.channelNumber
        }

        fun bindChannelLogo(imageFetcher: ImageFetcher?, aLogoUri: String?) {
            if (aLogoUri != null) {
                ivLogo.visibility = View.VISIBLE
                channelNameView?.visibility = View.GONE
                // Fetching is skipped when the same URI was bound last time, so rebinding a row,
                // as selection changes do, does not reload its logo.
                if (logoUri != aLogoUri) {
                    if (imageFetcher != null) {
                        imageFetcher.loadImage(aLogoUri, ivLogo, false)
                    }
                }
            } else {
                ivLogo.visibility = View.GONE
                channelNameView?.visibility = View.VISIBLE
            }
            logoUri = aLogoUri
        }
    }

    fun getItem(position: Int): ChannelMedia {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode widened to Long, so an item keeps its id only while its
        // hashCode stays the same.
        return items[position].hashCode().toLong()
    }

    // A value of -1 means no row is selected.
    private var selectedPosition = -1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.bind(holder, item)
        holder.itemView.isSelected = selectedPosition == position
        val imageUri: String? = when (getItemViewType(position)) {

            // The wide static layout uses the large logo, and every other view type uses the
            // normal one.
            R.layout.channel_item_logo_wide_static -> item.channelLogoLargeUri
            else ->       item.channelLogoUri
        }
        holder.bindChannelLogo(mImageFetcher, imageUri)
    }

    override fun onClick(view: View) {
        super.onClick(view)

        /* Update this adapters clicked position indexes
         */
        val vh: ViewHolder = view.tag as ViewHolder
        val item: ChannelMedia? = vh.mediaItem as ChannelMedia?

        val previousSelectedPosition = selectedPosition

        // first update the view that's already showing selected state
        if (previousSelectedPosition >= 0) {
            // For example, with row 2 selected, clicking row 5 redraws row 2, which binds as
            // unselected, and then row 5.
            notifyItemChanged(previousSelectedPosition)
        }
        // then update the selected view
        selectedPosition = vh.layoutPosition
        notifyItemChanged(selectedPosition)
        item?.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view type is inflated as a layout id, matching the layout comparison in
        // onBindViewHolder.
        val view = mInflater.inflate(viewType, parent, false)
        val holder = ViewHolder(view)
        view.tag = holder
        view.setOnClickListener(this)

        return holder
    }

    /* Remove an item from the data held by this adapter.
     */
    fun remove(position: Int) {
        // A position outside the list matches no index, which leaves the list unchanged.
        items = items.filterIndexed { i, _ -> i != position }
    }

    /* Set the halresources in use. Clear and add given halresources.
    ** */
    override fun set(halResources: List<HalResource>) {
        items = halResources.filterIsInstance<ChannelMedia>()
    }

    /**
     * Updates the selected position and refreshes the list.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Every row is redrawn, since the previously selected row is not tracked here.
        notifyDataSetChanged()
    }

    companion object {
        val TAG: String = ChannelMediaRVAdapter::class.java.simpleName
    }

}

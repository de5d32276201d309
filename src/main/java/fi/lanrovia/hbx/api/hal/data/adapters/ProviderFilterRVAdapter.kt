/*
 * Shows media providers as a clickable filter list and reports the selected providers to a
 * listener. Providers are only appended and are never removed. A row's selected state is read from
 * selectedProviders on every bind. A click either deselects the clicked provider or replaces the
 * whole selection with it, and then passes the selection to the listener.
 * setProviderAdapterListener must be called before the first click, because onClick dereferences
 * the listener with !!.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider

class ProviderFilterRVAdapter(context: Context?) : RRRecyclerViewAdapter<ProviderFilterRVAdapter.ViewHolder>(context), View.OnClickListener {
    private var providerSelectionListener: OnProviderSelectionListener?

    private val providers: MutableList<MediaProvider> = ArrayList()

    /**
     * Membership relies on MediaProvider's equals and hashCode. The set can hold several providers
     * when setSelectedMediaProvider passes more than one.
     */
    private val selectedProviders: MutableSet<MediaProvider> = HashSet()

    init {
        providerSelectionListener = null
    }

    /**
     * Any element that is not a MediaProvider throws on the cast. Nothing here asks the view to
     * redraw.
     */
    override fun add(halResources: List<HalResource>) {
        for (hr in halResources) {
            providers.add(hr as MediaProvider)
        }
    }

    /**
     * A null list is ignored, but a null element throws at the !!.
     */
    fun addFromListOfRR(mediaProviders: List<ReadableRepresentation?>?) {
        if (mediaProviders != null) {
            for(rr in mediaProviders) {
                providers.add(MediaProvider(rr!!))
            }
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for (rr in readableRepresentations) {
            val hro: HalResource? = HalObjectInstantiator.getObjectFromReadableRepresentation(rr)
            providers.add(hro as MediaProvider)
        }
    }

    fun getItem(itemPosition: Int): MediaProvider {
        return providers[itemPosition]
    }

    override fun getItemCount(): Int {
        return providers.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Every row has the same type. onCreateViewHolder turns that type back into a layout id
        // through the same selector.
        return mMediaLayoutSelector.getType(MediaProvider::class.java)
    }

    fun getProviderByTerm(term: String?): MediaProvider? {
        for (p in providers) {
            // Returns the first provider whose datalistTerm equals term, or null if none does. A
            // null term or null datalistTerm throws.
            if (p.datalistTerm!!.compareTo(term!!) == 0) {
                return p
            }
        }

        return null
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mediaItem = providers[position]

        if (mImageFetcher != null) {
            mImageFetcher!!.loadImage((holder.mediaItem as MediaProvider).logoUri, holder.ivProviderImage, false)
        }

        holder.itemView.isSelected = selectedProviders.contains(holder.mediaItem as MediaProvider)
    }

    override fun onClick(v: View) {
        val vh: ViewHolder = v.tag as ViewHolder
        val provider: MediaProvider = vh.mediaItem as MediaProvider
        // Example: with A selected, clicking B clears the set, rebinds all rows as unselected,
        // marks B and leaves {B}. Clicking B again empties the set.
        if (selectedProviders.contains(provider)) {
            selectedProviders.remove(provider)
            v.isSelected = false
        } else {
            selectedProviders.clear()
            // The rebind runs later, after B has been added, so B's row stays selected when it is
            // redrawn.
            notifyDataSetChanged()
            v.isSelected = true
            selectedProviders.add(provider)
        }

        // The listener receives the live set, so later clicks change the collection it was given.
        providerSelectionListener!!.onUpdateProviderSelection(selectedProviders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false)

        val vh = ViewHolder(v)

        v.setOnClickListener(this)
        v.tag = vh

        return vh
    }

    override fun set(halResources: List<HalResource>) {
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
    }

    fun setProviderAdapterListener(mProviderAdapterListener: OnProviderSelectionListener?) {
        providerSelectionListener = mProviderAdapterListener
    }

    fun setSelectedMediaProvider(selectedMediaProviders: Collection<MediaProvider>) {
        // Adds to the current selection without clearing it or redrawing rows. Visible rows update
        // on their next bind.
        selectedProviders.addAll(selectedMediaProviders)
    }

    interface OnProviderSelectionListener {
        fun onUpdateProviderSelection(mediaProviders: Collection<MediaProvider>)
    }

    class ViewHolder(v: View) : MediaItemViewHolder<MediaProvider>(v) {
        var ivProviderImage: ImageView

        init {
            ivProviderImage = v.findViewById(R.id.provider_image)
        }
    }
}

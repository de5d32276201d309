/*
 * Holds media categories for a RecyclerView, seeded with an "all" entry and a "purchased" entry
 * ahead of anything appended by add, addFromList or addFromReadableRepresentation. Only one
 * category is selected at a time. selectedCategories starts with the "all" entry, and onClick
 * replaces its contents with the clicked category. Each row view carries its holder in its tag so
 * onClick can find the clicked category, and the base class's onClick runs only when the selection
 * actually changes.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory

class GenreRVAdapter(context: Context
) :
    RRRecyclerViewAdapter<GenreRVAdapter.ViewHolder>(context), View.OnClickListener {

    /**
     * Kept at index 0, which makes it the entry getItem falls back to.
     */
    private val allCategory = MediaCategory(StringService.getText(context, R.string.general_all))
    /**
     * Public, so callers can compare the selected category against it.
     */
    val purchasedMediaCategory: MediaCategory = MediaCategory(StringService.getText(context, R.string.general_purchased))
    private val categories = ArrayList<MediaCategory>()
    private val selectedCategories = HashSet<MediaCategory>()

    init {
        categories.add(allCategory)
        categories.add(purchasedMediaCategory)
        selectedCategories.add(allCategory)
    }


    override fun add(halResources: List<HalResource?>?) {
        if (halResources != null) {
            for (halResource in halResources) {
                // Each entry must be a non-null MediaCategory, or the cast throws. None of the add
                // methods notify the RecyclerView of the change.
                categories.add(halResource as MediaCategory)
            }
        }
    }

    fun addFromList(mediaCategories: List<Map<*, *>>?) {
        if (mediaCategories!=null) {
            for (category in mediaCategories) {
                // Each map goes to the MediaCategory constructor; a null list adds nothing.
                categories.add(MediaCategory(category))
            }
        }
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for (readableRepresentation in readableRepresentations) {
            // The instantiator builds the object, and the representation must yield a
            // MediaCategory for this cast to succeed.
            val tmpMediaCategory: MediaCategory =
                HalObjectInstantiator.getObjectFromReadableRepresentation(
                    readableRepresentation
                ) as MediaCategory
            categories.add(tmpMediaCategory)
        }
    }

    fun getCount(): Int {
        return categories.size
    }

    fun getItem(position: Int): MediaCategory {
        // Any position past the end returns the "all" entry, while a negative position still
        // throws.
        return if (position >= categories.size) categories[0] else categories[position]
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from hashCode, so two categories with equal hashes share an id.
        return categories[position].hashCode().toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mediaItem = categories[position]
        holder.itemView.isSelected =
            holder.mediaItem?.let { selectedCategories.contains(it) } ?: false
        holder.tvTitle.text = holder.mediaItem?.title
    }

    override fun onClick(v: View) {
        val viewHolder = v.tag as ViewHolder
        // Clicking the category that is already selected does nothing, and the base onClick is not
        // called either.
        if (!selectedCategories.contains(viewHolder.mediaItem)) {
            v.isSelected = true
            selectedCategories.clear()
            // RecyclerView rebinds on a later layout pass, so the rebind sees the set after the
            // new category has been added.
            notifyDataSetChanged()
            viewHolder.mediaItem?.let { selectedCategories.add(it) }
            super.onClick(v)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // viewType is inflated directly as a layout resource id.
        val v: View = mInflater.inflate(viewType, parent, false)
        val holder = ViewHolder(v)
        v.setOnClickListener(this)
        v.tag = holder
        return holder
    }

    override fun set(halResources: List<HalResource>) {
        TODO("Not yet implemented")
    }

    class ViewHolder(v: View) :
        MediaItemViewHolder<MediaCategory>(v) {
        var tvTitle: TextView

        init {
            // The row layout must contain a TextView with the id text.
            tvTitle = v.findViewById<View>(R.id.text) as TextView
        }
    }

}

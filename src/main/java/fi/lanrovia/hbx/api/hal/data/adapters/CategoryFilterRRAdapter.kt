/*
 * Backs a filter list of media categories that starts with two local entries, labelled all and
 * purchased from string resources, with server categories appended after them. Each row shows the
 * category's toString in its text1 TextView.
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
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory

class CategoryFilterRRAdapter(context: Context?) : RRBaseAdapter(context) {
    /**
     * A read-only list replaced on each change; += builds a new list with the entries appended, so
     * positions 0 and 1 stay the two local entries until set is called.
     */
    private var categories = listOf<MediaCategory>()

    private val allCategory: MediaCategory
    /**
     * Public, unlike allCategory, so code outside the adapter can reach this same instance.
     */
    val purchasedMediaCategory: MediaCategory

    init {
        allCategory = MediaCategory(StringService.getText(context, R.string.general_all))
        purchasedMediaCategory = MediaCategory(StringService.getText(context, R.string.general_purchased))
        this.categories = listOf(allCategory, purchasedMediaCategory)
    }

    override fun add(halResources: List<HalResource>) {
        super.add(halResources)
        // Adding media categories into this list (filter media only)
        categories += halResources.filterIsInstance<MediaCategory>()
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        categories += readableRepresentations.map {
            // The cast throws ClassCastException if a representation maps to anything other than a
            // MediaCategory.
            HalObjectInstantiator.getObjectFromReadableRepresentation(it) as MediaCategory
        }
    }

    override fun getCount(): Int {
        return categories.size
    }

    override fun getItem(position: Int): MediaCategory {
        return categories[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            // A view is inflated only when no recycled one is given; a recycled view is reused as
            // is and only gets new text.
            convertView = mInflater.inflate(mMediaLayoutSelector.layout, parent, false)
        }

        val item = getItem(position)

        val text = convertView!!.findViewById(R.id.text1) as TextView
        text.text = item.toString()

        return convertView
    }

    override fun set(halResources: List<HalResource>) {
        // Adding media categories into this list
        categories = halResources.filterIsInstance<MediaCategory>()
    }
}

/*
 * Exposes the links of a HAL representation that carry one relation as ListAdapter data. The
 * constructor copies them in order into items and indexes them by name in itemMap. Positions
 * double as item ids, every item reports itself as disabled, and observers are held in a set.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class HALLinkContent(rr: ReadableRepresentation, listContent: String?) : ListAdapter {
    private val dataSetObservers: MutableSet<DataSetObserver>
    /**
     * Public and mutable, so callers can replace or edit items after construction; getCount,
     * getItem and isEmpty all follow this list.
     */
    var items: MutableList<Link> = ArrayList()
    var itemMap: MutableMap<String, Link> = HashMap()

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getView(position: Int, convertView: View, parent: ViewGroup): View? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isEmpty(): Boolean {
        return items.size == 0
    }

    /**
     * Every row reports itself as disabled whatever its position, which matches areAllItemsEnabled
     * returning false.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        dataSetObservers.add(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        dataSetObservers.remove(observer)
    }

    init {
        // DataSetObserver is not Comparable, so a hash-based set is used
        dataSetObservers = HashSet()
        for (linkItem in rr.getLinksByRel(listContent)) {
            items.add(linkItem)
            // If two links share a name, items keeps both, but itemMap keeps only the later one.
            itemMap[linkItem.name] = linkItem
        }
    }
}

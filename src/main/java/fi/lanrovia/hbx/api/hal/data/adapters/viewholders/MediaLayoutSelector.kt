/*
 * Maps item classes to layout resource ids and gives each registered class an integer view type
 * equal to its registration index. getType goes from class to view type, and getTypeClass and
 * getLayout go back from a view type to its class or layout. Any class without an entry resolves
 * to the default layout, which the layout property also reads and writes.
 */
package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import androidx.annotation.LayoutRes
import java.util.LinkedList

/**
 * Selects a layout resource for a media item by its class.
 */
class MediaLayoutSelector {
    private val viewTypes: MutableList<Class<*>> = LinkedList()
    private val layoutMap: MutableMap<Class<*>, Int> = mutableMapOf()
    var defaultLayoutResource = 0
        private set

    constructor()

    constructor(@LayoutRes defaultLayoutResource: Int) {
        this.defaultLayoutResource = defaultLayoutResource
    }

    /**
     * Adding a class again overwrites its layout but appends a second list entry, and indexOf in
     * getType still returns the first index.
     */
    fun addClassView(type: Class<*>, @LayoutRes layout: Int): MediaLayoutSelector {
        synchronized(layoutMap) {
            layoutMap[type] = layout
            viewTypes.add(type)
        }
        return this
    }

    var layout: Int
        get() = defaultLayoutResource
        set(value) {
            defaultLayoutResource = value
        }

    /**
     * type must be an index obtained from getType. Out-of-range values throw instead of falling
     * back to the default layout.
     */
    fun getLayout(type: Int): Int {
        if (type >= viewTypes.size || type < 0) {
            throw IllegalStateException("Probable misuse of get Layout when type: $type")
        }

        return if (layoutMap.containsKey(viewTypes[type]))
            layoutMap[viewTypes[type]]!!
        else
            defaultLayoutResource
    }

    fun getLayout(type: Class<*>?): Int {
        return if (layoutMap.containsKey(type)) layoutMap[type]!! else defaultLayoutResource
    }

    val mapSize: Int
        get() = layoutMap.size

    fun getType(type: Class<*>): Int {
        val i = viewTypes.indexOf(type)

        if (i >= viewTypes.size || i < 0) {
            throw IllegalStateException("Missing Layout for: $type")
        }

        return i
    }

    fun getTypeClass(type: Int): Class<*> {
        return viewTypes[type]
    }

    companion object {
        private val TAG: String = MediaLayoutSelector::class.java.simpleName
    }
}

package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.leanback.widget.ObjectAdapter

import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder

import org.koin.android.ext.android.inject

/**
 * Abstract base class for all TV Fragments that use some sort of list for showing things.
 */
abstract class AbstractAdapterFragment : Fragment() {
    /**
     * Number of segments/items in one row
     */
    var rowItems = 0
        private set

    /**
     * Optional link to a query attached
     */
    var mediaQueryLink: String? = null
        private set

    /**
     * Filter context when data is delivered back from a filter dialog, for example
     */
    var filterContext: FilterContext? = null

    /**
     * Link defined 'children' of this adapter
     */
    var links: List<TVLink>? = ArrayList()
        private set

    /**
     * Alternative listener for one-time load event
     */
    private var onLoadListener: OnLoadListener? = null

    /**
     * Event interface for load
     */
    public interface OnLoadListener {
        public fun onLoad(adapterFragment: AbstractAdapterFragment)
    }

    /**
     * Resolved lazily from Koin on first access, so it must not be touched before the fragment is
     * attached.
     */
    val channelMediaHolder: ChannelMediaHolder by inject()

    abstract val adapter: ObjectAdapter
    abstract fun getClickListenerSelector(): ClickListenerSelector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Process arguments
        arguments?.let { args ->
            rowItems = args.getInt(KEY_ROW_ITEMS, -1)
            mediaQueryLink = args.getString(KEY_MEDIA_QUERY_LINK)
            // A value of another type is dropped to null by the safe cast instead of throwing.
            filterContext = args.getSerializable(
                KEY_FILTER_CONTEXT
            ) as? FilterContext
            // A missing list becomes an empty list, so links is never null after onCreate with
            // arguments.
            links = args.getParcelableArrayList<TVLink>(KEY_LINKS) ?: ArrayList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Notifies the explicitly set listener (through set-method), if any, about the load event.
     */
    fun onLoad() {
        // Does nothing when no listener is set; subclasses call this once their first content is
        // ready.
        if (onLoadListener != null) {
            onLoadListener!!.onLoad(this)
        }
    }

    fun setOnLoadListener(listener: OnLoadListener?) {
        onLoadListener = listener
    }

    companion object {
        const val KEY_ROW_ITEMS = "rowItems"
        const val KEY_MEDIA_QUERY_LINK = "mediaQueryLink"
        const val KEY_FILTER_CONTEXT = "filterContext"
        const val KEY_LINKS = "links"
    }
}

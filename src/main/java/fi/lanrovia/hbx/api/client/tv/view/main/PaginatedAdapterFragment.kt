/*
 * Shows the static links from the arguments together with the adapter of a child query fragment
 * that loads pages of 20, all drawn by one presenter selector. The first query starts in the first
 * onStart, unless the postpone argument is set; then a caller must call load. The load listener
 * fires only for the first page delivered. reloadWithContext replaces filterContext and queries
 * again.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ObjectAdapter

import fi.lanrovia.hbx.api.client.tv.adapter.CompositeAdapter
import fi.lanrovia.hbx.api.client.tv.model.FilterContext

abstract class PaginatedAdapterFragment : AbstractAdapterFragment(), PaginatedQueryFragment.Delegate {
    private lateinit var queryFragment: PaginatedQueryFragment

    private lateinit var compositeAdapter: CompositeAdapter

    private var postponed = false
    private var pageLoaded = false
    private var initialQueryDone = false

    open fun doInitialQuery() {
        if (!postponed) {
            load()
        }
    }

    override val adapter: ObjectAdapter
        get() = compositeAdapter

    /**
     * Comes from rowItems: -1 when the bundle lacks the key, 0 when there is no bundle.
     */
    override val maxItems: Int get() {
        return rowItems
    }

    override val pageSize: Int get() {
        return 20 // 20 items per one query call
    }

    fun invalidate() {
        queryFragment.invalidate()
    }

    val isPostponed: Boolean get() {
        return postponed
    }

    fun load() {
        queryFragment.load()
    }

    /**
     * The query fragment must exist before its adapter is wrapped. links is non-null after
     * super.onCreate, so the !! holds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Process arguments
        arguments?.let { args ->
            postponed = args.getBoolean(KEY_POSTPONE, false)
        }

        // Initialize stuff
        queryFragment = PaginatedQueryFragment()
            .setDelegate(this)
            .addTo(this)

        // Create root adapter
        val cardPresenterSelector = createPresenterSelector()
        val linkAdapter = ArrayObjectAdapter(cardPresenterSelector)
        compositeAdapter = CompositeAdapter(linkAdapter, queryFragment.adapter)
        compositeAdapter.setPresenterSelector(cardPresenterSelector)

        // Initialize root adapters
        linkAdapter.addAll(0, links!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * pageLoaded is set after the check, so only the first page triggers onLoad.
     */
    override fun onPageLoaded(page: Int) {
        if (!pageLoaded) {
            onLoad()
        }
        pageLoaded = true
    }

    override fun onPause() {
        // Remove query fragment when one is being destroyed
        if (getActivity() == null || getActivity()!!.isFinishing()) {
            queryFragment.removeFrom(this)
        }
        super.onPause()
    }

    /**
     * The flag is set even when postponed, so a restart never re-queries and a postponed fragment
     * waits for an explicit load.
     */
    override fun onStart() {
        super.onStart()
        // Initial query hit
        if (!initialQueryDone) {
            doInitialQuery()
            initialQueryDone = true
        }
    }

    fun reloadWithContext(filterCtx: FilterContext) {
        this.filterContext = filterCtx
        load()
    }

    companion object {
        const val KEY_POSTPONE = "postpone"
    }
}

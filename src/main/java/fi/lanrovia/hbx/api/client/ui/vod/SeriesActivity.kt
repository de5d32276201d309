/*
 * Shows video-on-demand media grouped by series in one fragment container, swapping between a
 * media grid and series listings. Intents drive what appears: handleIntent stores provider,
 * category and sort selections in fields, then runs a search against the fragment currently shown,
 * opens a listing at a given base URL, or rebuilds the grid through initData. Collection clicks
 * from listings come back through onCollectionClick, which opens the next listing. Back stack
 * depth switches the drawer indicator, so the home button acts as back while a listing is stacked.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchableRRFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxItem

import java.util.ArrayList

/**
 * An activity showing video-on-demand content grouped by series.
 */
class SeriesActivity : DataAccessActivity(), MediaGroupGridFragment.CollectionOnClickListener, MediaGridFragment.Callbacks {
    /**
     * Stays set across intents and is replaced only when an intent bundle carries the
     * selectedProviders key; an empty list means no provider term is added.
     */
    private val selectedProviders: MutableList<String> = ArrayList()
    private val selectedCategories: MutableList<String> = ArrayList()
    /**
     * Null or empty means no OrderTerm is added to the grid query.
     */
    private var sortOrder: String? = null
    /**
     * Set by search intents and used only to build the SearchTerm.
     */
    private var searchQuery: String? = null

    /**
     * Builds the query from the current field values, so repeated calls rebuild the same filter
     * until handleIntent changes them. Categories are added with Logic.MUST, while providers use
     * addTerm's default logic.
     */
    override fun initData() {
        val mediaQueryFilter = MediaQueryFilter(HttpClientHelper.getMediaQueryLink(this))
        mediaQueryFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
        if (!selectedCategories.isEmpty()) {
            mediaQueryFilter.addTerm(CategoryTerm.of(selectedCategories), Logic.MUST)
        }
        if (!selectedProviders.isEmpty()) {
            mediaQueryFilter.addTerm(ProviderTerm.of(selectedProviders))
        }
        // Group the results by series.
        mediaQueryFilter.addTerm(GroupingTerm.SERIES)

        // Add sorting if it is defined.
        if (!Strings.isNullOrEmpty(this.sortOrder)) {
            mediaQueryFilter.addTerm(OrderTerm.of(sortOrder))
        }
        // The grid gets this link's href and the filter as separate arguments.
        val initialDataLink = HttpClientHelper.getMediaQueryLink(this)
        // Show the media grid for the query.
        if (!isFinishing) {
            // Replacing without a back stack entry makes the grid the root view.
            val gridFragment = MediaGridFragment.newInstance(
                    R.layout.fragment_movie_grid,
                    initialDataLink.href,
                    mediaQueryFilter,
                    MediaCategoryLevelTerm.GENRE.term)

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.movie_grid_container, gridFragment)
            // commitAllowingStateLoss lets the swap happen even after state is saved.
            // executePendingTransactions runs it at once, so a later findFragmentById in search
            // handling finds the new fragment.
            transaction.commitAllowingStateLoss()
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Returns null when the activity is finishing; otherwise returns the new listing. fromGrid
     * true pushes a back stack entry so back returns to the previous view; false replaces it
     * outright.
     */
    fun showSeriesListing(link: Link, filter: MediaQueryFilter?, fromGrid: Boolean): MediaGroupGridFragment? {
        if (this.isFinishing) {
            return null
        }
        val listingFragment = MediaGroupGridFragment.newInstance(
                R.layout.fragment_series_listing,
                link.href, filter)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.movie_grid_container, listingFragment)
        if (fromGrid) {
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        // Set on every listing so its collection clicks reach onCollectionClick and open deeper
        // listings.
        listingFragment.collectionOnClickListener = this
        return listingFragment
    }

    /**
     * Settings extras are read before the action is checked, so a search or open-document intent
     * can also update the stored selections for later grid rebuilds.
     */
    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
        if (intent.hasExtra("activity_settings_array")) {
            val extras = intent.getBundleExtra("activity_settings_array")
            if (extras != null) {
                if (extras.containsKey("selectedProviders")) {
                    // Clean any existing selections.
                    selectedProviders.clear()
                    // Add provider filtering.
                    selectedProviders.addAll(HbxItem.collectionStringToArrayWithOptionalPrefix(
                            extras.getString("selectedProviders"), "pv-"))
                }
                if (extras.containsKey("selectedCategories")) {
                    // Clean any existing selections.
                    selectedCategories.clear()
                    // Add category filtering.
                    selectedCategories.addAll(HbxItem.collectionStringToArrayWithOptionalPrefix(
                            extras.getString("selectedCategories"), "ct-"))
                }
                if (extras.containsKey("order")) {
                    // Replace the sort order.
                    sortOrder = extras.getString("order")
                }
            }
        }
        // A search works only when the container holds a SearchableRRFragment with both a filter
        // and a query link. Otherwise the method returns without showing anything and without
        // calling initData.
        if ("android.intent.action.SEARCH" == intent.action) {
            searchQuery = intent.getStringExtra("query")
            val searchableDataViewFragment =
                    supportFragmentManager.findFragmentById(R.id.movie_grid_container)
            var link: Link? = null
            var mediaQueryFilter: MediaQueryFilter? = null
            if (searchableDataViewFragment is SearchableRRFragment) {
                mediaQueryFilter = MediaQueryFilter(searchableDataViewFragment.getFilter())
                link = searchableDataViewFragment.getQueryLink()
            }
            if (link == null || mediaQueryFilter == null) {
                return
            }
            mediaQueryFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            // The query is added with SHOULD, so it ranks results, while any MUST terms in the
            // fragment's filter still restrict them.
            mediaQueryFilter.addTerm(SearchTerm.of(searchQuery), Logic.SHOULD)
            mediaQueryFilter.addTerm(GroupingTerm.SERIES)
            // Passing true stacks the search results, so back returns to the view that was
            // searched.
            showSeriesListing(link, mediaQueryFilter, true)
            return
        } else if ("android.intent.action.OPEN_DOCUMENT" == intent.action) {
            // Open the series listing at the given base URL.
            val mediaBase = intent.getStringExtra(ARG_MEDIA_BASE_URL)
            // The Link carries only an href, and no back stack entry is made, so this listing
            // becomes the root view.
            showSeriesListing(Link(null, null, mediaBase), null, false)
            return
        }
        // Reached only when the action is neither search nor open-document.
        initData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
    }

    /**
     * Always returns false after delegating to the superclass.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, dataSource: ReadableRepresentationAdapter?,
                                           halResponse: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, dataSource, halResponse)
        val rr = halResponse.body

        // Without a response body the media base cannot be loaded.
        if (rr == null && (taskID == R.id.async_task_media_base || taskID == 3)) {
            // The toast is followed by finish, so the activity closes whenever either task ID
            // returns no body.
            Toast.makeText(this, StringService.getText(this, R.string.error_no_network_connection), Toast.LENGTH_SHORT).show()
            finish()
            return false
        }

        // The non-null assertion holds here because a null body for this task ID already returned
        // above.
        if (taskID == R.id.async_task_media_base) {
            for (link in rr!!.getLinksByRel("xrtv:choices")) {
                val n = link.name
                Regex("profile:vd").matches(n)
            }
        }

        return false
    }

    /**
     * Prefers the season link over the general media link. autoOpened true opens the listing
     * without a back stack entry, so back skips it.
     */
    override fun onCollectionClick(mediaBucket: MediaBucket<*>, autoOpened: Boolean) {
        var link = mediaBucket.optionalSeasonMediaLink
        if (link == null) {
            link = mediaBucket.mediaLink
        }
        if (link != null) {
            showSeriesListing(link, null, !autoOpened)
        } else {
            Log.w(logTag, "\$(mediaBucket) has no link to open")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_grid)

        // With one or more stacked entries the drawer indicator is turned off; at the root it is
        // turned back on. Nothing changes when there is no action bar.
        supportFragmentManager.addOnBackStackChangedListener {
            val ab = supportActionBar

            val count = supportFragmentManager.backStackEntryCount
            if (ab != null) {
                if (count > 0) {
                    setDrawerIndicatorEnabled(false)
                } else {
                    setDrawerIndicatorEnabled(true)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home pressed while the drawer indicator is off means a listing is stacked, so this pops
        // it instead of opening the drawer.
        if (item.itemId == android.R.id.home && !getDrawerIndicatorEnabled()) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        SearchUtil.SetupSearch(this, menu)
        // Returning false from the close listener keeps the SearchView's default close behaviour.
        SearchUtil.getSearchActionView(this, menu).setOnCloseListener { false }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onItemPlay(mediaItem: Media) {
        mediaItem.name
    }

    override fun onItemDetailsSelected(mediaItem: Media) {
        mediaItem.name
    }

    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
        // Passing false means buckets opened from the grid always push a back stack entry.
        this.onCollectionClick(mediaBucket, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        HalReader.clearElevatedAuthTokens()
    }

    companion object {
        /**
         * Extra key read by the open-document branch of handleIntent for the listing's base URL.
         */
        const val ARG_MEDIA_BASE_URL = "activity_base_url"
        private val logTag: String = MovieActivity::class.java.simpleName
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Series")
    }
}

/*
 * Shows a grid of video-on-demand media, filtered by the providers, categories and order passed in
 * the intent's "activity_settings_array" bundle. handleIntent resets those settings on every
 * intent. It then opens a grid straight from a given URL, forwards a search query to the current
 * grid, or calls initData. initData loads the media base first; its result starts task 3 for each
 * matching choice link, and task 3's result is cached in vodBaseRepresentation before createFilter
 * and showFilteredGrid display the grid. Collection clicks swap the grid for a series listing
 * fragment that reports its own clicks back here.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.widget.Toast

import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxItem

import java.util.LinkedList

class MovieActivity : DataAccessActivity(), MediaGridFragment.Callbacks, MediaGroupGridFragment.CollectionOnClickListener {
    /**
     * Cached movie base representation, null until task 3 returns; once set, initData builds the
     * grid without any network call.
     */
    private var vodBaseRepresentation: ReadableRepresentation? = null
    private var selectedProviders: List<String> = emptyList()
    private var selectedCategories: List<String> = emptyList()
    private var order: String? = null
    var mMediaGridFragment: MediaGridFragment? = null

    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
        // Reset before reading the bundle, so an intent without settings clears any filters left
        // by the previous intent.
        selectedProviders = LinkedList()
        selectedCategories = LinkedList()
        order = null
        val bundle = intent.getBundleExtra("activity_settings_array")
        if (bundle != null) {
            if (bundle.containsKey("selectedProviders")) {
                // The converted array is spread into a read-only list that replaces the empty
                // default.
                selectedProviders = listOf(*HbxItem.collectionStringToArrayWithOptionalPrefix(bundle.getString("selectedProviders"), "pv-"))
            }
            if (bundle.containsKey("selectedCategories")) {
                selectedCategories = listOf(*HbxItem.collectionStringToArrayWithOptionalPrefix(bundle.getString("selectedCategories"), "ct-"))
            }
            if (bundle.containsKey("order")) {
                order = bundle.getString("order")
            }
        }
        if (Intent.ACTION_OPEN_DOCUMENT == intent.action) {
            // The non-null assertion makes an ACTION_OPEN_DOCUMENT intent without
            // "activity_base_url" throw; this is the same key as ARG_MEDIA_BASE_URL.
            val baseUrl = intent.getStringExtra("activity_base_url")!!
            if (!isFinishing && !isDestroyed) {
                mMediaGridFragment = MediaGridFragment.newInstance(fi.lanrovia.hbx.api.client.R.layout.fragment_movie_grid, baseUrl, MediaCategoryLevelTerm.GENRE.term)
                // commitAllowingStateLoss lets the replacement go through even after state was
                // saved, and executePendingTransactions attaches the fragment before handleIntent
                // returns.
                supportFragmentManager.beginTransaction().replace(fi.lanrovia.hbx.api.client.R.id.movie_grid_container, mMediaGridFragment!!).commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
        } else if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // The query only reaches an existing grid; if no grid has been created yet, the search
            // is dropped.
            if (mMediaGridFragment != null) {
                mMediaGridFragment!!.doSearchQuery(query ?: "")
            }
        } else {
            initData()
        }
    }

    override fun onCollectionClick(mediaBucket: MediaBucket<*>, autoOpened: Boolean) {
        // A season link is preferred, and the bucket's own media link is the fallback; with
        // neither, only a warning is logged.
        var collectionMediaLink = mediaBucket.optionalSeasonMediaLink
        var opened = autoOpened
        if (collectionMediaLink == null) {
            collectionMediaLink = mediaBucket.mediaLink
        }
        if (collectionMediaLink != null) {
            // The flag is inverted. A user click arrives with autoOpened false, so the listing
            // goes on the back stack and Back returns to the grid. An auto-open arrives with true,
            // so it is not stacked.
            opened = !opened
            if (!isFinishing) {
                val seriesListingFragment = MediaGroupGridFragment.newInstance(fi.lanrovia.hbx.api.client.R.layout.fragment_series_listing, collectionMediaLink.href, null)
                val transaction = supportFragmentManager.beginTransaction().replace(fi.lanrovia.hbx.api.client.R.id.movie_grid_container, seriesListingFragment)
                if (opened) {
                    transaction.addToBackStack(null)
                }
                transaction.commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
                // The listener is set after executePendingTransactions, once the fragment is
                // attached. Clicks inside the listing then come back to onCollectionClick and can
                // open nested listings.
                seriesListingFragment.setCollectionOnClickListener(this)
                return
            }
            return
        }
        Log.w(logTag, "${mediaBucket} has no link to open")
    }

    override fun onItemPlay(mediaItem: Media) {}

    override fun onItemDetailsSelected(mediaItem: Media) {}

    /**
     * Returns null when the activity is finishing or destroyed. Otherwise vodBaseRepresentation
     * and filter must both be non-null, or the assertions throw.
     */
    private fun showFilteredGrid(filter: MediaQueryFilter?): MediaGridFragment? {
        if (isFinishing || isDestroyed) {
            return null
        }
        mMediaGridFragment = MediaGridFragment.newInstance(fi.lanrovia.hbx.api.client.R.layout.fragment_movie_grid,
                vodBaseRepresentation!!.resourceLink.href, filter!!, MediaCategoryLevelTerm.GENRE.term)
        supportFragmentManager.beginTransaction().replace(fi.lanrovia.hbx.api.client.R.id.movie_grid_container, mMediaGridFragment!!).commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        return mMediaGridFragment
    }

    /**
     * Starts from the representation's "query" map and its query link. It then adds categories
     * with Logic.SHOULD, providers, and the order when it is set, and always adds SERIES grouping.
     * For example, categories ["a","b"] with no providers and a null order give one CategoryTerm
     * plus GroupingTerm.SERIES.
     */
    private fun createFilter(): MediaQueryFilter? {
        if (vodBaseRepresentation == null) {
            return null
        }
        val ret = MediaQueryFilter(vodBaseRepresentation?.getValue("query") as Map<*, *>)
        ret.queryLink = vodBaseRepresentation?.getLinkByRel(this.getString(fi.lanrovia.hbx.api.client.R.string.xrtv_query))
        if (!selectedCategories.isEmpty()) {
            ret.addTerm(CategoryTerm.of(selectedCategories), Logic.SHOULD)
        }
        if (!selectedProviders.isEmpty()) {
            ret.addTerm(ProviderTerm.of(selectedProviders))
        }
        if (!Strings.isNullOrEmpty(order)) {
            ret.addTerm(OrderTerm.of(order))
        }
        ret.addTerm(GroupingTerm.SERIES)
        return ret
    }

    /**
     * On the first call the media base is fetched and the grid appears later from the task
     * callback. Later calls rebuild the grid at once from the cached representation.
     */
    public override fun initData() {
        if (vodBaseRepresentation == null) {
            // The task is tagged async_task_media_base, which routes its result to the first
            // branch of onAsyncHALContentTaskDone.
            AsyncHALContentTask(this as Context, fi.lanrovia.hbx.api.client.R.id.async_task_media_base).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf(HttpClientHelper.getServiceUrl(this), getString(fi.lanrovia.hbx.api.client.R.string.hal_media)))
        } else {
            showFilteredGrid(createFilter())
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        val moviesLink: List<Link>
        // When the base class rejects the result, this method does no further handling.
        if (!super.onAsyncHALContentTaskDone(taskID, result, response)) {
            return false
        }
        val representation = response.body
        // Without the media base or movie base response the activity cannot show anything, so it
        // warns and closes.
        if (representation == null && (taskID == fi.lanrovia.hbx.api.client.R.id.async_task_media_base || taskID == 3)) {
            Toast.makeText(this, StringService.getText(this, fi.lanrovia.hbx.api.client.R.string.error_no_network_connection), Toast.LENGTH_SHORT).show()
            finish()
            return false
        }
        when (taskID) {
            fi.lanrovia.hbx.api.client.R.id.async_task_media_base -> {
                // A missing "xrtv:choices" rel yields an empty list, so no movie base request is
                // made.
                val links = representation?.getLinksByRel("xrtv:choices")
                moviesLink = if (links == null) emptyList() else links
                for (link in moviesLink) {
                    // Follow the choice links that point to the movie base representation
                    if (Regex("profile:vd").matches(link.name)) {
                        // Every choice whose name matches starts its own task 3. With several
                        // matches, each result in turn replaces vodBaseRepresentation and the
                        // grid.
                        AsyncHALContentTask(this as Context, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf(link.href))
                    }
                }
            }
            // Task 3 loads the movie base representation
            3 -> {
                // A non-null representation is guaranteed here, since a null body for task 3
                // already finished the activity.
                vodBaseRepresentation = representation
                val filter = createFilter()
                if (filter != null) {
                    filter.queryLink = vodBaseRepresentation?.getLinkByRel(this.getString(fi.lanrovia.hbx.api.client.R.string.xrtv_query))
                }
                showFilteredGrid(filter)
            }
            else -> {
            }
        }
        // Every path that gets past the base-class check returns false.
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(fi.lanrovia.hbx.api.client.R.layout.activity_movie_grid)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(fi.lanrovia.hbx.api.client.R.menu.search_menu, menu)
        SearchUtil.SetupSearch(this, menu)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onDestroy() {
        // Elevated auth tokens held by HalReader are cleared before the base class runs its own
        // teardown.
        HalReader.clearElevatedAuthTokens()
        super.onDestroy()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent re-runs handleIntent, so filters are reset and reapplied, or a search is
        // forwarded to the grid.
        handleIntent(intent)
    }

    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
        // Passing false means a bucket opened from the grid is added to the back stack.
        this.onCollectionClick(mediaBucket, false)
    }

    public override fun onResume() {
        super.onResume()
        // The screen name is set on each resume, not only at creation.
        setCurrentScreenName("Movies")
    }

    companion object {
        const val ARG_MEDIA_BASE_URL = "activity_base_url"
        private val logTag = MovieActivity::class.java.simpleName
    }
}

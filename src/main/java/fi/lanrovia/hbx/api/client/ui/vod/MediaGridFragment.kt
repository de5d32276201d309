/*
 * Loads a video-on-demand catalogue from a HAL service and shows it in a grid, with horizontal
 * category and provider filter lists above it. onStart fetches the entry URL or a pending search
 * filter, and every finished task returns to onAsyncHALContentTaskDone, which dispatches on the
 * task id. Step 5 finds the query link and starts the media task with id 1; that page then builds
 * the filter lists and fills the grid. readQuery captures the base query and its link once, and
 * filterMedia, doSearchQuery and the category loading build every later filter from them. Filter
 * changes go through filterMedia to loadMedia, which cancels unfinished page tasks and resets the
 * grid.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchableRRFragment
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.search.MediaSearchQueryHandler
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.CategoryFilterRRAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.GenreRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.ProviderFilterRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.AuthIntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.PostConditionalAuthFormTask
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener

/**
 * MediaGridFragment shows VOD media in grid form, with category and provider filters.
 */
class MediaGridFragment : DataAccessFragment(), AdapterView.OnItemSelectedListener, ProviderFilterRVAdapter.OnProviderSelectionListener, RRRecyclerViewAdapter.OnItemClickListener, MediaSearchQueryHandler, SearchableRRFragment {
    /**
     * Created in onCreateView only when the grid has no layout manager yet; setImageSizeToFit
     * later changes its span count.
     */
    private var gridLayoutManager: GridLayoutManager? = null
    /**
     * Grid width seen at the last global layout pass; thumbnails are resized only when the width
     * differs from it.
     */
    private var lastGridWidth = 0
    /**
     * Category level from the arguments, added as a SHOULD term to the category options query.
     */
    private var categoryLevel: String? = null
    /**
     * Entry URL from the arguments, fetched by onStart as step 5.
     */
    private var baseUrl: String? = null
    /**
     * Kept after the first inflation so onCreateView returns the same hierarchy instead of
     * inflating again.
     */
    private var rootView: View? = null
    /**
     * Set through setMediaSearchFilter; when present, onStart loads it directly instead of
     * fetching baseUrl. It is never cleared.
     */
    private var pendingSearchFilter: MediaQueryFilter? = null
    private var lastConfiguration: Configuration? = null
    /**
     * The attached activity, swapped back to the no-op instance on detach so that later calls do
     * nothing.
     */
    private var callbacks = NO_OP_CALLBACKS
    /**
     * Position of the last chosen category; choosing the same position again is ignored.
     */
    private var selectedPosition = 0
    /**
     * True when the chosen category equals the adapter's purchased category; filterMedia then uses
     * the "vod" access term.
     */
    private var purchasedOnly = false
    /**
     * Current media paging task, with task id 1 or 2; showMedia also hands it to the endless
     * scroll listener.
     */
    private var mediaTask: RRAsyncHALContentTask<VodMediaRVAdapter>? = null
    /**
     * Task started on the entry URL or the choices link. Its result arrives as step 5.
     */
    private var fetchTask: AsyncHALContentTask? = null
    /**
     * Category and provider option loaders; a running one is cancelled before it is replaced.
     */
    private var categoryTask: AsyncHALContentTask? = null
    private var providerTask: AsyncHALContentTask? = null
    private var emptyView: TextView? = null
    private var mediaAdapter: VodMediaRVAdapter? = null
    private var providerAdapter: RRRecyclerViewAdapter<*>? = null
    private var categoryAdapter: GenreRVAdapter? = null
    /**
     * Thumbnail and provider image sizes from dimension resources, used to build the two image
     * fetchers in onCreate.
     */
    private var thumbnailWidth = 0
    private var thumbnailHeight = 0
    private var providerWidth = 0
    private var providerHeight = 0
    private var thumbnailFetcher: ImageFetcher? = null
    private var providerFetcher: ImageFetcher? = null
    /**
     * Filter read from the first response in readQuery; getFilter returns it, and
     * bindProviderAdapter reads its "provider" term.
     */
    private var mFilter = MediaQueryFilter()
    /**
     * Raw "query" value of the first response. It is set once, and every later filter is built
     * from it.
     */
    private var query: Map<*, *>? = null
    /**
     * Query link of the first response; filterMedia, doSearchQuery and the category task send
     * their requests to it.
     */
    private var queryLink: Link? = null
    /**
     * Counts pages appended to the current adapter; on the 20th the grid's scroll listeners are
     * removed.
     */
    private var scrollCount = 0
    private lateinit var mGridView: RecyclerView
    /**
     * Item count of the first page shown in a new adapter, never below 1; onMediaItemClick uses it
     * as the page size.
     */
    private var totalCount = 1
    /**
     * One link per shown response, in arrival order, so index n is the link for page n counted
     * from 0.
     */
    private val pageLinks = ArrayList<Link>()
    private var providerList: RecyclerView? = null
    private var categoryList: RecyclerView? = null
    /**
     * Null until a category is chosen, and reset to null by onNothingSelected.
     */
    private var selectedCategories: List<MediaCategory>? = null
    /**
     * Replaced by a HashSet in onCreate and changed in place by onUpdateProviderSelection, so
     * adapters given this collection see later changes.
     */
    private var selectedProviders: MutableCollection<MediaProvider> = ArrayList()

    /**
     * Puts the provider adapter into the provider list, unless it is already there, and pushes the
     * current selection into it. It does nothing before the view exists. If the base filter
     * already has a "provider" term, each listed provider that needs conditional auth gets a
     * lock-code dialog. Otherwise the list is hidden when it holds at most one item.
     */
    fun bindProviderAdapter(adapter: ProviderFilterRVAdapter) {
        providerList?.let { rv ->
            if (rv.adapter !== adapter) {
                adapter.setProviderAdapterListener(this)
                providerAdapter = adapter
                adapter.setSelectedMediaProvider(selectedProviders)

                // here it updates the listview of providers
                rv.adapter = providerAdapter
            }
            // The term value is read as space-separated provider terms, for example "a b" gives
            // "a" and "b".
            val proSelection = mFilter.getTerm("provider")
            if (proSelection != null) {
                // dropLastWhile removes the empty strings a trailing space leaves, for example "a
                // b " splits to "a", "b", "" and keeps two terms.
                proSelection.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                    val p: MediaProvider? = adapter.getProviderByTerm(it)
                    // Each matching provider opens its own dialog, so two locked providers show
                    // two dialogs.
                    if (p != null && p.needsConditionalAuth()) {
//                        AlertDialog#Builder 생성 : context를 parameter 로 전달한다.
                        activity?.let {
                            val dialogBuilder = AlertDialog.Builder(it, R.style.AuraAlertDialog)
                            dialogBuilder.setTitle(StringService.getText(it, R.string.title_lock_code_dialog))
                            dialogBuilder.setMessage(StringService.getText(it, R.string.title_sub_lock_code_dialog))

                            // Use an EditText view to get user input.
                            val input = EditText(
                                ContextThemeWrapper(it, R.style.AuraAlertDialog)
                            )

                            // Accepts digits only and masks them as they are typed.
                            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            dialogBuilder.setView(input)
                            // The text is sent as typed, even when it is empty;
                            // sendAuthorizationForm then fetches and posts the auth form.
                            dialogBuilder.setPositiveButton("OK") { _, _ -> sendAuthorizationForm(p, input.text.toString()) }
                            dialogBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
                            dialogBuilder.show()
                        }
                    }
                }
            } else {
                providerAdapter?.let {
                    // With zero or one item there is nothing to choose between, so the list is
                    // hidden.
                    rv.visibility = if (it.itemCount <= 1) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Receives the result of every task started with this fragment as listener, and taskID selects
     * the step. It returns false when the fragment is detached, the superclass rejects the result,
     * or the body is null. A null body for step 0 also shows a network error and ends the
     * activity. Otherwise it returns true after the step has run.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, adapter: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        val vodRR: ReadableRepresentation? = response.body
        val activity = activity ?: return false
        if (!super.onAsyncHALContentTaskDone(taskID, adapter, response)) {
            return false
        }
        // Only step 0 ends the activity on a null body; any other step just logs a warning.
        if (vodRR == null && taskID == 0) {
            Toast.makeText(
                activity, StringService.getText
                    (activity, R.string.error_no_network_connection), Toast.LENGTH_SHORT
            ).show()
            activity.finish()
            return false
        }
        if (vodRR == null) {
            Log.w(TAG, getString(R.string.error_server_no_data))
            return false
        }
        when (taskID) {
            0 -> {
                val namespace = "xrtv"
                // Takes the first choices link whose whole name matches "profile:vd". The step
                // throws if there are no choices links or none matches.
                val links = vodRR.getLinksByRel("$namespace:choices") ?: throw IllegalStateException("no links was found when fetching: $baseUrl")
                val l = links.find { link: Link -> Regex("profile:vd").matches(link.name) }
                    ?: throw IllegalStateException("target link was null when fetching: $baseUrl")
                // The chosen link is fetched as step 5, the same step onStart starts on baseUrl.
                fetchTask = AsyncHALContentTask(this, 5)
                fetchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, l.href)
            }
            5 -> {
                // Step 5 needs the query link; without it nothing loads and the grid stays empty.
                val query = vodRR.getLinkByRel(getString(R.string.xrtv_query))
                if (query == null) {
                    Log.w(TAG, "Form link was null")
                    return false
                }
                // The first media page is requested as task 1 with the vod_media_item layout;
                // loadMedia and doSearchQuery use media_item instead.
                mediaTask = RRAsyncHALContentTask(
                    VodMediaRVAdapter::class.java, this,
                    MediaLayoutSelector()
                        .addClassView(VodMedia::class.java, R.layout.vod_media_item)
                        .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
                    BucketListTransform(activity), 1
                )
                mediaTask!!.imageFetcher = thumbnailFetcher
                // The response's "query" value is the base filter, and the cast throws if it is
                // not a map.
                val qFilter = MediaQueryFilter(vodRR.getValue("query") as Map<*, *>)
                // When show_only_playable_vod is set, only open-service media are asked for.
                if (getResources().getBoolean(R.bool.show_only_playable_vod)) {
                    qFilter.setAccessTerm("open service", "should")
                }
                mediaTask!!.setFilter(qFilter)
                mediaTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query!!.href)
                // Runs after the task has started. It is the first readQuery call, so query and
                // queryLink are captured here.
                readQuery(vodRR)
            }
            1 -> {
                // readQuery runs first because a pending search filter skips step 5, and this
                // first page is then the only place query can be captured.
                readQuery(vodRR)
                val context = getActivity()
                if (context != null) {
                    val page = vodRR.getValue("page") as Map<*, *>
                    // Filter options are built only for the first page, meaning no page number or
                    // number 1; later pages are only appended.
                    if (!page.containsKey("number") || page["number"] == 1) {
                        val options = vodRR.getValue("options")
                        // Entries that are not maps are dropped, and a missing or non-list value
                        // gives no options.
                        val mValue: List<Map<String?, Any?>> = if (options is List<*>) options.filterIsInstance<Map<String?, Any?>>() else emptyList()
                        val keyName = "name"
                        for (option in mValue) {
                            when (option[keyName] as? String) {
                                "provider" -> {
                                    // Inline options come as embedded "xrtv:provider-option"
                                    // resources and are bound at once. Otherwise the list link
                                    // named by "list" is fetched and the result returns as the
                                    // provider-options step.
                                    if (option.containsKey("options")) {
                                        val resources = vodRR.getResourcesByRel("xrtv:provider-option")
                                        val providerAdapter = ProviderFilterRVAdapter(context)
                                        providerAdapter.initAdapter(
                                            MediaLayoutSelector(R.layout.provider_item)
                                                .addClassView(MediaProvider::class.java, R.layout.provider_item),
                                            providerFetcher
                                        )
                                        providerAdapter.addFromListOfRR(resources)
                                        bindProviderAdapter(providerAdapter)
                                    } else {
                                        val listReal = option["list"] as? String
                                        val link: Link = vodRR.getLinkByRel(listReal)
                                        if (providerTask != null) {
                                            providerTask!!.cancel(true)
                                        }
                                        val providerOptionsTask = RRAsyncHALContentTask<ProviderFilterRVAdapter>(
                                            ProviderFilterRVAdapter::class.java,
                                            this,
                                            MediaLayoutSelector(R.layout.provider_item)
                                                .addClassView(MediaProvider::class.java, R.layout.provider_item),
                                            mHalResourceTransformFactory.getListTransformForClass(MediaProvider::class.java),
                                            R.id.async_task_load_provider_options
                                        )
                                        providerTask = providerOptionsTask
                                        providerOptionsTask.imageFetcher = providerFetcher
                                        // The parameters are appended with "&", so the link's href
                                        // is expected to already contain a query part.
                                        providerTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.href + "&limit=300&view=full")
                                    }
                                }
                                "category" -> {
                                    // Inline category options are a list of maps bound at once;
                                    // otherwise the categories are queried from the base query.
                                    if (option.containsKey("options")) {
                                        val categoryAdapter = GenreRVAdapter(context)
                                        categoryAdapter.initAdapter(MediaLayoutSelector(R.layout.genre_item), null)
                                        val categoryOptions = option["options"]
                                        categoryAdapter.addFromList(
                                            if (categoryOptions is List<*>) categoryOptions.filterIsInstance<Map<String?, Any?>>() else emptyList()
                                        )
                                        bindCategoryAdapter(categoryAdapter)
                                    } else {
                                        if (categoryTask != null) {
                                            categoryTask!!.cancel(true)
                                        }
                                        categoryTask = RRAsyncHALContentTask<GenreRVAdapter>(
                                            GenreRVAdapter::class.java,
                                            this,
                                            MediaLayoutSelector(R.layout.genre_item),
                                            mHalResourceTransformFactory.getListTransformForClass(MediaCategory::class.java),
                                            R.id.async_task_load_category_options
                                        )

                                        // The category query keeps the base query and adds the
                                        // category profile, the category level as SHOULD, a limit
                                        // of 300, the selected providers and VOD usage as MUST.
                                        val catQuery = MediaQueryFilter(
                                            query
                                        )
                                        catQuery.setProfile(MediaProfileTerm.CATEGORY)
                                        catQuery.addTerm(MediaCategoryLevelTerm.fromString(categoryLevel), Logic.SHOULD)
                                        catQuery.setLimit(300)
                                        catQuery.addProvidersTerm(selectedProviders)
                                        catQuery.addTerm(MediaUsageTerm.VOD, Logic.MUST)
                                        categoryTask!!.setFilter(catQuery)

                                        categoryTask!!.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            queryLink!!.href
                                        )
                                    }
                                }
                                "order" -> {
                                }
                            }
                        }
                    }
                }
                // Every page of step 1, first or later, goes to showMedia, which either appends to
                // the grid or installs a new adapter.
                showMedia(adapter as VodMediaRVAdapter, vodRR)
            }
            // Step 2 carries search results from doSearchQuery and skips the filter options.
            2 -> {
                readQuery(vodRR)
                showMedia(adapter as VodMediaRVAdapter, vodRR)
            }
            // Provider and category option lists fetched in step 1 arrive here and are bound to
            // their lists.
            R.id.async_task_load_provider_options -> {
                val providerAdapter = adapter as ProviderFilterRVAdapter?
                bindProviderAdapter(providerAdapter!!)
            }
            R.id.async_task_load_category_options -> {
                bindCategoryAdapter(adapter as GenreRVAdapter)
            }
            // Step 7 is the reply to the posted lock-code form. Any code other than 200 shows the
            // server's message, or a default text, and ends the activity.
            7 -> {
                val form = getTaskObjectForId(taskID)!!.lastResponseCode

                if (200 != form) {
                    var logRef = ""
                    var message = StringService.getText(activity, R.string.error_wrong_lock_code)
                    try {
                        // If "logref" is missing, the exception skips the message read as well, so
                        // the default text is shown.
                        logRef = vodRR.getValue("logref") as String
                        message = vodRR.getValue("message") as String
                    } catch (e: RepresentationException) {
                        Log.w(TAG, e.message)
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
                // Reloads the grid with the current selections, so media opened by an accepted
                // code appear.
                filterMedia(selectedCategories, selectedProviders, null, purchasedOnly)
            }
        }
        return true
    }

    /**
     * Loads only when there is no media adapter, so a restart that keeps the grid does not reload
     * it. A pending search filter takes precedence over fetching baseUrl.
     */
    override fun onStart() {
        super.onStart()
        if (mediaAdapter == null && pendingSearchFilter != null) {
            resetMediaGrid()
            loadMedia(pendingSearchFilter!!)
        } else if (mediaAdapter == null) {
            resetMediaGrid()
            // Goes straight to step 5 on the entry URL.
            fetchTask = AsyncHALContentTask(this, 5)
            fetchTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl)
        }
    }

    /**
     * Captures the filter, query and query link from the first response only; later calls change
     * nothing while query is set. A base filter that already has a provider term hides the
     * provider list.
     */
    fun readQuery(rr: ReadableRepresentation) {
        if (query == null) {
            mFilter = MediaQueryFilter(rr)
            if (mFilter.hasTerm("provider")) {
                providerList?.apply { visibility = View.GONE }
            }
            query = rr.getValue("query") as Map<*, *>
            queryLink = rr.getLinkByRel(getString(R.string.xrtv_query))
        }
    }

    /**
     * Stores the adapter and registers the click listener even before the view exists. The adapter
     * is put into the list only while no category is chosen or position 0 is selected, so the
     * shown list stays unchanged after a later choice. More than two items make the list visible.
     */
    fun bindCategoryAdapter(adapter: GenreRVAdapter?) {
        categoryAdapter = adapter
        categoryAdapter?.setOnClickListener(this)

        if (categoryList == null) {
            return
        }
        if (selectedCategories == null || selectedPosition == 0) {
            if (categoryAdapter != null) {
                categoryAdapter = adapter
                categoryList!!.adapter = categoryAdapter
            }
        }
        if (categoryAdapter != null) {
            categoryList!!.visibility =
                if (categoryAdapter!!.itemCount > 2) View.VISIBLE else View.GONE
        }
    }

    /**
     * Records a pagination link for the response and then shows its adapter. If the grid already
     * holds that adapter, the response is a further page and is only notified. Otherwise the
     * adapter is new: it gets an endless scroll listener built from mediaTask and 10, the empty
     * view is set, and its item count becomes totalCount.
     */
    fun showMedia(adapter: VodMediaRVAdapter?, rr: ReadableRepresentation?) {
        if (rr != null) {
            // The link chosen is the last xrtv views link named "extended"; when there is none,
            // the response's own resource link is used.
            val links = rr.getLinksByRel(getString(R.string.xrtv_views))
            var paginationLink = rr.resourceLink
            val collExtended: MutableCollection<Link> = ArrayList()
            for (link in links!!) {
                if (link.name == "extended") {
                    collExtended.add(link)
                }
            }
            // The last "extended" view link is used as the pagination link
            for (link in collExtended) {
                paginationLink = link
            }
            pageLinks.add(paginationLink!!)
        }
        mediaAdapter = adapter
        if (mediaAdapter != null) {
            // Same adapter means a page was appended by scrolling, which is counted toward the
            // limit of 20.
            if (mGridView.adapter == adapter) {
                adapter!!.notifyDataSetChanged()
                if (++scrollCount >= 20) {
                    mGridView.clearOnScrollListeners()
                }
            } else {
                // The empty view follows the item count of the first page.
                emptyView?.visibility = if (adapter!!.itemCount > 0) View.GONE else View.VISIBLE
                val scrollListener = EndlessScrollListener(mediaTask, 10)
                mGridView.addOnScrollListener(scrollListener)
                mGridView.adapter = adapter
                adapter!!.notifyDataSetChanged()
                // The first page's size is the page size; 0 becomes 1 so the division and
                // remainder in onMediaItemClick never divide by zero. For example, 24 items give
                // totalCount 24.
                totalCount = adapter.itemCount
                if (totalCount == 0) {
                    totalCount = 1
                }
                mediaAdapter!!.setOnClickListener(this)
            }
        }
    }

    /**
     * Replaces the grid content with results for the filter. Unfinished id-1 page tasks are
     * cancelled and the grid is reset, then a new task 1 starts on the filter's query link. Its
     * first page passes step 1, which rebuilds the filter lists. It needs the view, since it uses
     * the grid.
     */
    fun loadMedia(filter: MediaQueryFilter) {
        val activity = activity ?: return
        if (filter.queryLink == null) {
            Log.w(TAG, "Form link was null")
            return
        }
        mGridView.clearOnScrollListeners()
        val tasks = getTaskObjectListForId(1)
        // Unfinished tasks are collected first and cancelled in a second loop.
        val removeTasks = ArrayList<AsyncHALContentTaskBase<*>>()
        for (task in tasks) {
            if (task.status != AsyncTask.Status.FINISHED) {
                removeTasks.add(task)
            }
        }
        for (task in removeTasks) {
            task.cancel(true)
        }
        resetMediaGrid()
        mediaTask = RRAsyncHALContentTask<VodMediaRVAdapter>(
            VodMediaRVAdapter::class.java, this,
            MediaLayoutSelector()
                .addClassView(VodMedia::class.java, R.layout.media_item)
                .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
            BucketListTransform(activity), 1
        )
        mediaTask!!.imageFetcher = thumbnailFetcher
        mediaTask!!.setFilter(filter)
        mediaTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filter.queryLink!!.href)
    }

    /**
     * Builds a filter from the base query and loads it; before the first response has set query,
     * it does nothing. Categories are MUST terms, and series are grouped. subscribed_categories
     * chooses the "vod" access term, and otherwise show_only_playable_vod chooses "open service".
     * For example, the purchased category gives "vod" even when the resource flag is set.
     */
    fun filterMedia(categories: Collection<MediaCategory?>?, providers: Collection<MediaProvider?>?, order: String?, subscribed_categories: Boolean) {
        if (query == null) {
            return
        }
        val filter = MediaQueryFilter(query)
        filter.setQueryLink(queryLink)
        filter.addCategoriesTerm(categories, Logic.MUST)
        filter.addProvidersTerm(providers)
        filter.setOrderByTerm(order)
        filter.addTerm(GroupingTerm.SERIES)
        if (subscribed_categories) {
            filter.setAccessTerm("vod", "should")
        } else if (getResources().getBoolean(R.bool.show_only_playable_vod)) {
            filter.setAccessTerm("open service", "should")
        }
        loadMedia(filter)
    }

    /**
     * Runs a search as task 2 on the base query with the text as a MUST search term. The grid is
     * reset before the task starts, and results come back in step 2. With no query link, null is
     * passed as the URL.
     */
    override fun doSearchQuery(query: String) {
        val context = activity ?: return
        mediaTask = RRAsyncHALContentTask<VodMediaRVAdapter>(
            VodMediaRVAdapter::class.java, this,
            MediaLayoutSelector()
                .addClassView(VodMedia::class.java, R.layout.media_item)
                .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
            BucketListTransform(context), 2
        )
        mediaTask!!.imageFetcher = thumbnailFetcher
        val catQuery = MediaQueryFilter(this.query).addTerm(SearchTerm.of(query), Logic.MUST)
        mediaTask!!.setFilter(catQuery)
        resetMediaGrid()
        mediaTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, if (queryLink == null) null else queryLink!!.href)
    }

    /**
     * Returns the default empty filter until readQuery has run.
     */
    override fun getFilter(): MediaQueryFilter {
        return mFilter
    }

    override fun getQueryLink(): Link? {
        return queryLink
    }

    /**
     * Clears paging state and detaches the adapter. The next showMedia then treats its adapter as
     * new, and onStart reloads because mediaAdapter is null.
     */
    fun resetMediaGrid() {
        scrollCount = 0
        pageLinks.clear()
        mGridView.clearOnScrollListeners()
        mGridView.adapter = null
        mediaAdapter = null
    }

    /**
     * Request code 2 is the detail activity started from onMediaItemClick; on RESULT_OK its result
     * extras start VideoActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result of the MovieDetailActivity started from onMediaItemClick
            2 -> if (resultCode == Activity.RESULT_OK) {
                val i = Intent(getActivity(), VideoActivity::class.java)
                data?.let { i.putExtras(it) }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Callbacks, otherwise attaching throws.
        if (context !is Callbacks) {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
        callbacks = context
    }

    /**
     * Bucket clicks are handled by the host through its callbacks.
     */
    override fun onBucketItemClick(v: View, item: MediaBucket<*>, position: Int) {
        callbacks.onOpenBucket(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val diff = newConfig.diff(lastConfiguration)
        super.onConfigurationChanged(newConfig)
        // A copy is stored so the next change is compared with this configuration.
        lastConfiguration = Configuration(resources.configuration)
        val orientationDiff = diff and ActivityInfo.CONFIG_ORIENTATION
    }

    /**
     * Reads the arguments, starts with an empty provider set and no purchased filter, and builds
     * the two image fetchers from the dimension resources. requireActivity throws if the fragment
     * is not attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastConfiguration = Configuration(resources.configuration)
        baseUrl = arguments?.getString("fragment_base_url")
        categoryLevel = arguments?.getString("fragment_category_level", null)
        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        thumbnailHeight = resources.getDimensionPixelSize(R.dimen.image_thumbnail_height)
        selectedProviders = HashSet()
        purchasedOnly = false

        thumbnailFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), thumbnailWidth, thumbnailHeight)
        providerWidth = resources.getDimensionPixelSize(R.dimen.image_provider_width)
        providerHeight = resources.getDimensionPixelSize(R.dimen.image_provider_height)
        providerFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), providerWidth, providerHeight)
        providerFetcher!!.setUniform(true)
    }

    /**
     * Returns the cached view when there is one, otherwise inflates the layout id stored under
     * "fragment_layout". The grid gets a vertical GridLayoutManager with tabloid_columns spans and
     * a layout listener that resizes thumbnails whenever the grid width changes. Both filter lists
     * scroll horizontally. The provider list is shown only when show_provider is set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)
        if (rootView != null) {
            return rootView
        }
        rootView = inflater.inflate(requireArguments().getInt("fragment_layout"), container, false)
        if (rootView != null) {
            emptyView = rootView!!.findViewById(android.R.id.empty)
            mGridView = rootView!!.findViewById<View>(R.id.gridView) as RecyclerView
            if (mGridView.layoutManager == null) {
                gridLayoutManager = GridLayoutManager(
                    getActivity(), resources.getInteger(R.integer.tabloid_columns),
                    GridLayoutManager.VERTICAL, false
                )
                mGridView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Width changes come from layout passes such as a rotation; the adapter is
                        // notified so items rebind at the new size.
                        if (mGridView.width != lastGridWidth) {
                            lastGridWidth = mGridView.width
                            setImageSizeToFit()
                            val adapter = mGridView.adapter
                            adapter?.notifyDataSetChanged()
                        }
                    }
                })
                mGridView.layoutManager = gridLayoutManager
            }
            // Added only on first inflation, because a cached view returns earlier.
            val decoration = SpaceDecoration(resources.getDimensionPixelSize(R.dimen.vod_item_margin))
            mGridView.addItemDecoration(decoration)
            categoryList = rootView!!.findViewById<View>(R.id.mss_filter_categories) as RecyclerView
            val categoryManager = LinearLayoutManager(activity)
            categoryManager.orientation = RecyclerView.HORIZONTAL
            categoryList!!.layoutManager = categoryManager
            providerList = rootView!!.findViewById<View>(R.id.hlv_media_providers) as RecyclerView
            providerList!!.visibility = View.GONE
            val providerManager = LinearLayoutManager(activity)
            providerManager.orientation = RecyclerView.HORIZONTAL
            providerList!!.layoutManager = providerManager
            providerList!!.visibility = if (!getResources().getBoolean(R.bool.show_provider)) View.GONE else View.VISIBLE
        }
        return rootView
    }

    /**
     * Sizes thumbnails to fill the grid width and sets the span count to match. Example with a
     * margin of 8, thumbnails 100x150 and a grid 1000 wide: width = 116, columns = 992 / 116 = 8,
     * remainder = 992 % 116 - 116 = 64 - 116 = -52, extraWidth = -52 / 9 = -5, gridHeight = (1.5 *
     * -5).toInt() + 150 = 143, gridWidth = 95, numColumns = 1000 / (95 + 16) = 9.
     */
    private fun setImageSizeToFit() {
        //Value used for margin left and width
        val horizontalSpace = resources.getDimensionPixelSize(R.dimen.vod_item_margin)
        //Determine number of columns available
        val width = horizontalSpace * 2 + thumbnailWidth
        //We get the number of columns by using the width of the images + left and right
        //margins:
        val columns: Int = (mGridView.width - horizontalSpace) / width
        //Determine size of each gridView element
        val remainder = (mGridView.width - horizontalSpace) % width - width
        //Now we can get the extra pixels needed by dividing (columns + 1):
        val extraWidth = remainder / (columns + 1)

        //Next is the height, scale the extra width by the aspect ratio and add it to the thumbnail height:
        val aspectRatio = 1.0 * thumbnailHeight / thumbnailWidth
        val gridHeight = (aspectRatio * extraWidth).toInt() + thumbnailHeight
        //From a specific height we can determine width:
        val gridWidth = (gridHeight * 1.0 * thumbnailWidth / thumbnailHeight).toInt()

        //Grid image fetcher
        thumbnailFetcher?.setImageSize(gridWidth, gridHeight)
        // The span count is set from the shrunken cell width plus its margins, not from columns.
        // This is why the example gives 9 spans instead of 8.
        val viewRange = gridWidth + horizontalSpace * 2
        // Keeps at least one span, for example when the grid width is 0 before its first layout.
        val numColumns = (mGridView.width / viewRange).coerceAtLeast(1)
        gridLayoutManager?.spanCount = numColumns
        gridLayoutManager?.requestLayout()
        mGridView.requestLayout()
    }

    /**
     * Unlocks a provider in two steps: the provider's auth form link is fetched as task 6, then
     * the form is filled with the lock code and posted as task 7. The reply is handled in step 7
     * of onAsyncHALContentTaskDone. If the form response has no body, nothing is posted. Nothing
     * happens without a context.
     */
    fun sendAuthorizationForm(provider: MediaProvider, lockCode: String) {
        val context = context ?: return
        val task = object : AsyncHALContentTask(context, 6) {
            override fun onPostExecute(aVoid: Void?) {
                val rr = taskRR
                if (rr != null) {
                    val form = AuthIntentForm(rr)
                    form.setLockCode(lockCode)
                    PostConditionalAuthFormTask(this@MediaGridFragment, 7).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf<IntentForm>(form))
                    super.onPostExecute(aVoid)
                }
            }
        }
        val link = provider.conditionalAuthFormLink
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link!!.href)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Later callback calls go to the no-op instance instead of the detached activity.
        callbacks = NO_OP_CALLBACKS
    }

    /**
     * Handles a category chosen in an AdapterView with the category list's id. The choice is
     * ignored when no category is chosen yet and position 0 is picked, or when the same position
     * is picked again. For example, 0 first is ignored, 3 filters, and 3 again is ignored.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        isResumed // Triggered by user input
        isInLayout // Triggered by layout

        if (parent.id == R.id.mss_filter_categories) {
            if (selectedCategories == null && position == 0 || position == selectedPosition) {
                return
            }
            selectedPosition = position
            val category = parent.getItemAtPosition(position) as MediaCategory
            val adapter = parent.adapter
            // The parent's adapter must be a CategoryFilterRRAdapter for this check of the
            // purchased category.
            purchasedOnly = category == (adapter as CategoryFilterRRAdapter).purchasedMediaCategory
            selectedCategories = listOf(category)
            filterMedia(selectedCategories, selectedProviders, null, purchasedOnly)
        }
    }

    /**
     * Category items filter the grid with the same ignore rules as onItemSelected. Media items
     * open the detail activity at their page: with totalCount 24, position 50 opens page link 2 at
     * index 2. A position beyond the recorded pages throws, which is caught and logged. The result
     * returns with request code 2.
     */
    override fun onMediaItemClick(v: View, item: Media, position: Int) {
        if (item is MediaCategory) {
            if (selectedCategories == null && position == 0 || position == selectedPosition) {
                return
            }
            selectedPosition = position
            // The purchased check uses the item from the stored adapter at this position, while
            // the filter uses the clicked item.
            val category = categoryAdapter!!.getItem(position)
            purchasedOnly = category == categoryAdapter!!.purchasedMediaCategory
            selectedCategories = listOf<MediaCategory>(item)
            filterMedia(selectedCategories, selectedProviders, null, purchasedOnly)
        } else {
            try {
                val intent = Intent(getActivity(), MovieDetailActivity::class.java)
                intent.putExtra("media_item_id", position % totalCount)
                intent.putExtra("media_item_link", item.resourceHref)
                // The page the item is on opens as swipeable detail pages.
                intent.putExtra("media_item_pagination_link", pageLinks[position / totalCount].href)
                intent.putExtra("media_item_total_count", totalCount)
                startActivityForResult(intent, 2)
            } catch (ex: IndexOutOfBoundsException) {
                Log.w(TAG, "Tried to show movie details on changing list")
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // Clearing the selection makes position 0 ignored again until another category is chosen.
        selectedCategories = null
    }

    /**
     * Copies the new selection into the shared set in place, then reloads with the current
     * category and purchase filter.
     */
    override fun onUpdateProviderSelection(mediaProviders: Collection<MediaProvider>) {
        selectedProviders.clear()
        selectedProviders.addAll(mediaProviders)
        filterMedia(selectedCategories, selectedProviders, null, purchasedOnly)
    }

    /**
     * Host contract checked in onAttach; of these, this fragment calls onOpenBucket.
     */
    interface Callbacks {
        fun onItemDetailsSelected(mediaItem: Media)
        fun onItemPlay(mediaItem: Media)
        fun onOpenBucket(mediaBucket: MediaBucket<*>)
    }

    /**
     * Takes effect only if set before onStart finds no media adapter.
     */
    fun setMediaSearchFilter(mediaFilter: MediaQueryFilter) {
        this.pendingSearchFilter = mediaFilter
    }

    companion object {
        private val TAG = MediaGridFragment::class.java.simpleName
        private val NO_OP_CALLBACKS: Callbacks = object : Callbacks {
            override fun onItemDetailsSelected(mediaItem: Media) {}
            override fun onItemPlay(mediaItem: Media) {}
            override fun onOpenBucket(mediaBucket: MediaBucket<*>) {}
        }

        /**
         * Only the layout, URL and category level go into the arguments; the filter is held in the
         * instance's field.
         */
        fun newInstance(layout: Int, mediaBase: String, filter: MediaQueryFilter, categoryLevelFilter: String): MediaGridFragment {
            val fragment = MediaGridFragment()
            val args = Bundle()
            args.putInt("fragment_layout", layout)
            args.putString("fragment_base_url", mediaBase)
            args.putString("fragment_category_level", categoryLevelFilter)
            fragment.setMediaSearchFilter(filter)
            fragment.arguments = args
            return fragment
        }

        /**
         * Without a filter, onStart fetches the entry URL as step 5.
         */
        fun newInstance(layout: Int, mediaBase: String, categoryLevelFilter: String): MediaGridFragment {
            val fragment = MediaGridFragment()
            val args = Bundle()
            args.putInt("fragment_layout", layout)
            args.putString("fragment_base_url", mediaBase)
            args.putString("fragment_category_level", categoryLevelFilter)
            fragment.arguments = args
            return fragment
        }
    }
}

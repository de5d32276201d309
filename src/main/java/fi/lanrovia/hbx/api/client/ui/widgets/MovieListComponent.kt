/*
 * Loads on-demand video items for one configured layout component and shows them in horizontal
 * lists. onCreate builds the image fetcher and onCreateView inflates the layout, prepares the two
 * RecyclerViews and wires header clicks; both must run before init, which reads mView and the
 * fetcher, and mComponent must already be set through setComponent. init turns the component
 * settings into a media query filter and starts an async task. Its result comes back through
 * onAsyncHALContentTaskDone, which picks the list by task ID and stores the link that onClick
 * later opens in MovieActivity.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.provider.HbxItem

/**
 * A movie list component implementation that holds vod and purchased lists.
 */
class MovieListComponent : ComponentFragmentBase(), View.OnClickListener, RRRecyclerViewAdapter.OnItemClickListener {
    companion object {
        private val TAG = MovieListComponent::class.java.simpleName
    }
    /**
     * Created in onCreate and handed to the content task so list thumbnails load at the configured
     * size.
     */
    private var imageFetcher: ImageFetcher? = null
    private var vodList: RecyclerView? = null
    private var purchasedList: RecyclerView? = null
    /**
     * Resource link of the task 1 response; until that result arrives it stays null and header
     * clicks do nothing.
     */
    private var moreLink: Link? = null
    /**
     * Gets all necessary information from the component and relays
     * that onto the view.
     */
    override fun init() {
        // The base init sets the headline and background, and fills the base provider and category
        // lists only when the layout has a headline view.
        super.init()

        val context: Context = requireContext()
        val mediaQueryUrl: String = HttpClientHelper.getMediaQueryUrl(context)

        val settings: Map<String, String> = mComponent.settingsMap
        // The last argument is the task ID that onAsyncHALContentTaskDone switches on; VodMedia
        // items are drawn with the media_item_with_plot layout.
        var task = RRAsyncHALContentTask(
            VodMediaRVAdapter::class.java,
            this,
            MediaLayoutSelector()
                .addClassView(VodMedia::class.java, R.layout.media_item_with_plot),
            mHalResourceTransformFactory.getListTransformForClass(),
            1)
        // Null if onCreate has not run yet.
        task.imageFetcher = imageFetcher
        // filter only playable content if so configured in resources
        val mediaFilter: MediaQueryFilter = MediaQueryFilter()
        val playableOnly:Boolean = resources.getBoolean(R.bool.show_only_playable_vod)
        // The resource flag chooses whether an "open service" access term is added.
        if (playableOnly) {
            mediaFilter.setAccessTerm("open service", "should")
        }
        // filter only on-demand video content
        mediaFilter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
        // Asks the query for the partial media view rather than full items.
        mediaFilter.setView(MediaQueryFilter.MediaView.PARTIAL)
        // apply order filter
        mediaFilter.addTerm(OrderTerm.of(settings.get("order")))
        // apply category filter if any
        if (settings.containsKey("selectedCategories")) {
            // The setting string is split by HbxItem, with the optional "ct-" prefix handled
            // there; unlike the base class, this filter is added whether or not a headline view
            // exists.
            mediaFilter.addTerm(CategoryTerm.of(
                    HbxItem.collectionStringToArrayWithOptionalPrefix(
                            settings.get("selectedCategories"), "ct-")))
        }
        // apply provider filter if any
        if (settings.containsKey("selectedProviders")) {
            // Same parsing as categories, with the "pv-" prefix.
            mediaFilter.addTerm(ProviderTerm.of(
                    HbxItem.collectionStringToArrayWithOptionalPrefix(
                            settings.get("selectedProviders"), "pv-")))
        }
        // apply purchased filter if needed
        if (settings.containsKey("purchased")) {
            // Only the presence of the "purchased" key counts, not its value.
            mediaFilter.setAccessTerm("vod", "should")
        }
        task.setFilter(mediaFilter)
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaQueryUrl)
    }

    /**
     * Handles an async HAL content transform event.
     */
    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        response: HalResponse<ReadableRepresentation>): Boolean {
        // The base handler runs before the checks below.
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val repr = response.body
        val activityOptional = activity
        // if activity is not present we do not bother checking anything more
        if (activityOptional == null || isRemoving()) {
            // A detached or removing fragment drops the result, and false reports it as unhandled.
            return false
        } else if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && repr == null) {
            // the server did not deliver any data
            Toast.makeText(
                activityOptional!!,
                StringService.getText(activityOptional, R.string.error_server_no_data),
                Toast.LENGTH_LONG)
                .show()
            // A null body is an error only for task IDs outside SKIP_NULL_CHECK_TASKS; the user
            // sees a toast and nothing is bound.
            return false
        }
        // create a choice of actions based on the task that
        // has finished
        when (taskID) {
            1 -> {
                // Nullable cast: with no adapter the list is still made visible and moreLink is
                // still taken from the response.
                val vodAdapter = result as VodMediaRVAdapter?
                if (vodAdapter != null) {
                    vodAdapter.setOnClickListener(this)
                }
                vodList?.adapter = vodAdapter
                vodList?.visibility = View.VISIBLE
                moreLink = repr?.resourceLink
            }
            2 -> {
                // For task 2 the container is hidden when the adapter is empty, for example
                // itemCount 0 gives GONE and 3 gives VISIBLE.
                val purchasedAdapter = result as VodMediaRVAdapter
                purchasedAdapter.setOnClickListener(this)
                purchasedList?.adapter = purchasedAdapter
                if (purchasedAdapter.itemCount == 0) {
                    mView.findViewById<View>(R.id.ll_purchased_container).visibility = View.GONE
                } else {
                    mView.findViewById<View>(R.id.ll_purchased_container).visibility = View.VISIBLE
                }
            }
        }
        return true
    }

    /**
     * Handles: show more click.
     */
    override fun onClick(v: View) {
        val id = v.id
        // The "more" button and the header container share this handler, so both open the same
        // full list.
        if (id == R.id.component_more || id == R.id.ll_component_header_container) {
            if (moreLink != null) {
                val intent = Intent(activity, MovieActivity::class.java)
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                // Passes the link under "activity_base_url", the same extra key the base class
                // uses for SeriesActivity.
                intent.putExtra("activity_base_url", moreLink?.getHref())
                startActivity(intent)
            }
        }
    }

    /**
     * Called when the fragment is created.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The thumbnail dimensions bound the bitmap sizes the fetcher decodes.
        val maxThumbnailWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        val maxThumbnailHeight = resources.getDimensionPixelSize(R.dimen.image_thumbnail_height)
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), maxThumbnailWidth, maxThumbnailHeight)
    }

    /**
     * Called to create the views hierarchy.
     *
     * @param inflater   the inflater to use within this fragment
     * @param container  the container that contains this fragment (if any)
     * @param savedInstanceState the instance is information
     */

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // inflate the view layout to this fragment
        mView = inflater.inflate(R.layout.component_vod, container, false)
        // Nullable casts let a layout without either list simply skip its setup below.
        vodList = mView.findViewById<View>(R.id.hlist_vod) as RecyclerView?
        purchasedList = mView.findViewById<View>(R.id.hlist_movies_purchased) as RecyclerView?
        // do base setup for lists
        arrayOf(vodList, purchasedList).forEach { list ->
            if (list != null) {
                // Each list gets its own layout manager, since a RecyclerView LayoutManager cannot
                // be shared between views.
                val programListLayoutManager = LinearLayoutManager(activity)
                programListLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                // One decoration adds leading padding and the other adds spacing between items.
                list.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
                list.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
                list.layoutManager = programListLayoutManager
            }
        }
        // setup component click listeners
        for (id in intArrayOf(R.id.ll_component_header_container, R.id.component_more)) {
            // Nullable lookup, so a layout missing either view gets no listener instead of
            // failing.
            val target = mView.findViewById<View?>(id);
            target?.setOnClickListener(this);
        }
        // The same mView is what init and the base class later search for views.
        return mView;
    }

    /**
     * Called when the view is destroyed.
     */

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

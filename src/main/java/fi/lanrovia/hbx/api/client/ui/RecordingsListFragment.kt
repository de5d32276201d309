/*
 * Keeps its setup in the arguments written by newInstance, copies it into fields in onCreate,
 * builds the RecyclerView in onCreateView and starts loading in onStart. init starts an
 * RRAsyncHALContentTask that fetches the url, turns the response into a
 * RecordingsMediaExpandableRVAdapter and reports back through onAsyncHALContentTaskDone. The first
 * result becomes adapter and is attached; a later result that is the same adapter object only
 * refreshes it. The adapter outlives the view, so a recreated view is reattached without a reload.
 * Row button clicks go through callbacks, which point at the host while attached and at a no-op
 * object otherwise.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingButtonClickListener
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.transform.ListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener

/**
 * List of recordings or programmes from one media query. The query JSON is POSTed to the url (a
 * url without a query is fetched with GET), and further pages follow the "next" link as the list
 * is scrolled. Rows expand in place; details, playback and buckets are handed to the host
 * activity, which must implement ProgramCallbacksHandler.ProgramCallbacks.
 */
class RecordingsListFragment : DataAccessFragment(), RecordingButtonClickListener {
    private var url: String? = null
    /**
     * The filter as JSON, or null when newInstance got no filter.
     */
    private var queryJson: String? = null
    private var useGridLayoutManager = false
    private var fragmentLayout = 0
    private var grouped = false

    private var recyclerView: RecyclerView? = null
    private var adapter: RecordingsMediaExpandableRVAdapter? = null
    /**
     * The task most recently started by init; it is null until the first load, which onStart uses
     * to tell a first start from a restart.
     */
    private var loadTask: RRAsyncHALContentTask<RecordingsMediaExpandableRVAdapter>? = null
    private var imageFetcher: ImageFetcher? = null
    private var channelImageFetcher: ImageFetcher? = null
    /**
     * Starts as the no-op object, so clicks before attach do nothing.
     */
    private var callbacks: ProgramCallbacksHandler.ProgramCallbacks = NO_OP_CALLBACKS

    /**
     * The host activity must implement ProgramCallbacks; any other host fails at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is ProgramCallbacksHandler.ProgramCallbacks) {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
        callbacks = context
    }

    override fun onDetach() {
        super.onDetach()
        // Back to the no-op object, so a late click after detach does not reach the old activity.
        callbacks = NO_OP_CALLBACKS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
                ?: throw IllegalStateException("Fragment needs to be initialized through the newInstance method")
        url = args.getString(ARG_URL)
        queryJson = args.getString(ARG_QUERY)
        useGridLayoutManager = args.getBoolean(ARG_USE_GRID_LAYOUT_MANAGER)
        fragmentLayout = args.getInt(ARG_LAYOUT)
        grouped = args.getBoolean(ARG_GROUPED)

        val activity = requireActivity()
        // Two fetchers with different target sizes: item thumbnails go through the load task,
        // channel images through the adapter.
        imageFetcher = ImageFetcherHelper.getImageFetcher(activity,
                resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width),
                resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height))
        channelImageFetcher = ImageFetcherHelper.getImageFetcher(activity,
                resources.getDimensionPixelSize(R.dimen.channel_image_width),
                resources.getDimensionPixelSize(R.dimen.channel_image_height))
        channelImageFetcher?.setUniform(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout's root must be the RecyclerView.
        val list = inflater.inflate(fragmentLayout, container, false) as RecyclerView
        list.layoutManager = if (useGridLayoutManager) {
            // The column count comes from a resource, so it can differ by configuration.
            GridLayoutManager(requireContext(), resources.getInteger(R.integer.tabloid_columns))
        } else {
            LinearLayoutManager(requireContext())
        }
        recyclerView = list
        // A view created again for a fragment that already loaded its list shows that list.
        adapter?.let { showRecordings(it) }
        return list
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view is dropped; adapter stays for the next view, and both init and
        // showRecordings check recyclerView for null.
        recyclerView = null
    }

    override fun onStart() {
        super.onStart()
        // Only the first start loads; after a stop and start the existing task and adapter are
        // kept.
        if (loadTask == null) {
            init()
        }
    }

    /**
     * (Re)loads the list from its first page. Unfinished loads are cancelled first so their late
     * results cannot reach the new list.
     */
    override fun init() {
        // Without an activity nothing is reset or loaded.
        val activity = activity ?: return
        // Every unfinished task under the load id is cancelled, not only loadTask.
        for (task in getTaskObjectListForId(TASK_LOAD_RECORDINGS)) {
            if (task.status != AsyncTask.Status.FINISHED) {
                task.cancel(true)
            }
        }
        // Clearing adapter makes the next result count as a new list, so it is attached rather
        // than only refreshed; the shown list empties at once.
        adapter = null
        recyclerView?.clearOnScrollListeners()
        recyclerView?.adapter = null

        // Each item class maps to its own row layout.
        val layoutSelector = MediaLayoutSelector()
                .addClassView(RecordingProgramMedia::class.java, R.layout.recording_media_list_item)
                .addClassView(ProgramMedia::class.java, R.layout.program_media_list_item)
        // A query grouped by title returns buckets; other queries return the items themselves.
        val transform: ListTransform<out HalResource> = if (grouped) {
            // Only the grouped list needs the bucket card layout.
            layoutSelector.addClassView(MediaBucket::class.java, R.layout.recording_media_card_item)
            BucketListTransform(activity)
        } else {
            mHalResourceTransformFactory.getListTransformForClass()
        }

        // The task id routes the result back into onAsyncHALContentTaskDone.
        val task = RRAsyncHALContentTask(RecordingsMediaExpandableRVAdapter::class.java, this,
                layoutSelector, transform, TASK_LOAD_RECORDINGS)
        task.imageFetcher = imageFetcher
        task.setJsonData(queryJson)
        loadTask = task
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        // The base class handles the result first; when it returns false, nothing more is done
        // here.
        if (!super.onAsyncHALContentTaskDone(taskID, result, response)) {
            return false
        }
        // A result that arrives after detach is not used and is reported as not handled.
        val activity = activity ?: return false
        // Tasks listed in SKIP_NULL_CHECK_TASKS may have an empty body; for the others an empty
        // body shows a long toast and the result is dropped.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && response.body == null) {
            Toast.makeText(activity, StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
            return false
        }
        if (taskID == TASK_LOAD_RECORDINGS) {
            // A result of any other type is ignored but still reported as handled.
            val recordings = result as? RecordingsMediaExpandableRVAdapter ?: return true
            // Identity, not equality, decides whether this is a further page or a new list.
            if (recordings === adapter) {
                // A further page was added to the list already shown.
                recordings.notifyDataSetChanged()
            } else {
                // A new adapter gets the channel image fetcher and this fragment as its button
                // listener before it is shown.
                recordings.setChannelImageFetcher(channelImageFetcher)
                recordings.setRecordingButtonClickedListener(this)
                adapter = recordings
                showRecordings(recordings)
            }
        }
        return true
    }

    private fun showRecordings(recordings: RecordingsMediaExpandableRVAdapter) {
        // Without a view the adapter is only kept; onCreateView shows it later.
        val list = recyclerView ?: return
        // Old listeners are removed so that only one endless scroll listener is bound.
        list.clearOnScrollListeners()
        // The listener continues from loadTask, so it is replaced each time a new list from a new
        // init is shown.
        list.addOnScrollListener(EndlessScrollListener(loadTask, 5))
        list.adapter = recordings
    }

    /**
     * Any other button id is ignored.
     */
    override fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int) {
        when (buttonId) {
            R.id.button_details -> callbacks.onItemDetailsSelected(v, media)
            // The play image and the watch button both start playback of the recording.
            com.umee.tv.R.id.button_recording_watch, R.id.image_button_play -> callbacks.onItemPlay(media)
        }
    }

    /**
     * For programmes only the watch button plays; there is no play-image case here.
     */
    override fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int) {
        when (buttonId) {
            R.id.button_details -> callbacks.onItemDetailsSelected(v, media)
            com.umee.tv.R.id.button_recording_watch -> callbacks.onItemPlay(media)
        }
    }

    /**
     * Buckets always go to the host, which decides how to open them.
     */
    override fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<out ProgramMedia>) {
        callbacks.onOpenBucket(mediaBucket)
    }

    companion object {
        /**
         * Keys of the arguments that newInstance writes and onCreate reads.
         */
        private const val ARG_URL = "fragment_base_url"
        private const val ARG_QUERY = "fragment_query"
        private const val ARG_USE_GRID_LAYOUT_MANAGER = "use_grid_layout_manager"
        private const val ARG_LAYOUT = "fragment_layout"
        private const val ARG_GROUPED = "grouped"

        /**
         * Matched in onAsyncHALContentTaskDone; the endless scroll copies keep the same id.
         */
        private const val TASK_LOAD_RECORDINGS = 1

        /**
         * Used whenever no host is attached, so the click handlers need no null checks.
         */
        private val NO_OP_CALLBACKS: ProgramCallbacksHandler.ProgramCallbacks = object : ProgramCallbacksHandler.ProgramCallbacks {
            override fun onItemDetailsSelected(v: View, mediaItem: Media) {}
            override fun onItemPlay(mediaItem: Media) {}
            override fun onOpenBucket(mediaBucket: MediaBucket<*>) {}
        }

        /**
         * @param url media query url (or any list resource when filter is null, fetched with GET)
         * @param filter query POSTed to the url; it is kept as JSON in the arguments
         * @param useGridLayoutManager grid of R.integer.tabloid_columns columns instead of a list
         * @param layout fragment layout whose root is a RecyclerView
         * @param grouped the result holds buckets (the query groups by title)
         * @param favoritesOnly restrict the query to favourite recordings
         */
        fun newInstance(url: String, filter: MediaQueryFilter?, useGridLayoutManager: Boolean, @LayoutRes layout: Int,
                        grouped: Boolean, favoritesOnly: Boolean): RecordingsListFragment {
            // With a null filter favoritesOnly has no effect. The term is added to the caller's
            // own filter object before that object is turned into JSON.
            if (favoritesOnly) {
                filter?.addTerm(RecordSubscriptionTerm.FAVORITE)
            }
            val fragment = RecordingsListFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            // toString gives the JSON that init passes to setJsonData; it is null when there is no
            // filter.
            args.putString(ARG_QUERY, filter?.toString())
            args.putBoolean(ARG_USE_GRID_LAYOUT_MANAGER, useGridLayoutManager)
            args.putInt(ARG_LAYOUT, layout)
            args.putBoolean(ARG_GROUPED, grouped)
            fragment.arguments = args
            return fragment
        }
    }
}

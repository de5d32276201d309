/*
 * Loads a time-windowed list of programs from a HAL media query and shows it as a horizontal
 * RecyclerView. onCreate prepares a shared image fetcher, and onCreateView inflates the layout,
 * makes the list horizontal and wires the header and "more" views to this fragment's click
 * handler. init builds a MediaQueryFilter from the component settings, the selected categories and
 * providers, and an hour-aligned interval, then starts task 1 on the thread pool. When that task
 * finishes, the callback keeps the response's resource link for clicks and attaches the returned
 * adapter to the list.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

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
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform

import org.joda.time.DateTime

class ProgramListFragment : ComponentFragmentBase(), View.OnClickListener {

    /**
     * Created in onCreate and handed both to the query task and to the adapter.
     */
    private var imageFetcher: ImageFetcher? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Stays null until task 1 completes, so until then header and "more" clicks do nothing.
     */
    private var resourceLink: Link? = null

    override fun init() {
        super.init()
        val settings = mComponent.settingsMap
        val filter = MediaQueryFilter()
                .setView(MediaQueryFilter.MediaView.PARTIAL)
                .addProfile(MediaProfileTerm.PROGRAM)
                .addTerm(GroupingTerm.TITLE)
        // Categories are added with Logic.MUST, while providers use addTerm's default logic; an
        // empty selection adds no term at all.
        if (mSelectedCategoryStrings.isNotEmpty()) filter.addTerm(CategoryTerm.of(mSelectedCategoryStrings), Logic.MUST)
        if (mSelectedProviderStrings.isNotEmpty()) filter.addTerm(ProviderTerm.of(mSelectedProviderStrings))

        // Each of "order", "offset" and "interval" must be present as a String, or the cast
        // throws; offset and interval must also parse as integers.
        val order: String = settings["order"] as String
        filter.addTerm(OrderTerm.of(order))

        val now = DateTime()
        // Truncates now to the start of its hour, for example 14:37 becomes 14:00.
        val time: DateTime = now.withTimeAtStartOfDay().withHourOfDay(now.hourOfDay)
        val offset = (settings["offset"] as String).toInt()
        val interval = (settings["interval"] as String).toInt()
        // The window starts offset hours after that hour and spans interval hours; with offset 2
        // and interval 3 at 14:37, it covers 16:00 to 19:00.
        val untilHours = time.plusHours(offset)
        val upToHours = DateTime(untilHours).plusHours(interval)

        // Construct a filter term for interval
        filter.addTerm(IntervalTerm.of(untilHours, upToHours))

        val mediaProfileBucketListUrl = HttpClientHelper.getMediaQueryUrl(requireContext())

        // Create a layout selector based on data result type
        val layoutSelector = MediaLayoutSelector(R.layout.program_hlist_item)
        // MediaBucket items get the bucket layout, and every other item type falls back to
        // program_hlist_item.
        layoutSelector.addClassView(MediaBucket::class.java, R.layout.program_bucket_item)


        // The task is only started while attached to an activity; the trailing 1 is the task ID
        // that the completion callback matches.
        activity?.let {
            RRAsyncHALContentTask(ProgramMediaRVAdapter::class.java, this, layoutSelector, BucketListTransform(it), 1)
                    .also { task ->
                        task.imageFetcher = this.imageFetcher
                        task.setFilter(filter)
                    }
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaProfileBucketListUrl)
        }
    }

    /**
     * Returns false when the fragment is detached or being removed, or when the body is null for a
     * task not in SKIP_NULL_CHECK_TASKS (after a toast); otherwise it returns true.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val rr = response.body
        val activity = this.activity
        if (activity == null || isRemoving) return false
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && rr == null) {
            Toast.makeText(activity, StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
            return false
        }
        if (taskID == 1) {
            resourceLink = rr!!.resourceLink
            val vh = recyclerView
            if (vh != null) {
                // Any result that is not a ProgramMediaRVAdapter becomes null, which clears the
                // list's adapter.
                val adapter: ProgramMediaRVAdapter? = if (result is ProgramMediaRVAdapter) result else null
                adapter?.apply {
                    channelImageFetcher = ImageFetcherHelper.getImageFetcher(activity,
                            resources.getDimension(R.dimen.channel_image_width).toInt(),
                            resources.getDimension(R.dimen.channel_image_width).toInt())
                    setOnClickListener(this@ProgramListFragment)
                    channelImageFetcher = this@ProgramListFragment.imageFetcher
                }
                vh.adapter = adapter
            }
        }
        return true
    }

    /**
     * Both header targets open recordings for the link stored by task 1.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.component_more,
            R.id.ll_component_header_container -> {
                resourceLink?.let { createRecordingsIntentWithContentDataLink(it) }
            }
        }
    }

    companion object {
        private val TAG = ProgramListFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val width = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        // Sized from the channel image dimensions before any view exists, so it is ready when init
        // passes it to the task.
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), width, height)
        imageFetcher!!.setUniform(true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.component_programs, container, false)

        // Only this one list is configured: it gets a horizontal layout manager and a spacer
        // decoration using the left list padding.
        recyclerView = mView.findViewById<RecyclerView>(R.id.hlist_popular_most_recorded)
        recyclerView?.let { rv ->
            arrayOf(rv).forEach { view ->

                val linearLayoutManager = LinearLayoutManager(activity).apply {
                    resources.also { res ->
                        orientation = LinearLayoutManager.HORIZONTAL
                        view.addItemDecoration(HorizontalSpacer(res.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
                    }
                }
                view.layoutManager = linearLayoutManager
            }
        }

        // Ids whose views are absent from the inflated layout are skipped without error.
        intArrayOf(R.id.component_more, R.id.ll_component_header_container)?.forEach { resId ->
            mView.findViewById<View>(resId)?.setOnClickListener(this)
        }

        return mView

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

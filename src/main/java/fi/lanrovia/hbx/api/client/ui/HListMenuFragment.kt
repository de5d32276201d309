/*
 * Builds a home screen of horizontal media rows (live TV, movies, series, radio, personal and
 * popular recordings, most recorded programs, purchased movies and a promo area) from a HAL media
 * service. It first loads the service root as task 0. That branch then starts one async query per
 * row found in the layout, each tagged with a numeric task ID. Every result comes back to
 * onAsyncHALContentTaskDone, which uses the ID to bind the returned adapter to its row and to
 * store the resource link that the row's header click later opens. Rows missing from the inflated
 * layout stay null, and their queries are skipped.
 */
package fi.lanrovia.hbx.api.client.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.ui.widgets.PromoViewPagerComponent
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper

import org.joda.time.DateTime

/**
 * Hosts the rows and receives three kinds of callbacks: header clicks through onClick, item and
 * bucket clicks from the row adapters, and category set changes from channelMediaHolder while the
 * fragment is attached.
 */
@TargetApi(11)
class HListMenuFragment : DataAccessFragment(),
        View.OnClickListener,
        RRRecyclerViewAdapter.OnItemClickListener,
        ChannelMediaHolder.CategorySetChangedListener {

    /**
     * Pixel sizes read from dimension resources in onCreate and used to size the three image
     * fetchers created there.
     */
    var channelImageWidth: Int = 0
    var channelImageHeight: Int = 0

    var thumbnailWidth: Int = 0
    var thumbnailHeight: Int = 0

    var recordingThumbnailSrcHeight: Int = 0
    var recordingThumbnailSrcWidth: Int = 0

    /**
     * Adapter for the live TV row, created in onCreateView; its second timer is started in onStart
     * and stopped in onStop.
     */
    var channelMediaAdapter: ChannelMediaRVAdapter? = null
    /**
     * Radio row adapter from the hal data package, a different class from the live TV adapter type
     * above; it is set when task 6 completes, and the radio touch listener reads items from it by
     * position.
     */
    var radioChannelAdapter: fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter? = null
    /**
     * Set from the resource link of the task 3 result; until then, clicks on the recordings
     * headers do nothing.
     */
    var recordingsLink: Link? = null
    var radioLink: Link? = null
    var rootView: View? = null
    /**
     * Created on the first radio tap that has a playback URI and reused for later taps.
     */
    var radioPlayer: LanroviaMediaPlayer? = null
    var popularAllTimeLink: Link? = null

    var popularThisWeekLink: Link? = null
    var popularTodayLink: Link? = null

    /**
     * Row views, looked up in onCreateView; each is null when the layout lacks its id, and the
     * task 0 branch only queries rows that are non-null.
     */
    var liveTvList: RecyclerView? = null
    var moviesLink: Link? = null
    protected var moviesList: RecyclerView? = null

    var seriesLink: Link? = null
    protected var seriesList: RecyclerView? = null
    protected var purchasedMoviesList: RecyclerView? = null
    protected var archiveList: RecyclerView? = null
    protected var radioList: RecyclerView? = null
    protected var popularTodayList: RecyclerView? = null
    protected var popularThisWeekList: RecyclerView? = null
    protected var popularAllTimeList: RecyclerView? = null
    protected var mostRecordedList: RecyclerView? = null

    /**
     * Set only when the recommended section is enabled; the task 7 branch adds the promo fragment
     * into this container.
     */
    private var promoView: View? = null
    private var channelImageFetcher: ImageFetcher? = null
    private var thumbnailImageFetcher: ImageFetcher? = null
    private var recordingImageFetcher: ImageFetcher? = null
    /**
     * Built once at construction, so their time intervals are fixed to the clock reading at that
     * moment and do not move forward while the fragment lives.
     */
    protected val allTimeFilter: MediaQueryFilter
    protected val thisWeekFilter: MediaQueryFilter
    protected val todayFilter: MediaQueryFilter
    private val mostRecordedFilter: MediaQueryFilter

    init {
        // All-time popularity covers recordings from epoch millisecond 0 up to the construction
        // time, ordered by popularity.
        this.allTimeFilter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(OrderTerm.POPULARITY)
                .addTerm(IntervalTerm.of(0, DateTime().millis))
                .setView(MediaQueryFilter.MediaView.FULL)

        // withDayOfWeek(1) is Monday in Joda's ISO week, so on any Wednesday the interval runs
        // from this Monday 00:00 to next Monday 00:00 in the default time zone.
        this.thisWeekFilter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(OrderTerm.POPULARITY)
                .addTerm(IntervalTerm.of(DateTime().withDayOfWeek(1).withTimeAtStartOfDay().millis, DateTime().withDayOfWeek(1).withTimeAtStartOfDay().plusWeeks(1).millis))
                .setView(MediaQueryFilter.MediaView.FULL)

        // Today runs from local midnight to the next midnight, a span of one calendar day.
        this.todayFilter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(OrderTerm.POPULARITY)
                .addTerm(IntervalTerm.of(DateTime().withTimeAtStartOfDay().millis, DateTime().withTimeAtStartOfDay().plusDays(1).millis))
                .setView(MediaQueryFilter.MediaView.FULL)

        // Program profile grouped by title and ordered by most recorded, with an interval that
        // starts at the current instant rather than at midnight and ends at the next midnight.
        this.mostRecordedFilter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.PROGRAM)
                .addTerm(OrderTerm.MOST_RECORDED)
                .addTerm(GroupingTerm.TITLE)
                .addTerm(IntervalTerm.of(DateTime.now().millis, DateTime().withTimeAtStartOfDay().plusDays(1).millis))
                .setView(MediaQueryFilter.MediaView.FULL)
    }

    /**
     * Fetches the service root as task 0; its result arrives in onAsyncHALContentTaskDone, which
     * starts every other row query from it.
     */
    override fun init() {
        AsyncHALContentTask(this, 0)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(requireContext()), getString(R.string.hal_media))
    }

    /**
     * Returns false without touching the UI when there is no activity, when the base class rejects
     * the result, when the fragment is being removed, or when the body is null for a task outside
     * SKIP_NULL_CHECK_TASKS. Otherwise it dispatches on taskID and returns true, including for IDs
     * that have no branch.
     */
    override fun onAsyncHALContentTaskDone(
            taskID: Int,
            result: ReadableRepresentationAdapter?,
            response: HalResponse<ReadableRepresentation>
    ): Boolean {
        val body = response.body
        // The returns inside this block leave the whole method, so the trailing elvis is reached
        // only when activity is null.
        activity?.let { activity ->
            if (!super.onAsyncHALContentTaskDone(taskID, result, response) || this.isRemoving) {
                return false
            } else if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && body == null) {
                return false
            } else {
                when (taskID) {
                    // service root
                    0 -> {
                        // Every row query starts here, so a row whose view is still null at this
                        // point is never loaded by this pass.
                        if (body != null) {
                            // String.matches needs the whole link name to equal "profile:ct", and
                            // each matching choice link starts its own task 7.
                            val itChoices = body.getLinksByRel("xrtv:choices").iterator()
                            while (itChoices.hasNext()) {
                                val itLink = itChoices.next()
                                val name = itLink.name
                                if (name.matches("profile:ct".toRegex())) {
                                    val promo = AsyncHALContentTask(this, 7)
                                    val filter = MediaQueryFilter()
                                    // Category profile at general level (should), VOD usage, up to
                                    // 300 results, partial view.
                                    filter.addProfile(MediaProfileTerm.CATEGORY)
                                            .addTerm(MediaCategoryLevelTerm.GENERAL, Logic.SHOULD)
                                            .setLimit(300)
                                            .addTerm(MediaUsageTerm.VOD)
                                            .setView(MediaQueryFilter.MediaView.PARTIAL)
                                    promo.setFilter(filter)
                                    promo.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            HttpClientHelper.getMediaQueryUrl(requireContext()))
                                }
                            }

                            // Series need an activity for BucketListTransform, which is why this
                            // block is skipped when the fragment is detached.
                            this.activity?.let { currentActivity ->
                                if (seriesList != null) {
                                    // Series are posted to the query form link taken from the
                                    // service root, unlike movies, which go to the configured
                                    // media query URL.
                                    val link = body.getLinkByRel(getString(R.string.xrtv_query_form))

                                    // Task 2; the layout selector maps single VodMedia items to
                                    // the plot layout and grouped MediaBucket entries to the
                                    // bucket layout.
                                    val async = RRAsyncHALContentTask(
                                        VodMediaRVAdapter::class.java,
                                        this,
                                        MediaLayoutSelector()
                                            .addClassView(VodMedia::class.java,
                                                R.layout.media_item_with_plot
                                            )
                                            .addClassView(MediaBucket::class.java,
                                                R.layout.media_bucket_item
                                            ),
                                        BucketListTransform(currentActivity),
                                        2
                                    )
                                    async.imageFetcher = thumbnailImageFetcher
                                    val filter = MediaQueryFilter(body)
                                    // With show_only_playable_vod set, an "open service" access
                                    // term is added with "should" logic.
                                    if (resources.getBoolean(R.bool.show_only_playable_vod)) {
                                        filter.setAccessTerm("open service", "should")
                                    }
                                    filter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                                    filter.addTerm(GroupingTerm.SERIES)
                                    filter.setView(MediaQueryFilter.MediaView.PARTIAL)
                                    filter.addTerm(OrderTerm.POPULARITY)

                                    // An empty resource string disables the term; the provider is
                                    // a SHOULD term, while the genre is a MUST term that restricts
                                    // the results.
                                    if (getString(R.string.hlist_series_provider).isNotEmpty()) {
                                        filter.addTerm(ProviderTerm.of(listOf(getString(R.string.hlist_series_provider))), Logic.SHOULD)
                                    }
                                    if (getString(R.string.hlist_series_genre).isNotEmpty()) {
                                        filter.addTerm(CategoryTerm.of(listOf(getString(R.string.hlist_series_genre))), Logic.MUST)
                                    }

                                    async.setFilter(filter)
                                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.href)
                                }
                            }

                            if (moviesList != null) {
                                // Task 1, latest movies first; it uses the plain list transform,
                                // so no buckets are produced.
                                val async = RRAsyncHALContentTask(VodMediaRVAdapter::class.java, this,
                                        MediaLayoutSelector().addClassView(VodMedia::class.java, R.layout.media_item_with_plot),
                                        mHalResourceTransformFactory.getListTransformForClass(),
                                        1)
                                async.imageFetcher = thumbnailImageFetcher
                                val filter = MediaQueryFilter()
                                if (resources.getBoolean(R.bool.show_only_playable_vod)) {
                                    filter.setAccessTerm("open service", "should")
                                }
                                filter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                                filter.setView(MediaQueryFilter.MediaView.PARTIAL)
                                filter.addTerm(OrderTerm.LATEST)

                                if (getString(R.string.hlist_vod_provider).isNotEmpty()) {
                                    filter.addTerm(ProviderTerm.of(listOf(getString(R.string.hlist_vod_provider))), Logic.SHOULD)
                                }
                                if (getString(R.string.hlist_vod_genre).isNotEmpty()) {
                                    filter.addTerm(CategoryTerm.of(listOf(getString(R.string.hlist_vod_genre))), Logic.MUST)
                                }

                                async.setFilter(filter)
                                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
                            }

                            // The three popular rows share loadRecordings, and task IDs 8, 9 and
                            // 10 map each result back to its row.
                            if (popularTodayList != null) {
                                loadRecordings(todayFilter, 8)
                            }

                            if (popularThisWeekList != null) {
                                loadRecordings(thisWeekFilter, 9)
                            }

                            if (popularAllTimeList != null) {
                                loadRecordings(allTimeFilter, 10)
                            }

                            if (mostRecordedList != null) {
                                // Task 11 shares the channel image fetcher, and its bucket
                                // transform groups programs by title as the filter requests.
                                val filter = this.mostRecordedFilter

                                val returnAdapter = channelImageFetcher
                                this.activity?.let {
                                    val async = RRAsyncHALContentTask(ProgramMediaRVAdapter::class.java, this,
                                            MediaLayoutSelector(R.layout.program_hlist_item)
                                                    .addClassView(MediaBucket::class.java, R.layout.program_bucket_item),
                                            BucketListTransform(it),
                                            11)
                                    async.imageFetcher = returnAdapter
                                    async.setFilter(filter)
                                    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
                                }
                            }

                            if (radioList != null) {
                                // Radio queries the root's query link; the filter asks for channel
                                // type "radio" as must and player "__this__" as should.
                                val link = body.getLinkByRel(getString(R.string.xrtv_query))
                                val filter = MediaQueryFilter()
                                filter.setView(MediaQueryFilter.MediaView.FULL)
                                filter.addProfile(MediaProfileTerm.CHANNEL)
                                filter.setChannelTypeTerm("radio", "must")
                                filter.setPlayerTerm("__this__", "should")
                                val async = RRAsyncHALContentTask(fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter::class.java, this,
                                        MediaLayoutSelector(R.layout.channel_item_square),
                                        mHalResourceTransformFactory.getListTransformForClass(ChannelMedia::class.java), 6)
                                async.imageFetcher = channelImageFetcher
                                // The filter goes out as its string form through setJsonData, not
                                // through setFilter as in the other tasks.
                                async.setJsonData(filter.toString())
                                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.href)
                            }

                            // Favourites run whenever a root body is present, whether or not the
                            // archive row exists.
                            loadFavoriteRecordings()
                        }
                    }
                    // radio channels
                    6 -> {
                        // Stores the link that the llRadio header opens, then shows the row with
                        // the new adapter.
                        this.radioLink = body?.resourceLink
                        radioList?.visibility = View.VISIBLE
                        this.radioChannelAdapter = result as fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter?
                        radioList?.adapter = radioChannelAdapter
                    }
                    // latest movies
                    1 -> {
                        // Task 1: the adapter may be null; the row is shown even then, and
                        // moviesLink may stay null, which leaves the movies headers inert.
                        val adapter = result as VodMediaRVAdapter?
                        adapter?.setOnClickListener(this)
                        moviesList?.adapter = adapter
                        moviesList?.visibility = View.VISIBLE
                        this.moviesLink = body?.resourceLink
                    }
                    // series
                    2 -> {
                        // Task 2 binds the series row and stores the link that the moreSeries
                        // click opens.
                        val adapter = result as VodMediaRVAdapter?
                        adapter?.setOnClickListener(this)
                        seriesList?.adapter = adapter
                        seriesList?.visibility = View.VISIBLE
                        this.seriesLink = body!!.resourceLink
                    }
                    // categories for the recommended section
                    7 -> {
                        // Nothing happens unless the recommended section was enabled in
                        // onCreateView.
                        if (promoView != null) {
                            val childFragMgr = childFragmentManager
                            val fragTransaction = childFragMgr.beginTransaction()
                            val frag = PromoViewPagerComponent()
                            val component = HbxComponent(-1, null, HbxComponent.eWidget.COMPONENT_PROMO, true, 0)
                            // An empty recommended_category resource leaves selectedCategories
                            // unset.
                            if (getString(R.string.recommended_category).isNotEmpty()) {
                                component.setSetting("selectedCategories", getString(R.string.recommended_category))
                            }
                            component.setSetting("headline", "")
                            frag.setComponent(component)
                            val promo = promoView
                            if (promo != null) {
                                fragTransaction.add(promo.id, frag, "promo_component")
                                // The synchronous commit attaches the fragment before frag.init()
                                // runs on the next line.
                                fragTransaction.commitNowAllowingStateLoss()
                                frag.init()
                            }
                        }
                    }
                    // personal recordings
                    3 -> {
                        // Task 3: the row is made visible first, but the loop below sets the final
                        // visibility of the row and its header views.
                        this.recordingsLink = body?.resourceLink
                        archiveList?.visibility = View.VISIBLE

                        // The item count decides visibility: 0 items hides llArchive,
                        // hlist_archive and archive_separator, and any count above 0 shows all
                        // three.
                        val size = (result as RecordingsMediaRVAdapter).itemCount
                        var visibility = View.GONE
                        if (size != 0) {
                            visibility = View.VISIBLE
                        }
                        val toHide = intArrayOf(R.id.llArchive, R.id.hlist_archive, R.id.archive_separator)
                        for (anId in toHide) {
                            val goodToHide = rootView!!.findViewById<View>(anId)
                            // Ids absent from the layout are skipped.
                            if (goodToHide != null) {
                                goodToHide.visibility = visibility
                            }
                        }

                        archiveList?.adapter = result
                        val adapter = result
                        // A new channel image fetcher is built each time this result arrives;
                        // clicks go to onMediaItemClick or onBucketItemClick.
                        adapter.setChannelImageFetcher(ImageFetcherHelper.getImageFetcher(activity, resources.getDimension(R.dimen.channel_image_width).toInt(), resources.getDimension(R.dimen.channel_image_width).toInt()))
                        adapter.setOnClickListener(this)
                    }
                    // popular recordings: today, this week, all time
                    8, 9, 10 -> {
                        // Shared by the three popular rows: adapter setup is the same, and only
                        // the stored link and the target row differ by ID.
                        val adapter = result as RecordingsMediaRVAdapter
                        adapter.setChannelImageFetcher(ImageFetcherHelper.getImageFetcher(activity, resources.getDimension(R.dimen.channel_image_width).toInt(), resources.getDimension(R.dimen.channel_image_width).toInt()))
                        adapter.setOnClickListener(this)

                        // The else branch exists because when is used here as an expression over
                        // Int; a missing row returns true without binding the adapter.
                        val targetList: RecyclerView = when (taskID) {
                            8 -> {
                                this.popularTodayLink = body?.resourceLink
                                popularTodayList ?: return true
                            }
                            9 -> {
                                this.popularThisWeekLink = body?.resourceLink
                                popularThisWeekList ?: return true
                            }
                            10 -> {
                                this.popularAllTimeLink = body?.resourceLink
                                popularAllTimeList ?: return true
                            }
                            else -> return true
                        }

                        targetList.adapter = adapter
                    }
                    // most recorded programs
                    11 -> {
                        // Task 11 reuses the channel image fetcher from onCreate for channel
                        // logos.
                        val adapter = result as ProgramMediaRVAdapter
                        adapter.channelImageFetcher = channelImageFetcher
                        adapter.setOnClickListener(this)

                        body?.resourceLink
                        val targetList = mostRecordedList ?: return true
                        targetList.adapter = adapter
                    }
                    // purchased movies
                    12 -> {
                        // Task 12: the purchased container is hidden when the result has 0 items
                        // and shown otherwise, so it reacts to every reload from onStart.
                        val adapter = result as VodMediaRVAdapter?
                        adapter!!.setOnClickListener(this)
                        purchasedMoviesList?.adapter = adapter
                        if (adapter.itemCount == 0) {
                            rootView?.findViewById<View>(R.id.ll_purchased_container)
                                    ?.visibility = View.GONE
                        } else {
                            rootView?.findViewById<View>(R.id.ll_purchased_container)
                                    ?.visibility = View.VISIBLE
                        }
                    }
                }
                // Reached for every taskID that passed the checks, handled or not.
                return true
            }
        } ?: return false
    }

    /**
     * The filter objects passed in are the shared fields built at construction, so repeated calls
     * send the same intervals each time.
     */
    private fun loadRecordings(filter: MediaQueryFilter, taskID: Int) {
        val async = RRAsyncHALContentTask(RecordingsMediaRVAdapter::class.java, this,
                MediaLayoutSelector(R.layout.recording_program_item),
                mHalResourceTransformFactory.getListTransformForClass(), taskID)
        async.imageFetcher = recordingImageFetcher
        async.setFilter(filter)
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
    }

    /**
     * Headers that depend on a stored link do nothing until the task that sets that link has
     * completed.
     */
    override fun onClick(v: View) {
        val activityContext = activity ?: return

        when (v.id) {
            R.id.llMovies, R.id.moreMovies -> {
                // MovieActivity gets the movies result link as "activity_base_url".
                val mLink = moviesLink ?: return
                val i = Intent(activityContext, MovieActivity::class.java)
                i.action = Intent.ACTION_OPEN_DOCUMENT
                i.putExtra("activity_base_url", mLink.href)
                startActivity(i)
            }
            R.id.llRadio -> {
                if (radioLink == null) {
                    return
                }
                val i = Intent(activityContext, RadioActivity::class.java)
                i.putExtra("content_data_uri", this.radioLink!!.href)
                startActivity(i)
            }
            R.id.llLiveTV -> {
                val i = Intent(activityContext, TabloidEpgActivity::class.java)
                startActivity(i)
            }
            // The three recordings headers open the favourites link with a localized headline.
            R.id.llRecordings, R.id.llArchive, R.id.moreArchive -> {
                if (recordingsLink != null) {
                    createRecordingsIntentWithContentDataLink(recordingsLink!!, StringService.getText(activityContext, R.string.headline_personal_recordings))
                }
            }
            // The popular rows pass a null title, so no "activity_name" is put into the settings
            // bundle.
            R.id.llPopularToday -> popularTodayLink?.let {
                createRecordingsIntentWithContentDataLink(it, null)
            }
            R.id.llPopularThisWeek -> popularThisWeekLink?.let {
                createRecordingsIntentWithContentDataLink(it, null)
            }
            R.id.llPopularAllTime -> popularAllTimeLink?.let {
                createRecordingsIntentWithContentDataLink(it, null)
            }
            R.id.moreSeries -> {
                seriesLink?.let {
                    val i = Intent(activityContext, SeriesActivity::class.java)
                    i.action = Intent.ACTION_OPEN_DOCUMENT
                    i.putExtra("activity_base_url", it.href)
                    startActivity(i)
                }
            }
            else -> {
                // Live TV item clicks arrive here with a ChannelViewHolder tag; any other tag is
                // ignored.
                val tag = v.tag
                if (tag is ChannelMediaRVAdapter.ChannelViewHolder) {
                    val cm = tag.channelMedia
                    if (cm != null) {
                        mPlaybackStarter.createPlaybackIntent(cm)
                    }
                    return
                }
            }
        }
    }

    /**
     * Opens the detail screen matching the clicked media item
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // RecordingProgramMedia is tested before ProgramMedia, so an item matching both opens the
        // recording screen.
        if (media is VodMedia) {
            val i = Intent(activity, MovieDetailActivity::class.java)
            i.putExtra("media_item_id", position)
            i.putExtra("media_item_link", media.resourceHref)

            // Request code 3 makes onActivityResult start VideoActivity when this screen returns
            // RESULT_OK.
            startActivityForResult(i, 3)
        } else if (media is RecordingProgramMedia) {
            val intent = Intent(activity, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, media.resourceHref)
            intent.putExtra("content_title", media.title)
            startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
        } else if (media is ProgramMedia) {
            val intent = Intent(activity, ProgramDetailActivity::class.java)
            intent.putExtra("media_resource", media.resourceHref)
            intent.putExtra("stream_id", media.channelId)
            // "program_index" carries the program's start time in milliseconds.
            intent.putExtra("program_index", media.mStartTime.millis)
            startActivityForResult(intent, 3)
        }
    }

    /**
     * A null link leaves out the content URI, and a null title leaves out "activity_name"; both
     * extras travel nested in the "activity_settings_array" bundle.
     */
    fun createRecordingsIntentWithContentDataLink(resourceLink: Link?, title: String?) {
        val newIntent = Intent(activity, RecordingsListActivity::class.java)
        val intentExtras = Bundle()
        if (resourceLink != null) {
            newIntent.putExtra(RecordingsListActivity.ARG_CONTENT_DATA_URI, resourceLink.href)
        }
        if (title != null) {
            intentExtras.putString("activity_name", title)
        }
        newIntent.putExtra("activity_settings_array", intentExtras)
        // Request code 4 lets a result of RESULT_DELETED trigger a reload of the favourites.
        startActivityForResult(newIntent, RECORDING_DETAIL_REQUEST_ID)
    }

    /**
     * Purchased movies are requeried as task 12 on every start, not only once, and the live TV
     * timer start is paired with the stop in onStop.
     */
    override fun onStart() {
        super.onStart()
        if (channelMediaAdapter != null) {
            channelMediaAdapter!!.startSecTimer()
        }
        if (purchasedMoviesList != null) {

            val async = RRAsyncHALContentTask(VodMediaRVAdapter::class.java, this,
                    MediaLayoutSelector().addClassView(VodMedia::class.java, R.layout.media_item_with_plot),
                    mHalResourceTransformFactory.getListTransformForClass(), 12)
            async.imageFetcher = thumbnailImageFetcher
            val filter = MediaQueryFilter()
            filter.setView(MediaQueryFilter.MediaView.FULL)

            // Unlike the other VOD queries, this uses setProfile and a "vod" access term with
            // should logic.
            filter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            filter.setAccessTerm("vod", "should")
            async.setFilter(filter)
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(requireContext()))
        }
    }

    override fun onStop() {
        super.onStop()
        if (this.channelMediaAdapter != null) {
            channelMediaAdapter!!.stopSecTimer()
        }
    }

    /**
     * Also rerun from onActivityResult after a deletion, always as task 3; it does nothing while
     * the fragment is detached.
     */
    private fun loadFavoriteRecordings() {
        // load the favourite recordings, grouped by title
        activity?.let { activity ->
            val recordingsUrl = HttpClientHelper.getMediaQueryUrl(activity)

            // Recordings from epoch 0 to now, favourites only, latest first, grouped by title so
            // BucketListTransform can build buckets.
            val filter = MediaQueryFilter()
                    .addTerm(IntervalTerm.of(0, DateTime().millis))
                    .setView(MediaQueryFilter.MediaView.FULL)
                    .addProfile(MediaProfileTerm.RECORDING)
                    .addTerm(RecordSubscriptionTerm.FAVORITE)
                    .addTerm(OrderTerm.LATEST)
                    .addTerm(GroupingTerm.TITLE)

            val async = RRAsyncHALContentTask(
                RecordingsMediaRVAdapter::class.java,
                this,
                MediaLayoutSelector(R.layout.recording_program_item)
                    .addClassView(MediaBucket::class.java, R.layout.recording_bucket_item),
                BucketListTransform(activity),
                3
            )
            async.imageFetcher = recordingImageFetcher
            async.setFilter(filter)
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recordingsUrl)
        }
    }

    /**
     * Called from onCreateView and from onCategoriesUpdated; since the listener is registered in
     * onAttach, it can run before the view exists, when rootView is null and nothing changes.
     */
    private fun setupCategoryFilter() {
        if (!isAdded) {
            return
        }
        try {
            val userCategories = resources.getBoolean(R.bool.uses_channel_category_filters)

            val categoriesContainer = rootView?.findViewById<View>(com.umee.tv.R.id.channel_categories_container)
            if (categoriesContainer != null) {
                // The uses_channel_category_filters flag decides whether the container holds a
                // replaced CategoryFilterFragment or is hidden.
                if (userCategories) {
                    val categoriesFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, 0)
                    try {
                        childFragmentManager.beginTransaction().replace(categoriesContainer.id, categoriesFragment).commitNowAllowingStateLoss()
                    } catch (ise: IllegalStateException) {
                        // the fragment state can no longer be changed; the container is shown anyway
                        ise.message
                    }
                    categoriesContainer.visibility = View.VISIBLE
                } else {
                    categoriesContainer.visibility = View.GONE
                }
            }
        } catch (e: IllegalStateException) {
            // The outer catch covers the resource and view lookups; it only logs and leaves the
            // container as it was.
            Log.w(logTag, "unable to set categories fragment", e)
        }
    }

    /**
     * Starts playback when a detail screen returns with a result, and reloads the favourite
     * recordings when a recording screen reports a change
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 3 comes from the movie and program detail screens; any extras they return
        // are copied to the player intent.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            val requestIntent = Intent(activity, VideoActivity::class.java)
            if (data != null) {
                requestIntent.putExtras(data)
            }
            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(requestIntent)
        } else if (requestCode == RECORDING_DETAIL_REQUEST_ID
            && resultCode == DataAccessActivity.RESULT_DELETED
        ) {
            loadFavoriteRecordings()
        }
    }

    override fun onCreate(savedInstanceStae: Bundle?) {
        super.onCreate(savedInstanceStae)

        // All sizes are in pixels, and the fetchers are built here so they exist before
        // onCreateView and before any query result that uses them.
        channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)

        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        thumbnailHeight = resources.getDimensionPixelSize(R.dimen.image_thumbnail_height)

        recordingThumbnailSrcHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        recordingThumbnailSrcWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), channelImageWidth, channelImageHeight
        )
        // Only the channel fetcher is set uniform.
        channelImageFetcher?.setUniform(true)

        thumbnailImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), thumbnailWidth, thumbnailHeight
        )
        recordingImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), recordingThumbnailSrcWidth, recordingThumbnailSrcHeight
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The local rootView is stored in the field later, before setupCategoryFilter, which reads
        // the field.
        val rootView = inflater.inflate(R.layout.fragment_hlistmenu, container, false)

        (listOf(R.id.llMovies, R.id.llArchive, R.id.llRecordings,
                R.id.llPopularToday, R.id.llPopularThisWeek,
                R.id.moreMovies, R.id.moreArchive,
                R.id.llLiveTV, R.id.llRadio,
                R.id.llPopularAllTime)).forEach { resourceID ->
            rootView.findViewById<View>(resourceID)?.setOnClickListener(this)
        }

        liveTvList = rootView.findViewById(R.id.hlist_live_tv)
        moviesList = rootView.findViewById(R.id.hlist_movies)
        archiveList = rootView.findViewById(R.id.hlist_archive)
        radioList = rootView.findViewById(R.id.hlist_radio)
        popularTodayList = rootView.findViewById(R.id.hlist_archive_popular_today)
        popularThisWeekList = rootView.findViewById(R.id.hlist_archive_popular_this_week)
        popularAllTimeList = rootView.findViewById(R.id.hlist_archive_popular_all_time)
        purchasedMoviesList = rootView.findViewById(R.id.hlist_movies_purchased)
        seriesList = rootView.findViewById(R.id.hlist_series)
        mostRecordedList = rootView.findViewById(R.id.hlist_popular_most_recorded)

        // Each row that is present gets a horizontal LinearLayoutManager and a left-padding
        // spacer; missing rows are skipped.
        val list = arrayOf(
                liveTvList, moviesList, radioList, archiveList, popularTodayList,
                popularThisWeekList, popularAllTimeList, purchasedMoviesList, seriesList, mostRecordedList
        )
        for (l in list) {
            if (l != null) {
                val context: Context? = activity
                val layoutManager = LinearLayoutManager(context)
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)

                val horizontalSpacer = resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)
                l.addItemDecoration(HorizontalSpacer(horizontalSpacer))
                l.layoutManager = layoutManager
            }
        }

        // A new live TV adapter is created on each view creation and replaces the one whose timer
        // onStart and onStop control.
        channelMediaAdapter = ChannelMediaRVAdapter(requireActivity(), R.layout.channel_item_top_poster, channelImageFetcher)
        channelMediaAdapter?.setOnClickListener(this)

        liveTvList?.adapter = channelMediaAdapter
        liveTvList?.visibility = View.VISIBLE

        if (radioList != null) {
            // Radio taps are handled by a touch listener on the row, not by adapter click
            // callbacks.
            radioList!!.addOnItemTouchListener(RecyclerItemClickListener(activity, object : RecyclerItemClickListener.OnItemClickListener {

                override fun onItemClick(view: View, position: Int) {
                    // A tap before task 6 has set the adapter, or on a position with no item, is
                    // ignored.
                    val rcm: ChannelMedia? = if (radioChannelAdapter != null) radioChannelAdapter!!.getItem(position) else null
                    if (rcm == null) {
                        return
                    }
                    // Only channels with a playback URI are played, and the player is created once
                    // and reused.
                    if (rcm.hasPlaybackUri()) {
                        if (radioPlayer == null) {
                            radioPlayer = PlayerHelper.createRadioPlayer(activity)
                        }
                        with(this@HListMenuFragment.radioPlayer) {
                            val videoUri = rcm.playbackUrl
                            videoUri?.let {
                                // If the player is still null, nothing plays.
                                this?.setVideoURI(Uri.parse(videoUri.href))
                            }
                        }
                    }
                }
            }))
        }

        // Must be set before setupCategoryFilter and the promo lookup, both of which read this
        // field.
        this.rootView = rootView

        setupCategoryFilter()

        val promoContainer = this.rootView?.findViewById<View>(R.id.promo_container)
        promoContainer?.let {
            // Only when enable_recommended_section is set is promoView assigned, which enables the
            // task 7 branch.
            if (resources.getBoolean(R.bool.enable_recommended_section)) {
                it.visibility = View.VISIBLE
                this.promoView = it
            } else {
                it.visibility = View.GONE
            }
        }

        if (rootView.findViewById<View>(R.id.observableScrollView) != null) {
            // The cast assumes the host is a DataAccessActivity whenever the layout has
            // observableScrollView.
            val activity = activity as DataAccessActivity
            val actionbar: CustomActionBarBase?
            actionbar = activity.customActionBar
            actionbar?.setUpScrollFade(rootView, R.id.observableScrollView)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // Registration here is paired with unregistration in onDetach, so category callbacks
        // arrive only while the fragment is attached.
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        channelMediaHolder.unregisterCategorySetChangedListener(this)
    }

    /**
     * The first top hit decides the target: anything other than a recording or program opens
     * SeriesActivity with the bucket's optional season link, and the rest open the recordings list
     * with the bucket's link and name.
     */
    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        if (mediaBucket.topHitList[0] !is RecordingProgramMedia &&
            mediaBucket.topHitList[0] !is ProgramMedia) {
            val i = Intent(activity, SeriesActivity::class.java)
            i.action = Intent.ACTION_OPEN_DOCUMENT

            val href = mediaBucket.optionalSeasonMediaLink?.href

            i.putExtra("activity_base_url", href)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            // The activity is started even when href is null; the warning is only logged
            // afterward.
            if (href == null) {
                Log.w(logTag, "\$(mediaBucket) has no link to open")
            }
        } else {
            createRecordingsIntentWithContentDataLink(mediaBucket.mediaLink, mediaBucket.name)
        }
    }

    override fun onCategoriesUpdated() {
        setupCategoryFilter()
    }

    companion object {
        private val logTag = HListMenuFragment::class.java.simpleName

        /**
         * Shared by the recording detail screen and the recordings list; onActivityResult reloads
         * favourites when either returns RESULT_DELETED under this code.
         */
        const val RECORDING_DETAIL_REQUEST_ID = 4

        fun newInstance(): DataAccessFragment {
            return HListMenuFragment()
        }
    }
}

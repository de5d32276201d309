/*
 * Shows catch-up TV content as pages in a ViewPager and routes clicks on its items to detail
 * screens or playback. onCreate must run first: it assigns the pager and the two image fetchers
 * that every later adapter build needs. onPostCreate then loads data if the user is logged in and
 * sets up the optional category filter. initData starts an async HAL media fetch and a channel
 * fetch, then makes sure an adapter exists. The channel listener is active only between onResume
 * and onPause; while it is, each channel-set change rebuilds the adapter, and onResume reloads
 * when the calendar day has changed since the last load.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.CatchupPagerAdapter
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import org.joda.time.DateTime

/**
 * Passes itself to CatchupPagerAdapter both as the context and as the click listener, so the
 * pager's items call back into onProgramClick, onItemPlay and onItemDetailsSelected.
 */
class CatchupActivity : DataAccessActivity(), ProgramArrayAdapter.ProgramClickListener, ChannelMediaHolder.ChannelSetChangedListener, ProgramCallbacksHandler.ProgramCallbacks {

    /**
     * Stays null until the first adapter build; once it is non-null, onSetupEpgContentDone keeps
     * it and only restores the page.
     */
    private var pagerAdapter: CatchupPagerAdapter? = null
    private lateinit var mViewPager: ViewPager
    private lateinit var mChannelImageFetcher: ImageFetcher
    private lateinit var mRecordingsImageFetcher: ImageFetcher
    /**
     * Compared only by start of day in onResume, and passed to each new adapter.
     */
    private var lastLoadDate: DateTime = DateTime()
    private var contentTask: AsyncHALContentTask? = null
    var mMode = 0

    /**
     * Called from onPostCreate, after a successful login result, and from onResume when the day
     * has changed.
     */
    override fun initData() {
        // Channels cached from an earlier load make the wait spinner unnecessary.
        if (!channelMediaHolder.channelMediaList.isEmpty())
            showWaitSpinner = false
        // Task id 0 is the taskID that onAsyncHALContentTaskDone later receives; each call
        // replaces the earlier task reference.
        contentTask = AsyncHALContentTask(this@CatchupActivity as Context, 0)
        contentTask?.execute(HttpClientHelper.getServiceUrl(this@CatchupActivity), getString(R.string.hal_media))
        EPGService.runFetchChannelData(this)
        // Runs straight after the fetches start, without waiting for them, so the pager has an
        // adapter at once; channel updates arrive later through onChannelsUpdated.
        onSetupEpgContentDone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request LOGIN_REQUEST_ID returns from a flow whose successful result requires reloading all data.
        if (requestCode == LOGIN_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK)
                initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                // An OK result from the detail screen is expected to carry an intent.
                data!!
                // With a program_index, the stream_id channel's program is looked up by start time
                // and played; without one, the channel itself is passed to playback.
                if (data.hasExtra("program_index")) {
                    try {
                        val streamId = data.getStringExtra("stream_id")
                        val programId = DateTime(data.getStringExtra("program_index"))
                        val channel = channelMediaHolder.getChannelById(streamId)
                        // Any missing channel or program ends, through the catch below, in a
                        // warning log and no playback.
                        channel!!
                        val program = channel.getProgram(programId)
                        playbackStarter.createPlaybackIntent(program!!, R.id.async_task_create_playback_session)
                        program.name
                    } catch (ex: NullPointerException) {
                        Log.w(TAG, "Unable to find program")
                    }
                } else {
                    var streamId = data.getStringExtra("stream_id")
                    val channel = channelMediaHolder.getChannelById(streamId)
                    channel?.let {
                        playbackStarter.createPlaybackIntent(it)
                    }
                }
            }
        }
    }

    /**
     * Returning false and finishing the activity ends the screen when a checked task returns an
     * empty body.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?,
                                           response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        // Tasks listed in SKIP_NULL_CHECK_TASKS may legitimately return no body.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID)) {
            if (response.body === null) {
                Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show()
                finish()
                return false
            }
        }
        return true
    }

    override fun onChannelsUpdated() {
        // Builds a fresh adapter with the current lastLoadDate, and does not restore the current
        // page the way onSetupEpgContentDone does.
        pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, mRecordingsImageFetcher, mChannelImageFetcher, lastLoadDate, mMode, this)
        mViewPager.adapter = pagerAdapter
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps any existing adapter and reapplies the current page.
        onSetupEpgContentDone()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with the spinner on; initData turns it off when channels are already cached.
        showWaitSpinner = true
        channelMediaHolder.isChannelListLoaded
        setContentView(R.layout.activity_catchup)
        // These lateinit fields must be set here, before onPostCreate or any adapter build reads
        // them.
        mViewPager = findViewById(com.umee.tv.R.id.pager)

        val channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        val recordingsImageWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)
        val recordingsImageHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)

        mChannelImageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight).apply {
            // Uniform sizing applies only to channel images, not to recording thumbnails.
            setUniform(true)
        }
        mRecordingsImageFetcher = ImageFetcherHelper.getImageFetcher(this, recordingsImageWidth, recordingsImageHeight)
        mMode = 1
    }

    /**
     * Recordings open RecordingDetailActivity with their URI and title; every other item must be a
     * ProgramMedia and opens ProgramDetailActivity with its channel, start time in millis and
     * resource href.
     */
    override fun onItemDetailsSelected(v: View, mediaItem: Media) {
        var intent: Intent
        var key: String
        var value: String?
        if (mediaItem is RecordingProgramMedia) {
            intent = Intent(this, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            key = "content_title"
            value = mediaItem.title;
        } else {
            intent = Intent(this, ProgramDetailActivity::class.java)
            var media = mediaItem as ProgramMedia
            intent.putExtra("stream_id", media.channelId)
            intent.putExtra("program_index", media.mStartTime!!.millis)
            key = "media_resource"
            value = mediaItem.resourceHref
        }
        intent.putExtra(key, value)
        // The result comes back to onActivityResult under PROGRAM_DETAIL_REQUEST_ID.
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID)
    }

    /**
     * Both recordings and programs go to the same playback task id; any other media type is
     * ignored.
     */
    override fun onItemPlay(mediaItem: Media) {
        if (mediaItem is RecordingProgramMedia) {
            playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
        } else if (mediaItem is ProgramMedia) {
            playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
        } else {
            val type = mediaItem.typeString
        }
    }

    /**
     * Opening buckets does nothing on this screen.
     */
    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // When the menu is disabled, Home acts as back and reports RESULT_CANCELED to the
                // caller.
                if (!resources.getBoolean(R.bool.enable_menu)) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so channel updates never rebuild the adapter
        // while the screen is paused.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Data loads only for logged-in users; otherwise the login flow calls initData through
        // onActivityResult.
        if (isLoggedIn) {
            initData()
        }
        try {
            // The container is optional in the layout; without it no filter is shown.
            findViewById<View>(com.umee.tv.R.id.channel_categories_container)?.let {
                if (resources.getBoolean(R.bool.uses_channel_category_filters)) {
                    it.visibility = View.VISIBLE
                    // Mode 1: the categories that hold catch-up channels.
                    supportFragmentManager.beginTransaction().replace(it.id, CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, mMode)).commit()
                } else {
                    it.visibility = View.GONE
                }
            }
        } catch (err: IllegalStateException) {
            Log.w(TAG, "unable to set categories fragment", err)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onProgramClick(v: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(applicationContext, ProgramDetailActivity::class.java).apply {
            putExtra("program_index", program.mStartTime!!.millis)
            putExtra("stream_id", channelId)
        }
        // The detail screen scales up from the bounds of the clicked view.
        val options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.width, v.height)
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID, options.toBundle())
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Catchup")
        channelMediaHolder.registerChannelSetChangedListener(this)
        // For example, data loaded at 23:50 and resumed at 00:10 gives different day starts, so
        // the programme data is reloaded.
        if (!lastLoadDate.withTimeAtStartOfDay()
                .isEqual(DateTime().withTimeAtStartOfDay()) && isLoggedIn) {
            // reload the data. This is needed when screen went to lock or paused and epg has
            // a date changed while the app was on pause
            initData()
            // Set after initData, and initData keeps the adapter that already exists, so the new
            // date reaches an adapter only when onChannelsUpdated rebuilds it.
            lastLoadDate = DateTime()
        }
    }

    fun onSetupEpgContentDone() {
        /**
         * Make sure that adapter is set. Activity might
         * have changed orientation.
         */
        var pagerPosition = -1
        if (pagerAdapter != null) {
            pagerPosition = mViewPager.currentItem
        } else {
            pagerAdapter = CatchupPagerAdapter(supportFragmentManager,
                    this, mRecordingsImageFetcher,
                    mChannelImageFetcher, lastLoadDate, mMode, this)
            mViewPager.adapter = pagerAdapter
        }
        if (pagerPosition != -1) { // and restore paging position
            // Passing false jumps straight to the page without a scroll animation.
            mViewPager.setCurrentItem(pagerPosition, false)
        }
    }

    companion object {
        /**
         * Matched in onActivityResult for results from both detail screens.
         */
        const val PROGRAM_DETAIL_REQUEST_ID = 1
        private val TAG: String = CatchupActivity::class.java.simpleName
    }
}

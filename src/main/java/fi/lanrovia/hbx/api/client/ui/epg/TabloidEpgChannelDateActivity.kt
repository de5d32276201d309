/*
 * Shows a channel-by-date programme guide in a ViewPager and opens detail screens or starts
 * playback from what the user picks. onCreate must run first, because it binds the pager, sets
 * epgDate and creates the two image fetchers that initData and onSetupEpgContentDone pass to
 * CatchupPagerAdapter. initData starts a HAL media fetch and a channel fetch, then builds the
 * adapter straight away without waiting for either. Channel-set updates rebuild the adapter, but
 * only between onResume and onPause, which register and unregister the listener. Picks are sent to
 * detail activities for a result, and onActivityResult turns an OK result into a playback request.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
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
 * Acts as the program click listener for the pager content, as a channel-set listener on
 * channelMediaHolder and as the program callbacks handler.
 */
class TabloidEpgChannelDateActivity : DataAccessActivity(), ProgramArrayAdapter.ProgramClickListener,
        ChannelMediaHolder.ChannelSetChangedListener, ProgramCallbacksHandler.ProgramCallbacks {

    /**
     * Passed to each new CatchupPagerAdapter and to the category filter fragment; the shown code
     * only ever sets it to 0.
     */
    private var startPage = 0
    private lateinit var pager: ViewPager
    /**
     * Stays null until the first adapter is built; onSetupEpgContentDone uses this to choose
     * between building an adapter and restoring the current page.
     */
    private var pagerAdapter: CatchupPagerAdapter? = null

    private lateinit var channelImageFetcher: ImageFetcher
    private lateinit var recordingsImageFetcher: ImageFetcher

    /**
     * Set to the current time in onCreate; onResume compares only its calendar day with today's.
     */
    private lateinit var epgDate: DateTime
    var contentTask: AsyncHALContentTask? = null

    /**
     * The spinner stays off when channels are already cached. Task id 0 asks the service root for
     * the hal_media resource, and its result comes back through onAsyncHALContentTaskDone.
     */
    override fun initData() {
        if (!channelMediaHolder.channelMediaList.isEmpty()) {
            showWaitSpinner = false
        }
        contentTask = AsyncHALContentTask(this as Context, 0)
        contentTask!!.execute(HttpClientHelper.getServiceUrl(this),
                getString(R.string.hal_media))
        EPGService.runFetchChannelData(this)
        onSetupEpgContentDone()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code LOGIN_REQUEST_ID is a separate flow from program details; on success the channel and
        // EPG data are loaded again.
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("program_index")) {
                    try {
                        // The program is found by channel id plus start time; if getProgram
                        // returns null, program!! throws and the catch below logs a warning
                        // instead.
                        val channelId = data.getStringExtra("stream_id")
                        val startTime = DateTime(data.getStringExtra("program_index"))
                        val channelMedia = channelMediaHolder.getChannelById(channelId)
                        if (channelMedia != null) {
                            val program = channelMedia.getProgram(startTime)
                            playbackStarter.createPlaybackIntent(program!!, R.id.async_task_create_playback_session)
                            program.name
                        }
                    } catch (err: NullPointerException) {
                        Log.w(logTag, "Unable to find program")
                    }
                } else {
                    // Without a program_index extra the channel itself is played; a null intent
                    // gives a null stream id here.
                    val streamId = data?.getStringExtra("stream_id")
                    val channelMedia = channelMediaHolder.getChannelById(streamId)
                    if (channelMedia != null) {
                        playbackStarter.createPlaybackIntent(channelMedia)
                    }
                }
            }
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?,
                                           response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        // A missing body closes the activity with a toast unless the task id is in the skip set;
        // false reports the failure to the caller.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && response.body == null) {
            Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show()
            finish()
            return false
        }
        return true
    }

    override fun onChannelsUpdated() {
        // Replacing the adapter returns the pager to startPage, because no current item is
        // restored here, unlike in onSetupEpgContentDone.
        pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher,
                channelImageFetcher, epgDate, startPage, this)
        pager.adapter = pagerAdapter
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The adapter is kept across a configuration change, so only the current page is
        // reapplied.
        onSetupEpgContentDone()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showWaitSpinner = true

        channelMediaHolder.isChannelListLoaded

        setContentView(R.layout.activity_tabloid_channel_date)

        // Set up the ViewPager.
        this.pager = findViewById<View>(com.umee.tv.R.id.pager) as ViewPager

        // The sizes are in pixels; the channel fetcher is sized for channel images and the
        // recordings fetcher for recording thumbnails.
        val cell_width = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val cell_height = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        val recording_cell_height = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        val recording_cell_width = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        this.epgDate = DateTime()
        this.channelImageFetcher = ImageFetcherHelper.getImageFetcher(
                this, cell_width, cell_height)
        // Only channel images are set to uniform; recording thumbnails keep the fetcher's default.
        this.channelImageFetcher.setUniform(true)

        this.recordingsImageFetcher = ImageFetcherHelper.getImageFetcher(
                this, recording_cell_width, recording_cell_height)

        startPage = 0
    }

    override fun onItemDetailsSelected(v: View, mediaItem: Media) {
        val intent: Intent
        val title: String?
        val extra: String

        // Recordings open by resource URI with their title; any other item is cast to
        // ProgramMedia, so a Media of another type throws ClassCastException.
        if (mediaItem is RecordingProgramMedia) {
            intent = Intent(this, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            title = mediaItem.title
            extra = "content_title"
        } else {
            intent = Intent(this, ProgramDetailActivity::class.java)
            val pm = mediaItem as ProgramMedia
            intent.putExtra("stream_id", pm.channelId)
            // The start time is sent as epoch milliseconds and travels with the channel id so that
            // onActivityResult can find the program again.
            intent.putExtra("program_index", pm.mStartTime.millis)
            title = mediaItem.resourceHref
            extra = "media_resource"
        }

        // The extra key and its value are whichever pair the branch above chose.
        intent.putExtra(extra, title)
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID)
    }

    override fun onItemPlay(mediaItem: Media) {
        // Only recordings start playback directly; every other media type is ignored.
        if (mediaItem !is RecordingProgramMedia)
            return
        playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
    }

    /**
     * Opening a bucket does nothing on this screen.
     */
    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
    }

    @TargetApi(value = 16)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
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
        // This pairs with the registration in onResume, so adapter rebuilds only happen while the
        // activity is in the foreground.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Data loads only for a logged-in user; otherwise the activity waits, and request LOGIN_REQUEST_ID
        // returning OK calls initData later.
        if (this.isLoggedIn) {
            initData()
        }
        try {
            // Some layouts may lack this container, so null skips the block; a failed fragment
            // commit throws IllegalStateException, which is logged instead.
            var categoryFilters = findViewById<View?>(com.umee.tv.R.id.channel_categories_container)
            if (categoryFilters != null) {
                if (resources.getBoolean(R.bool.uses_channel_category_filters)) {
                    categoryFilters.visibility = View.VISIBLE
                    supportFragmentManager.beginTransaction().replace(categoryFilters.id, CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, startPage)).commit()
                } else {
                    categoryFilters.visibility = View.GONE
                }
            }
        } catch (err: IllegalStateException) {
            Log.w(logTag,
                    "unable to set categories fragment", err)
        }
    }

    @TargetApi(value = 16)
    override fun onProgramClick(v: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(getApplicationContext(), ProgramDetailActivity::class.java)
        intent.putExtra("program_index", program.mStartTime.millis)
        intent.putExtra("stream_id", channelId)
        // The new screen scales up from the clicked view, from its top-left corner at offset 0,0
        // to its full width and height.
        val options = ActivityOptions.makeScaleUpAnimation(
                v, 0, 0, v.width, v.height)
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID, options.toBundle())
    }

    override fun onResume() {
        super.onResume()
        channelMediaHolder.registerChannelSetChangedListener(this)

        // Both sides are cut to the start of the day, so only the day matters: an epgDate of 10:00
        // and a resume at 15:00 on the same day match and trigger a reload. Because onResume
        // follows onPostCreate, a logged-in user's first launch runs initData twice.
        if (epgDate.withTimeAtStartOfDay().isEqual(DateTime().withTimeAtStartOfDay())) {
            if (this.isLoggedIn) {
                initData()
                epgDate = DateTime()
            }
        }
    }

    fun onSetupEpgContentDone() {
        // -1 means there is no page to restore, which is the case when the adapter is built here
        // for the first time.
        var restoreItem: Int = -1

        if (pagerAdapter != null) {
            restoreItem = pager.currentItem
        } else {
            pagerAdapter = CatchupPagerAdapter(supportFragmentManager, this, recordingsImageFetcher,
                    channelImageFetcher, epgDate, startPage, this)
            pager.adapter = pagerAdapter
        }

        if (restoreItem != -1) {
            pager.setCurrentItem(restoreItem, false)
        }
    }

    companion object {

        /**
         * Request code for both detail activities; onActivityResult checks it separately from
         * LOGIN_REQUEST_ID.
         */
        const val PROGRAM_DETAIL_REQUEST_ID = 1
        private val logTag = TabloidEpgChannelDateActivity::class.java.simpleName
    }
}

/*
 * Runs a media search. A query arrives through a search intent or doSearchQuery, and initData
 * fetches the service's media root. When that task finishes, the href of its xrtv_query link and
 * the current query build a SearchPagerAdapter, which is set on the view pager. The activity is
 * passed to the adapter as the callback target. Result items route back to open recording or
 * program details, start playback of recordings, or open a bucket list. onCreate must have run
 * before a media-base result arrives, since only it assigns the pager.
 */
package fi.lanrovia.hbx.api.client.ui.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchPagerAdapter
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class SearchActivity : DataAccessActivity(), MediaSearchQueryHandler, ProgramCallbacksHandler.ProgramCallbacks,
        MediaGridFragment.Callbacks {
    companion object {
        const val PROGRAM_DETAIL_REQUEST_ID = 1
        private val logTag = SearchActivity::class.java.simpleName
    }

    /**
     * Stays empty until a query arrives. Its value at the moment the media-base task finishes is
     * the value handed to the adapter.
     */
    private var searchQuery = ""
    private var pager: ViewPager? = null

    override fun doSearchQuery(query: String) {
        this.searchQuery = query
        this.initData()
    }

    /**
     * The base handling runs first, and only ACTION_SEARCH intents start a new search.
     */
    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            // A search intent without a query extra yields null here, so an empty query is used
            // instead.
            this.searchQuery = intent.getStringExtra(SearchManager.QUERY) ?: ""
            this.initData()
        }
    }

    /**
     * Each call starts a fresh media-root fetch, passing the service URL and the hal_media string
     * as the task's two parameters. An earlier fetch still running is not cancelled, so the
     * adapter is built again by whichever fetch finishes later.
     */
    override fun initData() {
        sendSearchEvent(searchQuery)
        val serviceDataLoaderTask = AsyncHALContentTask(this as Context, R.id.async_task_media_base)
        val executor = AsyncTask.THREAD_POOL_EXECUTOR
        serviceDataLoaderTask.executeOnExecutor(executor,
                HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))
    }

    /**
     * Returns false on every path.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        // With no body for the media-base task, the activity shows a no-network message and
        // closes. Other task IDs with no body fall through; the media-base branch below then does
        // not apply, so nothing further happens.
        if (response.body == null) {
            if (taskID == R.id.async_task_media_base) {
                val errMsg = StringService.getText(this, R.string.error_no_network_connection)
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show()
                finish()
                return false
            }
        }

        if (taskID == R.id.async_task_media_base) {
            val queryRelation = getString(R.string.xrtv_query)
            // If the root has no query link, or the link has no href, the pager is left without an
            // adapter.
            val queryLink = response.body!!.getLinkByRel(queryRelation) ?: return false
            val queryHref = queryLink.href ?: return false
            val adapter = SearchPagerAdapter(supportFragmentManager, this, queryHref,
                    searchQuery, this, this)
            // Setting a new adapter replaces any earlier search results in the pager.
            pager!!.adapter = adapter
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        pager = findViewById<View>(com.umee.tv.R.id.pager) as ViewPager
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        SearchUtil.SetupSearch(this, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A RecordingProgramMedia opens the recording detail screen with its resource URI, plus its
     * title under "content_title". Any other item must be a ProgramMedia, or the cast throws. Such
     * an item opens the program detail screen with its start time in milliseconds as
     * "program_index", its resource href, and its channel id under "stream_id".
     */
    override fun onItemDetailsSelected(v: View,
                                       mediaItem: Media) {
        val detailIntent: Intent
        val intentExtraKey: String
        val intentExtraValue: String?

        if (mediaItem is RecordingProgramMedia) {
            detailIntent = Intent(this, RecordingDetailActivity::class.java)
            detailIntent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            intentExtraKey = "content_title"
            intentExtraValue = mediaItem.title
        } else {
            detailIntent = Intent(this, ProgramDetailActivity::class.java)
            val programMedia = mediaItem as ProgramMedia
            detailIntent.putExtra("program_index", programMedia.mStartTime.millis)
            detailIntent.putExtra("media_resource", mediaItem.resourceHref)
            intentExtraKey = "stream_id"
            intentExtraValue = programMedia.channelId
        }

        // The extra chosen in the branch above is added here, even when its value is null.
        detailIntent.putExtra(intentExtraKey, intentExtraValue)
        startActivityForResult(detailIntent, PROGRAM_DETAIL_REQUEST_ID)
    }

    override fun onItemDetailsSelected(mediaItem: Media) {
        val mediaItemTitle = mediaItem.name
    }

    /**
     * Only recordings start a playback session; other media types are ignored.
     */
    override fun onItemPlay(mediaItem: Media) {
        if (mediaItem is RecordingProgramMedia) {
            this.playbackStarter.createPlaybackIntent(mediaItem,
                    R.id.async_task_create_playback_session)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
    }

    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
        val bucketName = mediaBucket.name

        val bucketIntent = Intent(this, RecordingsListActivity::class.java)
        // The bucket must have a media link, or the non-null assertion throws before the list
        // activity starts.
        bucketIntent.putExtra(RecordingsListActivity.ARG_CONTENT_DATA_URI, mediaBucket.mediaLink!!.href)
        startActivity(bucketIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button closes the search instead of navigating up.
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Search")
    }
}

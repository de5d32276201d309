/*
 * Sets up a RecordingsListFragment, either for a given resource or for a query built here, and
 * then serves as its callbacks. Details open a detail screen for a result, play goes to the
 * playback starter, and buckets open another instance of this activity. Results from those screens
 * come back to onActivityResult under one request code, which either reloads after a deletion or
 * starts playback of a programme picked on a detail screen. recordingsFragment links onCreate to
 * initData, which reloads through it.
 */
package fi.lanrovia.hbx.api.client.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.details.MediaDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem

import org.joda.time.DateTime

/**
 * List of recordings in a RecordingsListFragment. With ARG_CONTENT_DATA_URI the list is loaded
 * from that resource (a query result or a bucket's media link); without it (menu type
 * "recordings") it shows the user's favourite recordings, newest first and grouped by title.
 * A recording removed from a screen opened here gives this list's caller the result
 * DataAccessActivity.RESULT_DELETED as well.
 */
class RecordingsListActivity : DataAccessActivity(), ProgramCallbacksHandler.ProgramCallbacks {
    private var recordingsFragment: RecordingsListFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv_list)

        val contentDataUri = intent.getStringExtra(ARG_CONTENT_DATA_URI)
        // Both branches pass grouped as true, so a given resource also gets the bucket layout and
        // the bucket transform.
        val fragment = if (contentDataUri != null) {
            // The given resource is fetched as it is; it may hold buckets or items.
            RecordingsListFragment.newInstance(contentDataUri, null, false, R.layout.recordings_fragment_list, true, false)
        } else {
            // The interval runs from time 0 to the current millis, taken once when the screen is
            // created.
            val filter = MediaQueryFilter()
                    .addTerm(IntervalTerm.of(0, DateTime().millis))
                    .setView(MediaQueryFilter.MediaView.FULL)
                    .addProfile(MediaProfileTerm.RECORDING)
                    .addTerm(OrderTerm.LATEST)
                    .addTerm(GroupingTerm.TITLE)
            // The last two arguments are grouped true, to match the grouping by title, and
            // favoritesOnly true, which adds the favourite term to this filter.
            RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(this), filter, false, R.layout.recordings_fragment_list, true, true)
        }
        recordingsFragment = fragment
        // commitAllowingStateLoss lets the replace go through even after the state was saved.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss()
        // Runs the commit now, so the fragment is attached before initData can reach it.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Reloads the list; the fragment loads it by itself when first started.
     */
    override fun initData() {
        recordingsFragment?.init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from screens started here under DETAIL_REQUEST_ID are handled; both detail
        // screens and bucket lists use that code.
        if (requestCode != DETAIL_REQUEST_ID) {
            return
        }
        if (resultCode == DataAccessActivity.RESULT_DELETED) {
            // Passed on so the caller reloads its recordings too.
            setResult(DataAccessActivity.RESULT_DELETED)
            // Reloads from the first page so the removed recording leaves the list.
            initData()
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(MediaDetailActivity.ARG_ITEM_PROGRAM_START_TIME)) {
            // "Watch recording" on a programme's detail screen returns its channel and start time.
            val channel = channelMediaHolder.getChannelById(data.getStringExtra(MediaDetailActivity.ARG_ITEM_CHANNEL_ID))
            val program = channel?.getProgram(DateTime(data.getStringExtra(MediaDetailActivity.ARG_ITEM_PROGRAM_START_TIME)))
            if (program != null) {
                // Uses the same task id as onItemPlay.
                playbackStarter.createPlaybackIntent(program, R.id.async_task_create_playback_session)
            }
        }
    }

    override fun onItemDetailsSelected(v: View, mediaItem: Media) {
        val intent: Intent
        // Recordings open the recording screen by resource uri and title; every other item must be
        // a ProgramMedia, since the cast below throws for anything else.
        if (mediaItem is RecordingProgramMedia) {
            intent = Intent(this, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, mediaItem.resourceHref)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_TITLE, mediaItem.title)
        } else {
            val program = mediaItem as ProgramMedia
            intent = Intent(this, ProgramDetailActivity::class.java)
            intent.putExtra(MediaDetailActivity.ARG_ITEM_MEDIA_RESOURCE, program.resourceHref)
            intent.putExtra(MediaDetailActivity.ARG_ITEM_CHANNEL_ID, program.channelId)
            // The start time is stored as epoch millis.
            intent.putExtra(MediaDetailActivity.ARG_ITEM_PROGRAM_START_TIME, program.mStartTime.millis)
        }
        // Started for a result so that deletions and watch requests come back to onActivityResult.
        startActivityForResult(intent, DETAIL_REQUEST_ID)
    }

    override fun onItemPlay(mediaItem: Media) {
        playbackStarter.createPlaybackIntent(mediaItem, R.id.async_task_create_playback_session)
    }

    /**
     * A bucket opens its own list, titled with the bucket's name.
     */
    override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
        // A bucket without a media link is ignored.
        val link = mediaBucket.mediaLink ?: return
        val intent = Intent(this, RecordingsListActivity::class.java)
        intent.putExtra(ARG_CONTENT_DATA_URI, link.href)
        val settings = Bundle()
        settings.putString(HbxMenuItem.ARG_ACTIVITY_NAME, mediaBucket.name)
        // The bucket name goes in a settings bundle under HbxMenuItem's keys.
        intent.putExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY, settings)
        // Started for a result too, so a deletion in a nested bucket list passes RESULT_DELETED
        // back up through every level.
        startActivityForResult(intent, DETAIL_REQUEST_ID)
    }

    companion object {
        const val ARG_CONTENT_DATA_URI = "content_data_uri"

        /**
         * Shared by detail screens and bucket lists; onActivityResult does not tell them apart.
         */
        private const val DETAIL_REQUEST_ID = 1
    }
}

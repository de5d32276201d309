/*
 * Abstract base activity for media detail screens. It reacts to the control buttons of the detail
 * fragment: watching live starts playback on a matching channel, and the add-channel button opens
 * a web page. Watching a recording hands its channel id and start time back as the activity
 * result, and those three buttons then close the screen. Scheduling or removing a recording opens
 * an options dialog and keeps the screen open. The home button cancels, and the program-set
 * callbacks from ChannelMediaHolder are ignored.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import org.joda.time.DateTime

abstract class MediaDetailActivity : DataAccessActivity(),
        MediaDetailFragment.MediaDetailControlsCallbacks,
        ChannelMediaHolder.ProgramSetChangedListener {

    /**
     * Set on every control click from the clicked media's resource href.
     */
    lateinit var mediaResource: String
    /**
     * Assigned only when the clicked media is a RecordingProgramMedia; being lateinit, reading it
     * before such a click throws.
     */
    lateinit var mediaChannelId: String
    lateinit var mediaProgramStart: DateTime

    private var scheduleOptionsFragment: RecordingScheduleOptionsFragment? = null
    private var removeOptionsFragment: RecordingRemoveOptionsFragment? = null

    /**
     * Both ChannelMediaHolder program-set callbacks are deliberately left empty.
     */
    override fun onProgramsDeleted() {
    }

    override fun onProgramsUpdated() {
    }

    /**
     * Lets the superclass handle the result first, then always reports it as handled by returning
     * true.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)

        val halErrorMessage = ""

        if (!Strings.isNullOrEmpty(halErrorMessage)) {
            Toast.makeText(this@MediaDetailActivity, halErrorMessage, Toast.LENGTH_LONG).show()
            return true
        }

        return true
    }

    override fun onMediaControlsClick(v: View, media: Media) {
        mediaResource = media.resourceHref
        val programMedia: ProgramMedia
        // A media that is not a ProgramMedia makes this method throw a ClassCastException with a
        // fixed message instead of continuing.
        try {
            programMedia = media as ProgramMedia
        } catch (e: ClassCastException) {
            throw ClassCastException("aMedia must be a instance of ProgramMedia")
        }

        // Channel and start time are only known for recordings
        if (programMedia is RecordingProgramMedia) {
            mediaChannelId = programMedia.channelId
            mediaProgramStart = programMedia.mStartTime
        }
        val resultIntent = Intent()
        // Channels from the shared holder that match this program's channel; only the watch branch
        // uses them.
        val channels = channelMediaHolder.getChannelsByChannelId(programMedia)

        when (v.id) {
            // Uses the first channel with a playback link or URI and stops looking; if none has
            // one, nothing plays but the activity still finishes.
            com.umee.tv.R.id.button_watch -> for (channelMedia in channels) {
                if (channelMedia.hasPlaybackLink() || channelMedia.hasPlaybackUri()) {
                    playbackStarter.createPlaybackIntent(channelMedia)
                    break
                }
            }
            R.id.button_add_channel -> {
                // The address is the two string resources joined end to end.
                val browserIntent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.channel_no_access_server) + getString(R.string.channel_no_access_url)))
                startActivity(browserIntent)
            }
            com.umee.tv.R.id.button_recording_watch -> {
                // Depends on mediaChannelId having been set above, so this branch expects a
                // recording; the start time travels as the DateTime's string form.
                resultIntent.putExtra(MediaDetailActivity.ARG_ITEM_CHANNEL_ID, mediaChannelId)
                resultIntent.putExtra(MediaDetailActivity.ARG_ITEM_PROGRAM_START_TIME, programMedia.mStartTime.toString())
                setResult(Activity.RESULT_OK, resultIntent)
            }
            com.umee.tv.R.id.button_recording_schedule -> {
                // Returns early so the activity stays open behind the dialog; the remove branch
                // below does the same.
                scheduleOptionsFragment = RecordingScheduleOptionsFragment.newInstance(media)
                if (scheduleOptionsFragment != null)
                    scheduleOptionsFragment!!.show(supportFragmentManager, scheduleOptionsFragment!!.tag)
                return
            }
            com.umee.tv.R.id.button_recording_remove -> {
                removeOptionsFragment = RecordingRemoveOptionsFragment.newInstance(media)
                if (removeOptionsFragment != null)
                    removeOptionsFragment!!.show(supportFragmentManager, removeOptionsFragment!!.tag)
                return
            }

            else -> return
        }
        // Reached only from the watch, add-channel and recording-watch branches, returning
        // whatever result was set above.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The Up/home button cancels with no result data before closing.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        val TAG: String = MediaDetailActivity::class.java.simpleName

        /**
         * Intent extra keys shared with callers that start this activity or read its result.
         */
        const val ARG_ITEM_MEDIA_RESOURCE = "media_resource"
        const val ARG_ITEM_MEDIA_NAME = "media_name"
        const val ARG_ITEM_CHANNEL_ID = "stream_id"
        const val ARG_ITEM_PROGRAM_START_TIME = "program_index"
    }
}

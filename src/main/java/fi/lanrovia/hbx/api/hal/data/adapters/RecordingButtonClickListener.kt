package fi.lanrovia.hbx.api.hal.data.adapters

import android.view.View
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia

/**
 * Callbacks for buttons inside recording and program rows; buttonId tells which button within the
 * row was pressed.
 */
interface RecordingButtonClickListener {
    /**
     * Called when a recording row is clicked. v is the view clicked, buttonId is the specific button
     * that is clicked.
     *
     * @param v
     * @param media
     * @param buttonId
     */
    fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int)
    /**
     * Called when a TV program row is clicked. v is the view clicked, buttonId is the specific button
     * that is clicked.
     *
     * @param v
     * @param media
     * @param buttonId
     */
    fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int)

    /**
     * Called when a bucket of programs has been clicked.
     *
     * @param v
     * @param mediaBucket
     */
    fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<out ProgramMedia>)
}

/*
 * Callback for play-button clicks, with one method per media kind so the receiver gets the clicked
 * view and an already typed media object.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.view.View
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

interface PlayButtonClickListener {
    fun programButtonClicked(v: View, media: ProgramMedia)
    fun recordingButtonClicked(v: View, media: RecordingProgramMedia)
    fun vodButtonClicked(v: View, media: VodMedia)
}

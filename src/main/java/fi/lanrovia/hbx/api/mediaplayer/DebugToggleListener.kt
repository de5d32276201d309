/*
 * On click, toggles the media player's debug state and shows the returned text on the button.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.view.View
import android.widget.Button

class DebugToggleListener(
    private val button: Button,
    private val controller: LanroviaPlaybackController
) : View.OnClickListener {
    override fun onClick(view: View?) {
        button.setText(controller.mMediaPlayer?.toggleDebug())
    }
}

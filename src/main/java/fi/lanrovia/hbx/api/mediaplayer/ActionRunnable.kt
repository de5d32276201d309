package fi.lanrovia.hbx.api.mediaplayer

/**
 * kind selects the action: 0 hides system UI, 1 applies a pending seek, 2 refreshes the display;
 * target must be a LanroviaPlaybackController.
 */
class ActionRunnable(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                if (!(target as LanroviaPlaybackController).mActivity.isFinishing) {
                    // Seek to pending updated position
                    target.seek(target.pendingSeekMs + (target.mMediaPlayer?.currentPosition ?: 0))
                }
                // Clear pending time
                target.pendingSeekMs = 0
                // Delay hiding seekbar
                target.delayedHide(3000)
            }

            0 -> {
                if (!(target as LanroviaPlaybackController).mActivity.isFinishing) {
                    target.mSystemUiHider?.hide()
                }
            }

            // Ordinal 0 refreshes program info; 1 and 2 refresh duration and seek bar; any other
            // mode, or null, does nothing.
            2 -> when (((target as LanroviaPlaybackController).videoMode)?.ordinal) {
                0 -> target.updateProgramInfo()
                1, 2 -> {
                    target.updateDuration()
                    target.updateSeekBar()
                }
            }

            else -> throw NullPointerException()
        }
    }
}

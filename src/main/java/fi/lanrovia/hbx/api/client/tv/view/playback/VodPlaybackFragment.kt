/*
 * Turns remote-control keys during video-on-demand playback into seeks, play/pause and an options
 * overlay. onCreate builds a sparse action adapter with a restart entry and hands slots to
 * subtitle and language delegates. onCreateView then looks up the info bar, seek handler and
 * options child fragments from the inflated layout and registers for seek callbacks. The overlay
 * and info bar share a sticky state: opening options makes both sticky, and dismissPlaybackOptions
 * clears both and drops focus. Successful dialog closes and the restart link all dismiss through
 * that same method.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import android.annotation.TargetApi
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.SeekHandlerFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.VodInfoBarFragment
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController

@TargetApi(21)
class VodPlaybackFragment : AbstractPlaybackFragment(), SeekHandlerFragment.Listener,
        LanroviaPlaybackController.LanguageDialogListener, LanroviaPlaybackController.SubtitleDialogListener {

    /**
     * While the options overlay is visible, arrow keys return false so they are not consumed here.
     * Otherwise up/down use the primary seek step and left/right the secondary one.
     */
    override fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (playbackOptions.isVisible) {
                    return false
                }

                seekHandler.seekForwardPrimary()
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (playbackOptions.isVisible) {
                    return false
                }

                seekHandler.seekBackwardPrimary()
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (playbackOptions.isVisible) {
                    return false
                }

                seekHandler.seekBackwardSecondary()
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (playbackOptions.isVisible) {
                return false
            }

            seekHandler.seekForwardSecondary()
            return true
        }

        // Opens the playback options overlay unless it is already shown
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO -> {
            if (playbackOptions.isSticky) {
                return false
            }

            // Feature layouts are rebuilt and the adapter is set again on every opening, so
            // subtitle and audio entries reflect the current stream.
            subtitleDelegate.initSubtitleFeatureLayout()
            languageDelegate.initAudioAssetFeatureLayout()
            playbackOptions.setAdapter(actionAdapter)
            playbackOptions.sticky(true)
            infoBar.sticky(true)
            // With focus on the overlay and the overlay visible, later arrow keys fall through
            // instead of seeking.
            playbackOptionsView.requestFocus()
            return true
        }

        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            if (!playbackOptions.isVisible) {
                // The result of togglePlay is inverted into the bar's stickiness. When options are
                // visible the bar is left alone, since opening options already made it sticky.
                infoBar.sticky(!togglePlay())
            }
            else {
                togglePlay()
            }
            return true
        }
        KeyEvent.KEYCODE_MEDIA_PLAY -> {
            // If play or pause reports false, the key is returned unhandled and stickiness is
            // unchanged.
            if (play()) {
                if (!playbackOptions.isVisible) {
                    infoBar.sticky(false)
                }
                return true
            }

            return false
        }

            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            if (pause()) {
                if (!playbackOptions.isVisible) {
                    infoBar.sticky(true)
                }
                return true
            }

            return false
        }
        // Transport keys seek even while the overlay is visible, unlike the arrow keys.
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
                seekHandler.seekForwardPrimary()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                seekHandler.seekBackwardPrimary()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekHandler.seekForwardSecondary()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekHandler.seekBackwardSecondary()
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                // Back unwinds one layer per press: first a sticky overlay, then a visible or
                // sticky info bar. Only when neither is up is the key left unhandled.
                if (dismissPlaybackOptions()) {
                    return true
                }
                if (!(infoBar.isVisible || infoBar.isSticky)) {
                    return false
                }

                infoBar.sticky(false)
                return true
            }

            else -> return false
        }
    }

    /**
     * Returns true only when it actually closed a sticky overlay, which lets Back decide whether
     * it consumed the press.
     */
    fun dismissPlaybackOptions(): Boolean {
        if (!playbackOptions.isSticky) {
            return false
        }

        playbackOptions.sticky(false)
        infoBar.sticky(false)
        playbackOptionsView.clearFocus()
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, the first point where both playbackOptions and actionAdapter
        // are assigned.
        playbackOptions.setAdapter(actionAdapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val presenter = LinkPresenter(R.dimen.tv_program_card_width, R.dimen.tv_program_card_height)
        presenter.setLinkClickListener(PlaybackLinkClickListener(this))

        val adapter = SparseArrayObjectAdapter(presenter)
        this.actionAdapter = adapter

        // Slot keys fix the order: 0 restart, 1 subtitles, 2 audio. SparseArrayObjectAdapter
        // orders items by ascending key, so restart shows first.
        adapter.set(0, TVLink.builder()
                .title(StringService.getText(activity, R.string.general_restart))
                .subtitle(StringService.getText(activity, R.string.general_restart_sub))
                .image(R.drawable.tv_catchup).type(TVLink.Type.PLAYBACK_RESTART)
                .build())

        languageDelegate.setActionAdapter(actionAdapter, 2)
        languageDelegate.setOnCloseListener(this)

        subtitleDelegate.setActionAdapter(actionAdapter, 1)
        subtitleDelegate.setOnCloseListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.fragment_playback_vod, container, false)
        infoBar = childFragmentManager.findFragmentById(R.id.vod_info_bar) as VodInfoBarFragment
        seekHandler = childFragmentManager.findFragmentById(R.id.seek_handler) as SeekHandlerFragment
        playbackOptions = childFragmentManager.findFragmentById(R.id.playback_options) as PlaybackOptionsFragment
        // Throws IllegalStateException if the options fragment has no view yet, failing early
        // instead of at the first focus request.
        playbackOptionsView = checkNotNull(playbackOptions.view)
        seekHandler.addListener(this)
        return inflate
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only a successful selection closes the overlay; a cancelled dialog leaves options open for
     * another choice.
     */
    override fun onLanguageDialogClose(success: Boolean) {
        if (success) {
            dismissPlaybackOptions()
        }
    }

    override fun onResume() {
        super.onResume()
        infoBar.tickle()
    }

    override fun onSeek(offset: Int) {
        // The offset is relative to the current position, e.g. progress 600 and offset -30 seeks
        // to 570.
        seek(progress + offset)
    }

    override fun onSubtitleDialogClose(success: Boolean) {
        if (success) {
            dismissPlaybackOptions()
        }
    }

    /**
     * actionAdapter is assigned in onCreate and the others in onCreateView. Reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var actionAdapter: SparseArrayObjectAdapter
    lateinit var playbackOptionsView: View
    lateinit var infoBar: VodInfoBarFragment
    lateinit var playbackOptions: PlaybackOptionsFragment
    lateinit var seekHandler: SeekHandlerFragment

    /**
     * Inner, so it can call the fragment's seek, dismiss and dialog methods. Restart seeks to 0
     * before closing the overlay, and unlisted link types go to the base listener.
     */
    inner class PlaybackLinkClickListener(fragment: Fragment) : LinkClickListener(fragment) {
        override fun onClick(item: TVLink, viewHolder: Presenter.ViewHolder) {
            when (item.getType()) {
                TVLink.Type.PLAYBACK_RESTART -> {
                    seek(0)
                    dismissPlaybackOptions()
                }
                TVLink.Type.SELECT_SUBTITLES -> showSubtitleDialog(R.style.Lanrovia)
                TVLink.Type.SELECT_AUDIO -> showLanguageDialog(R.style.Lanrovia)
                else -> super.onClick(item, viewHolder)
            }
        }
    }

    companion object
}

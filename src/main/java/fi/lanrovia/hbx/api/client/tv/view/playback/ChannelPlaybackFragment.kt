/*
 * Plays live TV channels and routes remote-control keys to four on-screen overlays: the info bar,
 * the channel switcher, the playback options and the numeric channel input. Key presses, switcher
 * picks, number entry and channel-set updates all go through switchChannel. It records the new
 * current channel, updates the info bar and posts a possibly delayed MSG_CHANNEL_SWITCH, and the
 * handler plays that channel only if the fragment is still resumed. shouldOpenChannel, registered
 * as the channel access delegate in onCreate, covers the video with a shutter and a message for
 * channels that cannot be opened. The view and child-fragment fields are set in onCreateView, so
 * onActivityCreated, key handling and switchChannel need it to have run first.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Preconditions
import androidx.fragment.app.Fragment
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.SparseArrayObjectAdapter

import com.google.common.base.Optional

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelInfoBarFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelNumberInputFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelSwitcherFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController

import java.lang.ref.WeakReference

/**
 * Fragment for playing live TV.
 *
 *
 * Handles user input while video is being watched.
 *
 */
@TargetApi(21)
class ChannelPlaybackFragment : AbstractPlaybackFragment(), ChannelMediaHolder.ChannelSetChangedListener, ChannelSelector.Listener,
    ChannelNumberInputFragment.Listener, LanroviaPlaybackController.ChannelAccessDelegate, LanroviaPlaybackController.SubtitleDialogListener, LanroviaPlaybackController.LanguageDialogListener {

    /**
     * Covers the video while shouldOpenChannel refuses a channel; only setShutterVisible changes
     * it.
     */
    private lateinit var shutterView: View
    /**
     * Shows the refusal text from shouldOpenChannel; it is hidden again when the message is null.
     */
    private lateinit var messageView: TextView
    /**
     * These child fragments are looked up in onCreateView, so touching them earlier throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var infoBar: ChannelInfoBarFragment
    private lateinit var channelSwitcher: ChannelSwitcherFragment
    private lateinit var playbackOptions: PlaybackOptionsFragment
    private lateinit var channelNumberInput: ChannelNumberInputFragment

    /** Actions shown in the playbackOptions overlay.  */
    private lateinit var actionAdapter: SparseArrayObjectAdapter
    /**
     * Most of the UI only requires the View object, so make it easier to access it.
     */
    private lateinit var channelSwitcherView: View
    /**
     * Receives focus when the options overlay opens and loses it when the overlay is dismissed.
     */
    private lateinit var playbackOptionsView: View
    /**
     * Taken from channelSwitcher, so selections made in the switcher arrive here through
     * onChannelSelected(ChannelMedia).
     */
    private lateinit var channelSelector: ChannelSelector
    /**
     * Current channel displayed.
     */
    var currentChannel: ChannelMedia? = null
        /**
         * Written only in onCreate and switchChannel; null means no channel was resolved at start
         * or no playable channel remains.
         */
        private set
    /**
     * Carries the delayed MSG_CHANNEL_SWITCH; onPause drops any pending message so nothing starts
     * playing while paused.
     */
    private lateinit var handler: Handler

    /**
     * A pick from the switcher plays at once with no delay, and the switcher is un-stuck so it can
     * hide again.
     */
    override fun onChannelSelected(channel: ChannelMedia) {
        this.switchChannel(channel, 0)
        this.channelSwitcher.sticky(false)
    }

    /**
     * Runs while resumed whenever the channel set changes; if the list is now empty,
     * switchChannel(null, 0) leaves a null current channel unchanged and posts nothing.
     */
    override fun onChannelsUpdated() {
        val playableChannels = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        if (!playableChannels.contains(this.currentChannel)) {
            // The current channel is no longer available, so fall back to the first playable channel
            val channel = if (playableChannels.isEmpty()) null else playableChannels.get(0)
            this.switchChannel(channel, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = activity?.intent?.extras
        // Prefer the channel requested by the launch intent over the first playable channel
        val optional: Optional<ChannelMedia?>
            // Any extras on the launch intent skip the first-channel fallback, so a missing or
            // unknown stream_id leaves currentChannel null; the fallback uses the unfiltered
            // playable list, unlike key navigation.
            optional = if (args != null) {
                Optional.fromNullable(channelMediaHolder.getChannelById(args.getString("stream_id")))
            } else {
                if (!channelMediaHolder.channelMediaListPlayableOnDevice.isEmpty()) {
                    Optional.fromNullable(channelMediaHolder.channelMediaListPlayableOnDevice.first())
                } else {
                    Optional.absent()
                }
            }
        currentChannel = optional.orNull()
        // The handler must exist before any switchChannel call, since switchChannel posts to it.
        handler = WeakFragmentHandler(this)
        setChannelAccessDelegate(this)
    }

    /**
     * Holds the fragment only weakly, so a delayed message still queued does not keep a destroyed
     * fragment in memory.
     */
    class WeakFragmentHandler(fragment: ChannelPlaybackFragment) : Handler() {
        private val fragmentRef: WeakReference<ChannelPlaybackFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val playbackFragment = fragmentRef.get()
            if (playbackFragment != null && msg.what == MSG_CHANNEL_SWITCH) {
                // A message delivered after the fragment left the resumed state is dropped, which
                // backs up the removal done in onPause.
                if (playbackFragment.isResumed) {
                    val currentChannel = playbackFragment.currentChannel
                    if (currentChannel != null) {
                        playbackFragment.playChannel(currentChannel)
                    } else {
                        Log.w(TAG, "No current channel was set")
                    }
                }
            }
        }
    }

    /**
     * Returning true consumes the key; false lets the focused overlay or the activity handle it.
     */
    override fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1 -> {
                // event.number is the digit printed on the key, which the number-input overlay
                // accumulates.
                channelNumberInput.onNumberInput(event.number.toString())
                return true
            }
            // Stepping down only works while both the switcher and the options overlay are hidden;
            // otherwise DPAD_DOWN is left to move focus inside them.
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_UNKNOWN -> {
                if (channelSwitcher.isHidden && playbackOptions.isHidden) {
                    val availableChannels: List<ChannelMedia> = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
                    if (availableChannels.isEmpty()) {
                        switchChannel(null, 0) //call switch channel to show the "no channel available" message
                    } else {
                        var previousChannel: ChannelMedia?
                        val availableChannelsCount = availableChannels.size
                        //check for null the first time
                        if (currentChannel == null || !availableChannels.contains(currentChannel)) {
                            previousChannel = availableChannels.get(0)
                        } else { //safe to compute
                            // Bit of euclidean modulus magic to get a positive index when going backwards
                            val channelIndex = (availableChannels.indexOf(currentChannel) - 1) % availableChannelsCount
                            previousChannel = availableChannels.get(if (channelIndex < 0) channelIndex + availableChannelsCount else channelIndex)
                            //there is only one channel available.
                            if (previousChannel == currentChannel) return true
                        }
                        // The 500 ms delay lets rapid presses pile up: each switchChannel call
                        // removes the pending message, so only the last channel reached is played.
                        switchChannel(previousChannel, INTERVAL_AMBIGUOUS_CHANNEL_SWITCH_MS)
                    }
                    return true
                }
                return false
            }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_SOFT_LEFT -> {
                if (channelSwitcher.isHidden && playbackOptions.isHidden) {
                    val availableChannels: List<ChannelMedia> = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
                    if (availableChannels.isEmpty()) {
                        switchChannel(null, 0) //call switch channel to show the no channel available message
                    } else {
                        var nextChannel: ChannelMedia?
                        val availableChannelsCount = availableChannels.size
                        //check for null the first time
                        if (currentChannel == null || !availableChannels.contains(currentChannel)) {
                            nextChannel = availableChannels.get(0)
                        } else { //safe to compute the next channel index
                            // With 5 channels and the current one at index 4, (4 + 1) % 5 is 0,
                            // wrapping to the first channel.
                            val channelIndex = (availableChannels.indexOf(currentChannel) + 1) % availableChannelsCount
                            nextChannel = availableChannels.get((channelIndex))
                            //there is only one channel. In this case we should not try to play the last channel but ignore quietly and avoid an "Unable to play channel message"
                            if (nextChannel == currentChannel) return true
                        }
                        switchChannel(nextChannel, INTERVAL_AMBIGUOUS_CHANNEL_SWITCH_MS)
                    }

                    return true
                }
                return false
            }
            // When either overlay is showing, this branch has no else, so control falls through to
            // the final return false.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_INFO -> if (channelSwitcher.isHidden && playbackOptions.isHidden) {
                infoBar.toggleSticky()
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Subtitle and audio entries are rebuilt and the adapter is re-attached each time
                // the options overlay opens; a second press while it is open is not consumed.
                if (!playbackOptions.isSticky) {
                    subtitleDelegate.initSubtitleFeatureLayout()
                    languageDelegate.initAudioAssetFeatureLayout()
                    playbackOptions.setAdapter(actionAdapter)
                    playbackOptions.sticky(true)
                    infoBar.sticky(true)
                    playbackOptionsView.requestFocus()
                    return true
                }
                return false
            }
            KeyEvent.KEYCODE_BACK -> {
                // if the user presses back and the playback option are visible we should dismiss them (or the channel switcher)
                // otherwise let the system handle the event
                var handled = false
                // Back closes one layer per press: the switcher first, then the options overlay,
                // then the info bar.
                if (channelSwitcher.isSticky) {
                    channelSwitcher.sticky(false)
                    channelSwitcherView.clearFocus()
                    handled = true
                }
                // Short-circuiting matters here: once the switcher is closed, the options overlay
                // stays open until the next back press.
                handled = handled || dismissPlaybackOptions()
                // With nothing left to close, false lets the activity apply its normal back
                // behaviour.
                if (!handled && (!infoBar.isHidden || infoBar.isSticky)) {
                    infoBar.sticky(false)
                    handled = true
                }
                return handled
            }
        }
        return false
    }

    /**
     * A negative interval fails the precondition with IllegalArgumentException; picking the
     * current channel again posts no message and only tickles the info bar.
     */
    private fun switchChannel(aChannel: ChannelMedia?, intervalMs: Long) {
        Preconditions.checkArgument(intervalMs >= 0)
        if (currentChannel != aChannel) {
            currentChannel = aChannel
            infoBar.setChannel(aChannel)

            // Cancelling the earlier pending switch makes the newest request replace it instead of
            // both playing in turn.
            if (handler.hasMessages(MSG_CHANNEL_SWITCH)) {
                    handler.removeMessages(MSG_CHANNEL_SWITCH)
            }
                handler.sendEmptyMessageDelayed(MSG_CHANNEL_SWITCH, intervalMs)
        }
        infoBar.tickle()
    }


    /**
     * Passing null both hides the view and clears its text.
     */
    private fun showMessage(message: String?) {
        messageView.visibility = if (message != null) View.VISIBLE else View.GONE
        messageView.text = message
    }

    private fun setShutterVisible(visible: Boolean) {
        shutterView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * An inner class, so clicks on the options cards can reach the fragment's overlays and current
     * channel.
     */
    private inner class ChannelLinkClickListener(fragment: Fragment) : LinkClickListener(fragment) {
        override fun onClick(item: TVLink, viewHolder: Presenter.ViewHolder) {
            when(item.type){
                // Both channel link types close the options overlay and open the switcher focused
                // on the current channel, unless the switcher is already stuck open.
                TVLink.Type.CHANNEL_CATEGORIES,
                TVLink.Type.CHANNEL_GRID -> {
                    dismissPlaybackOptions()
                    if (!channelSwitcher.isSticky) {
                        if (!infoBar.isHidden) {
                            infoBar.sticky(false)
                        }
                        currentChannel?.run {
                            channelSwitcher.channelSelector.setFocusedChannel(this)
                        }
                        channelSwitcher.sticky(true)
                        channelSwitcherView.requestFocus()
                    }
                }
                // Opens the EPG in current/next mode with a scene transition; the selected channel
                // id is added only when a current channel exists.
                TVLink.Type.EPG_CURRENT_NEXT -> {
                    with(fragment) {
                        val intent = Intent(activity, EpgActivity::class.java)
                        currentChannel?.run {
                            intent.putExtra("selected_channel", channelId)
                        }
                        val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this@ChannelPlaybackFragment.requireActivity()).toBundle()
                        intent.putExtra("mode", EpgActivity.Mode.CURRENT_NEXT)
                        startActivity(intent, bundle)
                    }
                }
                // The audio and subtitle dialogs report back through onLanguageDialogClose and
                // onSubtitleDialogClose.
                TVLink.Type.SELECT_AUDIO -> {
                    showLanguageDialog(R.style.Lanrovia)
                    return
                }
                TVLink.Type.SELECT_SUBTITLES -> {
                    showSubtitleDialog(R.style.Lanrovia)
                    return
                }
                else -> super.onClick(item, viewHolder)
            }
        }
    }

    /**
     * Returns whether it closed anything, which the back-key handling and the dialog close
     * callbacks depend on.
     */
    private fun dismissPlaybackOptions(): Boolean {
        if (!this.playbackOptions.isSticky) {
            return false
        }

        playbackOptions.sticky(false)
        infoBar.sticky(false)
        playbackOptionsView.clearFocus()
        return true
    }

    /**
     * Fills the options adapter: slot 0 is channels, slot 1 is programs, and the delegates take
     * slot 2 for subtitles and slot 3 for audio.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        channelSelector.addChannelSelectionListener(this)
        currentChannel?.run {
            infoBar.setChannel(this)
        }
        channelNumberInput.addListener(this)

        val presenterSelector = LinkPresenter(R.dimen.tv_program_card_width, R.dimen.tv_program_card_height)
        presenterSelector.setLinkClickListener(ChannelLinkClickListener(this))
        actionAdapter = SparseArrayObjectAdapter(presenterSelector)
        actionAdapter.set(
            0, TVLink.builder()
            .type(if (resources.getBoolean(R.bool.uses_channel_category_filters)) TVLink.Type.CHANNEL_CATEGORIES else TVLink.Type.CHANNEL_GRID)
            .title(StringService.getText(activity, R.string.menu_channels))
            .subtitle(StringService.getText(activity, R.string.menu_sub_channels))
            .image(R.drawable.tv_channels)
            .build()
        )

        actionAdapter.set(
            1, TVLink.builder()
            .type(TVLink.Type.EPG_CURRENT_NEXT)
            .title(StringService.getText(activity, R.string.general_programs))
            .subtitle(StringService.getText(activity, R.string.menu_sub_program))
            .image(R.drawable.tv_epg)
            .build()
        )

        //-- OSD language and subtitles menu
        languageDelegate.setActionAdapter(actionAdapter, 3)
        // Registering this fragment routes dialog results to onLanguageDialogClose and
        // onSubtitleDialogClose below.
        languageDelegate.setOnCloseListener(this)
        subtitleDelegate.setActionAdapter(actionAdapter, 2)
        subtitleDelegate.setOnCloseListener(this)
        playbackOptions.setAdapter(actionAdapter)
    }

    /**
     * Called when channel number is entered.
     */
    override fun onChannelSelected(channelNumber: String?) {
        // Matching is exact string equality on the unfiltered playable list, so "07" does not find
        // a channel numbered "7"; the first match wins and no match does nothing.
        if (channelNumber == null) {
            return
        }
        for (channel in channelMediaHolder.channelMediaListPlayableOnDevice) {
            if (channelNumber == channel.channelNumber) {
                // Delegates to the switcher pick path, which switches immediately and also
                // un-sticks the switcher.
                onChannelSelected(channel)
                break
            }
        }
    }

    /**
     * The child fragments come from the inflated layout, and their views must already exist;
     * checkNotNull throws IllegalStateException otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_playback_channel, container, false)

        //init controls for this fragment
        shutterView = checkNotNull(view.findViewById<View>(R.id.channel_shutter))
        messageView = view.findViewById<View>(R.id.channel_message) as TextView
        infoBar = childFragmentManager.findFragmentById(R.id.channel_info_bar) as ChannelInfoBarFragment
        channelSwitcher = childFragmentManager.findFragmentById(R.id.channel_switcher) as ChannelSwitcherFragment
        playbackOptions = childFragmentManager.findFragmentById(R.id.playback_options) as PlaybackOptionsFragment
        channelNumberInput = childFragmentManager.findFragmentById(R.id.channel_number_input) as ChannelNumberInputFragment
        channelSwitcherView = checkNotNull(channelSwitcher.view)
        playbackOptionsView = checkNotNull(playbackOptions.view)
        channelSelector = channelSwitcher.channelSelector
        return view
    }

    /**
     * Removes the listeners added in onActivityCreated, so a recreated view does not register them
     * twice.
     */
    override fun onDestroyView() {
        channelSelector.removeChannelSelectionListener(this)
        channelNumberInput.removeListener(this)
        super.onDestroyView()
    }

    /**
     * Only a successful dialog close dismisses the options overlay; a cancelled one leaves it
     * open.
     */
    override fun onLanguageDialogClose(success: Boolean) {
        if (success) {
            dismissPlaybackOptions()
        }
    }

    /**
     * Pending switches are cancelled and channel-set updates stop until onResume registers the
     * listener again.
     */
    override fun onPause() {
        synchronized(handler) {
            handler.removeMessages(MSG_CHANNEL_SWITCH)
            channelMediaHolder.unregisterChannelSetChangedListener(this)
            super.onPause()
        }
    }

    /**
     * Tickling the info bar on return brings it back into view for the current channel.
     */
    override fun onResume() {
        super.onResume()
        infoBar.tickle()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    /**
     * Same rule as the language dialog: the overlay closes only after a successful subtitle
     * choice.
     */
    override fun onSubtitleDialogClose(success: Boolean) {
        if (success) {
            dismissPlaybackOptions()
        }
    }

    /**
     * NOT_PURCHASED and NOT_PLAYABLE_ON_DEVICE refuse the channel behind the shutter with their
     * own message; every other status removes the shutter and message and allows playback.
     */
    override fun shouldOpenChannel(channel: ChannelMedia): Boolean {
        when (channel.playbackAccessStatus) {
            ChannelMedia.PlaybackAccessStatus.NOT_PURCHASED -> {
                setShutterVisible(true)
                showMessage(StringService.getText(activity, R.string.error_channel_not_purchased))
                return false
            }
            ChannelMedia.PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE -> {
                setShutterVisible(true)
                showMessage(StringService.getText(activity, R.string.error_channel_not_playable_on_device))
                return false
            }
            else -> {
                setShutterVisible(false)
                showMessage(null)
            }
        }
        return true
    }


    companion object {
        private val TAG: String = ChannelPlaybackFragment::class.java.simpleName
        /**
         * The same what-code is used to post, check, remove and recognise the delayed channel
         * switch.
         */
        private const val MSG_CHANNEL_SWITCH = 1

        /**
         * Delay before playing a channel reached by stepping up or down.
         */
        private const val INTERVAL_AMBIGUOUS_CHANNEL_SWITCH_MS: Long = 500
    }
}

/*
 * Drives live channel playback with remote key events against the test server's channels. Each
 * test opens a channel tile from the home through watch, then presses keys on the playback
 * activity. It lets the app's clock pass with later, because channel steps and number entry switch
 * only after a delay. Results are read from the channel playback fragment's current channel, the
 * player's video URI and the server's request log. There, each switch that is really played shows
 * as a POST of a channel session.
 */
package fi.lanrovia.hbx.tv

import android.view.KeyEvent
import androidx.leanback.widget.ListRow
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelPlaybackFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelCategorySelectorFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A live channel on TV with the remote's keys. */
class TvLivePlaybackTest : TvPlaybackBase() {
    /**
     * Set by watch; every test must call watch before using fragment or options.
     */
    private lateinit var play: PlaybackActivity
    /**
     * Looked up again on each read, so it follows whichever playback fragment the activity holds
     * at that moment.
     */
    private val fragment get() = playback<ChannelPlaybackFragment>(play)
    private val options get() = fragment.childFragmentManager.findFragmentById(R.id.playback_options) as PlaybackOptionsFragment

    /**
     * The stream URL the server hands out for a channel id: ch-2 gives the base URL plus
     * /streams/ch-2/index.m3u8.
     */
    private fun stream(channel: String) = server.baseUrl() + "/streams/$channel/index.m3u8"

    /** Starts the TV app and opens channel [number] from the home row's channel tiles. */
    private fun watch(number: String = "1") {
        startTv()
        play = openFromHome { it is ChannelMedia && it.channelNumber == number }
        // The player gets its URI only after the session request is answered, so watch waits for
        // it.
        runUntil { player(fragment).videoUri != null }
    }

    /**
     * The fragment's channel and the player's URI must both agree, so a switch counts only once
     * that channel's stream has reached the player.
     */
    private fun onChannel(number: String) = fragment.currentChannel?.channelNumber == number &&
        player(fragment).videoUri.toString() == stream("ch-$number")

    @Test fun homeTilePlaysTheChannelSessionStreamAndTheRemoteSwitchesChannels() {
        watch()
        assertTrue(server.requestLog().contains("POST /api/media-channels/ch-1/session"))
        assertEquals(stream("ch-1"), player(fragment).videoUri.toString())
        // A live channel is expected to report a negative duration while it plays.
        assertTrue(fragment.isPlaying && fragment.duration < 0)
        // The channel's data names no languages: video and one audio track, no subtitles, nothing to choose.
        assertEquals(listOf(1, 1, 0), (0..2).map { player(fragment).getTrackCount(it) })

        // Channel up from 1 goes to 2; the switch comes after a delay, which later(600) lets pass.
        press(play, KeyEvent.KEYCODE_CHANNEL_UP)
        later(600)
        assertTrue(onChannel("2"))
        assertTrue(screenTexts(play).containsAll(listOf("2", "Lanrovia Two")))

        // A single digit is taken only after the entry waits for more digits; the two waits let
        // that pass and then the switch itself.
        press(play, KeyEvent.KEYCODE_4)
        later(1100); later(600)
        assertTrue(onChannel("4"))
        assertTrue(server.requestLog().contains("POST /api/media-channels/ch-4/session"))
    }

    /**
     * Channel down from 1 wraps to the last channel, 6, then skips 5, which is not purchased, to
     * reach 4; two quick ups from 4 pass 6 and wrap to 1.
     */
    @Test fun stepsSkipTheChannelNotPurchasedAndWrapAround() {
        watch()
        press(play, KeyEvent.KEYCODE_CHANNEL_DOWN)
        later(600)
        assertTrue(onChannel("6"))
        press(play, KeyEvent.KEYCODE_CHANNEL_DOWN)
        later(600)
        assertTrue(onChannel("4"))
        press(play, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP)
        later(600)
        assertTrue(onChannel("1"))
        // Only the last step of a quick series is played: ch-6 was passed without a new session.
        assertEquals(1, server.requestLog().count { it == "POST /api/media-channels/ch-6/session" })
    }

    @Test fun numberEntryTakesOnlyKnownPrefixesAndRefusesTheChannelNotPurchased() {
        watch("3")
        // Starting on 3, a 5 is refused because channel 5 is not purchased, so playback stays on
        // 3.
        press(play, KeyEvent.KEYCODE_5)
        later(1100); later(600)
        assertTrue(onChannel("3"))
        // "12" is no channel's number, so the 2 is dropped and 1 is chosen.
        press(play, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)
        later(1100); later(600)
        assertTrue(onChannel("1"))
        // No request ever names ch-5, so the refused number never opened a session.
        assertFalse(server.requestLog().any { it.contains("ch-5") })
    }

    /**
     * OK opens the options overlay; from it the test opens the channel switcher by category, then
     * the programme guide.
     */
    @Test fun optionsOpenTheChannelsByCategoryAndTheProgramGuide() {
        watch("3")
        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        pressOption(play, options, TVLink.Type.CHANNEL_CATEGORIES)
        later(300)
        // A row of channels per server category, all channels first: down to Kids, OK plays its channel.
        val selector = fragment.childFragmentManager.findFragmentById(R.id.channel_switcher)!!.childFragmentManager.findFragmentById(R.id.channel_selector) as ChannelCategorySelectorFragment
        assertEquals(listOf("All", "News", "Entertainment", "Sports", "Kids"), (0..4).map { (selector.adapter.get(it) as ListRow).headerItem.name })
        // Four downs from the All row reach Kids, whose channel is number 4 in the test data.
        press(play, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        later(300)
        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        later(300)
        assertTrue(onChannel("4"))

        // OK brings the options overlay back before the guide is chosen.
        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        pressOption(play, options, TVLink.Type.EPG_CURRENT_NEXT)
        val epg = shadowOf(play).nextStartedActivity
        assertEquals(EpgActivity::class.java.name, epg.component!!.className)
        // The guide must open on the channel being played, passed as its selected channel.
        assertEquals(fragment.currentChannel!!.channelId, epg.getStringExtra(EpgActivity.KEY_SELECTED_CHANNEL))
        assertEquals(EpgActivity.Mode.CURRENT_NEXT, epg.getSerializableExtra(EpgActivity.KEY_MODE))
    }
}

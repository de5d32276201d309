/*
 * Checks two playback rules without a server. First, a session body parsed from HAL JSON must give
 * the start position, the extend and expire forms, and the seek limits. Second, a channel's links
 * must map to a playback access status that the video screen's access delegate acts on. The
 * helpers build JSON strings, hal parses them, and session and channel turn them into the app's
 * objects, so each test varies only the fields it checks.
 */
package fi.lanrovia.hbx.phone

import android.widget.TextView
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia.PlaybackAccessStatus
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.StringReader

/** The rules playback rests on: what a session body allows, and which channels may be opened. */
class PlaybackRulesTest : AppTest() {

    /**
     * Parses a JSON string as HAL with halbuilder's JSON factory, so the helpers below can feed
     * literal bodies to the app's own parsers.
     */
    private fun hal(json: String): ReadableRepresentation =
        JsonRepresentationFactory().readRepresentation("application/hal+json", StringReader(json))

    /**
     * Builds the JSON of one embedded session form; kind is spliced into both the href and the
     * media type, so "extend" and "expire" give two distinct forms.
     */
    private fun form(kind: String) =
        """{"method":"POST","href":"http://tv.test/api/sessions/ss-9/$kind","type":"application/vnd.xrtv.session-$kind+json",
           "template":{"session":"ss-9"},"properties":{"length":{"type":"string"},"position":{"type":"string"}}}"""

    /**
     * Builds SessionConstraints from a session body in which the live flag turns both
     * skipForwardAllowed and isTimeshifting off, and the stored position is passed through as an
     * ISO 8601 duration.
     */
    private fun session(position: String, live: Boolean) = SessionConstraints().apply {
        setSessionConstraintBundle(SessionConstraints.populateSessionConstraints(hal(
            """{"_links":{"self":{"href":"http://tv.test/api/sessions/ss-9"}},"start":"1000","end":"1801000",
                "position":"$position","constraints":{"skipForwardAllowed":${!live},"isTimeshifting":${!live}},
                "_embedded":{"xrtv:extend-form":${form("extend")},"xrtv:expire-form":${form("expire")}}}""")))
    }

    @Test fun sessionBodyGivesTheStartPositionTheFormsAndTheSeekLimits() {
        val vod = session("PT1M10S", live = false)
        // PT1M10S is 70 000 ms, yet 66 000 is expected, and PT3S below gives 0, so the test pins a
        // start a few seconds before the stored position, floored at zero.
        assertEquals(66_000, vod.position)
        assertNotNull(vod.sessionExtendForm)
        assertNotNull(vod.sessionExpireForm)
        // The seek limits depend on the media duration, so it is set before they are read; with
        // forward skipping allowed, the maximum is the media's end.
        vod.mediaDuration = 600_000
        assertEquals(600_000, vod.seekLimits.mMaxPos)
        assertTrue(vod.seekLimits.mMaxIsEnd)

        assertEquals(0, session("PT3S", live = false).position)

        // Without forward skipping, seeking stops at the furthest point played.
        val live = session("PT0S", live = true)
        assertFalse(live.skipForwardAllowed)
        live.mediaDuration = 600_000
        live.position = 120_000
        // Moving back to 30 000 must not lower the maximum already reached at 120 000.
        live.position = 30_000
        assertEquals(120_000, live.seekLimits.mMaxPos)
        assertFalse(live.seekLimits.mMaxIsEnd)
    }

    /**
     * Builds a ChannelMedia through the app's HAL instantiator. The links string is appended
     * inside _links after self, so it must start with a comma; an empty string leaves only self.
     */
    private fun channel(links: String): ChannelMedia = HalObjectInstantiator.getObjectFromReadableRepresentation(hal(
        """{"_links":{"self":{"href":"http://tv.test/api/media-channels/ch-9","name":"ch-9","title":"Nine",
              "profile":"http://api.hbx.fi/a/xrtv/profiles/media/channel/"}$links},
           "name":"Nine","title":"Nine","datalistTerm":"ch-9",
           "data":{"epg_channel_id":"nine","channel_type":"tv","channel_number":9}}"""))

    @Test fun channelAccessFollowsItsPlaybackLinksAndAccess() {
        val playable = channel(""","xrtv:playback-session":{"href":"http://tv.test/api/media-channels/ch-9/session"}""")
        val notPurchased = channel("")
        val otherDevice = channel(""","xrtv:access":{"href":"http://tv.test/api/media-channels/ch-9/access/open-md-ch","name":"open-md-ch"}""")
        assertEquals(PlaybackAccessStatus.PLAYABLE, playable.playbackAccessStatus)
        assertEquals(PlaybackAccessStatus.NOT_PURCHASED, notPurchased.playbackAccessStatus)
        assertEquals(PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE, otherDevice.playbackAccessStatus)

        // The player's access delegate opens only a playable channel and names the reason otherwise.
        val video = launch(VideoActivity::class.java).get()
        // Reads the activity's declared playbackController field by reflection, with access lifted
        // so a non-public field can be read, then takes its channel access delegate.
        val access = (VideoActivity::class.java.getDeclaredField("playbackController").apply { isAccessible = true }
            .get(video) as LanroviaPlaybackController).channelAccessDelegate!!
        val message = video.findViewById<TextView>(R.id.channel_message)
        assertFalse(access.shouldOpenChannel(notPurchased))
        assertEquals(StringService.getText(video, R.string.error_channel_not_purchased).toString(), message.text.toString())
        assertFalse(access.shouldOpenChannel(otherDevice))
        assertEquals(StringService.getText(video, R.string.error_channel_not_playable_on_device).toString(), message.text.toString())
        assertTrue(access.shouldOpenChannel(playable))
        // Opening a playable channel clears the message that the two refusals left behind.
        assertEquals("", message.text.toString())
    }
}

package fi.lanrovia.hbx.tv

import android.os.Bundle
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelNumberInputFragment.TokenTrie
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The rules TV playback rests on: which typed numbers are kept, how far a session lets the player seek. */
@RunWith(RobolectricTestRunner::class)
class TvPlaybackRulesTest {
    @After fun tearDown() = stopKoin()

    @Test fun numberEntryKeepsOnlyPrefixesOfKnownChannelNumbers() {
        val trie = TokenTrie()
        listOf("12", "13", "1", "101", "7").forEach { trie.root.addToken(it) }
        listOf("1", "12", "13", "10", "101", "7").forEach { assertTrue(it, trie.root.containsToken(it)) }
        listOf("2", "14", "102", "1011", "77", "71").forEach { assertFalse(it, trie.root.containsToken(it)) }
    }

    private fun session(position: String, skipForwardAllowed: Boolean, duration: Int) = SessionConstraints().apply {
        setSessionConstraintBundle(Bundle().apply {
            putString("position", position)
            putBoolean("skipForwardAllowed", skipForwardAllowed)
        })
        mediaDuration = duration
    }

    @Test fun sessionStartsFourSecondsBeforeItsPositionAndBoundsTheSeeks() {
        assertEquals(596000, session("PT10M", true, 3600000).position)
        assertEquals(0, session("PT3S", true, 3600000).position)

        val open = session("PT10M", true, 3600000).seekLimits
        assertEquals(listOf(0, 3600000, 1), listOf(open.mMinPos, open.mMaxPos, if (open.mMaxIsEnd) 1 else 0))

        // Without skipping forward only the part played so far can be reached.
        val held = session("PT10M", false, 3600000).apply { position = 900000; position = 700000 }.seekLimits
        assertEquals(listOf(0, 900000, 0), listOf(held.mMinPos, held.mMaxPos, if (held.mMaxIsEnd) 1 else 0))
    }
}

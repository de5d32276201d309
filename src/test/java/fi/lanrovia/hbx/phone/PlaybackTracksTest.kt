/*
 * Plays a movie from its details screen and checks three things. The audio and subtitle buttons
 * appear once a surface exists. Their dialogs list languages in the order the media's data gives.
 * A choice in a dialog reaches the player's selected track.
 */
package fi.lanrovia.hbx.phone

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The audio and subtitle tracks of the stream, as the media's data names them, are offered and chosen. */
class PlaybackTracksTest : PlaybackAppTest() {

    /**
     * Reads the text of each row the list has laid out as a child view, which is why the test
     * idles before reading.
     */
    private fun rows(dialog: AlertDialog) = dialog.listView.let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    /**
     * Clicks a row the way a touch does, passing its view, position and adapter id.
     */
    private fun choose(dialog: AlertDialog, row: Int) = dialog.listView.let { it.performItemClick(it.getChildAt(row), row, it.adapter.getItemId(row)) }

    /**
     * The expected row label: the language's display name in the default locale, with its first
     * letter upper-cased.
     */
    private fun language(code: String) = java.util.Locale(code).displayLanguage.replaceFirstChar { it.uppercase() }

    @Test fun audioLanguagesAndSubtitlesOfTheMovieAreListedAndChosen() {
        // Summer of Foxes: audio "sv, fi" and subtitles "fi, sv" on its details.
        val details = openMovie("vd-3")
        assertTrue(runUntil { screenTexts(details).containsAll(listOf("sv, fi", "fi, sv")) })
        details.findViewById<View>(com.umee.tv.R.id.button_watch).performClick()
        val video = followPlayer(details).get()
        val audio = video.findViewById<View>(R.id.btAudioAsset)
        val subtitles = video.findViewById<View>(R.id.btSubtitleAsset)
        // The track buttons stay hidden before a surface exists.
        assertEquals(View.GONE, audio.visibility)

        createSurface(video)
        assertTrue(runUntil { audio.visibility == View.VISIBLE && subtitles.visibility == View.VISIBLE })

        audio.performClick()
        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        idleFor(0)
        assertEquals(listOf(language("sv"), language("fi")), rows(languages))
        // The first audio track starts out checked.
        assertEquals(0, languages.listView.checkedItemPosition)
        choose(languages, 1)
        assertEquals(1, player(video).getSelectedTrack(LocalizedAsset.TYPE_AUDIO))

        subtitles.performClick()
        val texts = ShadowDialog.getLatestDialog() as AlertDialog
        idleFor(0)
        // The subtitle list begins with a "none" row before the languages.
        assertEquals(listOf(StringService.getText(video, R.string.movie_language_none).toString(), language("fi"), language("sv")), rows(texts))
        choose(texts, 0)
        // Choosing "none" leaves no text track selected, which the player reports as -1.
        assertEquals(-1, player(video).getSelectedTrack(LocalizedAsset.TYPE_TEXT))
    }
}

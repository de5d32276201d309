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

/** Job 29: the audio and subtitle tracks the player reports are offered and chosen. */
class PlaybackTracksTest : PlaybackAppTest() {

    private fun rows(dialog: AlertDialog) = dialog.listView.let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    private fun choose(dialog: AlertDialog, row: Int) = dialog.listView.let { it.performItemClick(it.getChildAt(row), row, it.adapter.getItemId(row)) }

    @Test fun audioLanguageAndSubtitlesAreListedAndChosen() {
        val home = startSignedIn()
        clickChannel(home.findViewById(R.id.channel_list), "Lanrovia One")
        val video = followPlayer(home).get()
        val audio = video.findViewById<View>(R.id.btAudioAsset)
        val subtitles = video.findViewById<View>(R.id.btSubtitleAsset)
        assertEquals(View.GONE, audio.visibility)

        createSurface(video)
        assertTrue(runUntil { audio.visibility == View.VISIBLE && subtitles.visibility == View.VISIBLE })

        audio.performClick()
        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        idleFor(0)
        val en = java.util.Locale("en").displayLanguage.replaceFirstChar { it.uppercase() }
        val fi = java.util.Locale("fi").displayLanguage.replaceFirstChar { it.uppercase() }
        assertEquals(listOf(en, fi), rows(languages))
        assertEquals(0, languages.listView.checkedItemPosition)
        choose(languages, 1)
        assertEquals(1, player(video).getSelectedTrack(LocalizedAsset.TYPE_AUDIO))

        subtitles.performClick()
        val texts = ShadowDialog.getLatestDialog() as AlertDialog
        idleFor(0)
        assertEquals(listOf(StringService.getText(video, R.string.movie_language_none).toString(), fi), rows(texts))
        choose(texts, 0)
        assertEquals(-1, player(video).getSelectedTrack(LocalizedAsset.TYPE_TEXT))
    }
}

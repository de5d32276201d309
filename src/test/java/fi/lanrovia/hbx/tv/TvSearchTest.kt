/*
 * Searches from the home's title orb by typing rather than by voice, then opens a result. The test
 * checks that the typed word reached the body of the server's media query and that the matching
 * title is shown. Pressing the result must open the details screen in VOD mode with that title.
 */
package fi.lanrovia.hbx.tv

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Search from the home's search orb: typed text is searched in the given contexts, a result opens its details. */
class TvSearchTest : TvTest() {

    @Test fun typedTextIsSearchedAndAResultOpensItsDetails() {
        startTv()
        // Waits until the orb is shown, since focus cannot be moved to it before then.
        runUntil { home.findViewById<View>(androidx.leanback.R.id.title_orb)?.isShown == true }
        focus(home, home.findViewById(androidx.leanback.R.id.title_orb))
        pressOk(home)
        val search = opened<SearchActivity>()
        val editor = search.findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor)
        // Search opens listening (the voice orb); moving to the text field leaves voice for typing.
        focus(search, editor)
        editor.setText("harbour")
        // Fires the keyboard's search action, as the IME does when the user confirms the text.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(runUntil { screenTexts(search).contains("The Long Harbour") })
        assertTrue(server.bodies("/api/media/query").any { it.contains("harbour") })
        pressOn(search, "The Long Harbour")
        val details = opened<DetailsActivity>(search)
        assertEquals(DetailsActivity.Mode.VOD, details.intent.getSerializableExtra("mode"))
        assertTrue(runUntil { screenTexts(details).contains("The Long Harbour") })
    }
}

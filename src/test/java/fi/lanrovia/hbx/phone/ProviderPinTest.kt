/*
 * Opens the movies screen for a PIN-locked provider and checks three outcomes. A wrong PIN,
 * reported by a toast, closes the screen. A right PIN authenticates and lists the provider's
 * titles until the screen is destroyed. A stored elevated token the server refuses is dropped, and
 * the screen loads with the normal token.
 */
package fi.lanrovia.hbx.phone

import android.net.Uri
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.hal.HalReader
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** A PIN-locked provider's titles open only with the elevated token its PIN brings. */
class ProviderPinTest : VodScreens() {

    /** The movies screen of a menu entry naming the locked provider: it asks the lock code first. */
    private fun lockedProvider() = openWithMenuSettings(MovieActivity::class.java, "selectedProviders" to "3").also {
        // The lock code prompt shows before any titles.
        assertTrue(idleUntil { latestAlert()?.isShowing == true })
        assertTrue(dialogTexts(latestAlert()!!).contains("Lock code"))
    }

    @Test fun wrongPinIsRefusedByTheServer() {
        val movies = lockedProvider().get()
        answer(latestAlert()!!, "0000")
        assertTrue(idleUntil { ShadowToast.showedToast("Wrong PIN") })
        // A wrong PIN closes the movies screen.
        assertTrue(movies.isFinishing)
        assertFalse(screenTexts(movies).contains("Midnight Velvet"))
    }

    @Test fun rightPinOpensTheProvidersTitlesWhileTheScreenIsOpen() {
        val movies = lockedProvider()
        answer(latestAlert()!!, "1234")
        waitForText(movies.get(), "Midnight Velvet")
        assertTrue(screenTexts(movies.get()).contains("After Hours"))
        // The PIN is sent to the provider's auth link.
        assertTrue(server.requestLog().contains("POST /api/media-providers/pv-3/auth"))

        // Leaving the screen drops the elevated token: the provider is locked again.
        movies.pause().stop().destroy()
        // A new screen opened with the same intent must ask for the code again and list nothing.
        val again = launch(MovieActivity::class.java, movies.intent).get()
        assertTrue(idleUntil { latestAlert()?.isShowing == true && screenTexts(again).contains("No items found") })
    }

    @Test fun anElevatedTokenTheServerRefusesIsDroppedAndTheRequestAnsweredWithTheNormalOne() {
        startSignedIn()
        // Stores, under the server's host, a token that the server will not accept.
        HalReader(app, "xrtv").storeContextToken(Uri.parse(server.baseUrl()).host, "expired-elevated-token", true)
        val movies = launch(MovieActivity::class.java).get()
        waitForText(movies, "Northern Lights")
        assertFalse(movies.isFinishing)
        // The screen loads with the normal token, so the locked provider's titles stay hidden.
        assertFalse(screenTexts(movies).contains("Midnight Velvet"))
    }
}

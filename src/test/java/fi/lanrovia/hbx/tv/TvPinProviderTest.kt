/*
 * Opens the providers grid from the settings row, picks the PIN-locked provider named Late Night
 * and answers its PIN dialog. The right PIN leads to an auth POST for pv-3, and that provider's
 * two titles then fill the grid. A wrong PIN finishes the grid with the wrong-code toast and no
 * titles. TvTest clears the elevated tokens before each test, so no earlier unlock carries over.
 */
package fi.lanrovia.hbx.tv

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** A PIN-locked provider: its grid opens only after the PIN unlocks it on the server. */
class TvPinProviderTest : TvTest() {

    private fun openLockedProvider(): GridActivity {
        startTv()
        pressHomeTile(TVLink.Type.EXPLICIT_PROVIDERS)
        val providers = opened<GridActivity>()
        runUntil { gridItems(providers).any { it is MediaProvider } }
        // The providers are in the first grid of the screen, and the index found in the adapter is
        // also the grid position to select.
        pressGridItem(providers, grids(providers).first(),
            gridItems(providers).indexOfFirst { it is MediaProvider && it.name == "Late Night" })
        return opened(providers)
    }

    @Test fun theRightPinUnlocksTheProvidersTitles() {
        val grid = openLockedProvider()
        enterPin("1234")
        assertTrue(runUntil { gridItems(grid).count { it is VodMedia } == 2 })
        assertEquals(setOf("Midnight Velvet", "After Hours"), gridItems(grid).map { (it as VodMedia).title }.toSet())
        assertTrue(server.requestLog().contains("POST /api/media-providers/pv-3/auth"))
    }

    @Test fun aWrongPinClosesTheGridWithoutTitles() {
        val grid = openLockedProvider()
        enterPin("0000")
        assertTrue(runUntil { grid.isFinishing })
        assertEquals(grid.getString(R.string.error_wrong_lock_code), ShadowToast.getTextOfLatestToast())
        assertTrue(gridItems(grid).none { it is VodMedia })
    }
}

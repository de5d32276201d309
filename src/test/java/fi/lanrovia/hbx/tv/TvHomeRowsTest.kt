/*
 * Starts the TV home and checks the rows it builds from the server's menu: their order, the items
 * in each row, and the Settings row when the explicit-provider query fails. It then taps each kind
 * of tile and compares the class and "mode" extra of the intent it starts, and checks that the
 * system info tile shows a dialog instead of starting a screen. Rows are found through rows() by
 * header name, and their items through items(row).
 */
package fi.lanrovia.hbx.tv

import android.content.Intent
import androidx.fragment.app.DialogFragment
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The TV home: rows built from the server's menu with its data, and what each tile opens. */
class TvHomeRowsTest : TvTest() {

    /**
     * first throws when no row has that header, which fails the test at that point.
     */
    private fun row(name: String) = items(rows().first { it.headerItem.name == name })

    @Test fun rowsFollowTheServerMenuAndShowItsData() {
        startTv()
        // Waits until the Ohjelmat, catch-up and live rows hold data. The assertions after it read
        // the rows once, without waiting.
        assertTrue(runUntil { row("Ohjelmat").any { it is MediaBucket<*> } && row("Katso jälkikäteen").size > 1 && row("Suorat lähetykset").any { it is ChannelMedia } })
        // Menu order (live TV, catch-up, movies, recordings, programmes), then the app's own rows.
        assertEquals(listOf("Suorat lähetykset", "Katso jälkikäteen", "Elokuvat", "Tallenteet", "Ohjelmat", "Purchased", "Settings"),
            rows().map { it.headerItem.name })
        // Channels playable on this device: the purchased TV channels, not Cinema Max.
        assertEquals(listOf("Lanrovia One", "Lanrovia Two", "Nordic Sport", "Kids Planet", "Docu World"),
            row("Suorat lähetykset").filterIsInstance<ChannelMedia>().map { it.title })
        // Catch-up: the recordings of the catch-up channel (Lanrovia Two) only.
        assertTrue(row("Katso jälkikäteen").filterIsInstance<MediaBucket<*>>().all { b -> b.topHitList.all { (it as ProgramMedia).channelId.endsWith("/ch-2") } })
        // Movies, latest first, series grouped into buckets.
        assertEquals(listOf("The Long Harbour", "Robot Pals", "Iron Coast"), row("Elokuvat").drop(1).take(3).map { (it as? VodMedia)?.title ?: (it as MediaBucket<*>).name })
        // Recordings: the user's recorded series (one recording shows as itself).
        assertEquals(setOf("The Lanrovia Files", "Match of the Week"),
            row("Tallenteet").drop(1).map { (it as? MediaBucket<*>)?.name ?: (it as ProgramMedia).title }.toSet())
        // Nothing is rented, so the purchased row has only its grid tile.
        assertEquals(listOf(TVLink.Type.VOD_GRID), row("Purchased").map { (it as TVLink).type })
        // The explicit providers tile comes after logout and system info. The test below checks
        // that it is absent when its query fails.
        assertEquals(listOf(TVLink.Type.LOGOUT, TVLink.Type.SYSTEM_INFO, TVLink.Type.EXPLICIT_PROVIDERS), row("Settings").map { (it as TVLink).type })
    }

    @Test fun theRowsComeWhenTheExplicitProviderQueryFails() {
        // Only a POST to the query path whose text contains "rating" is failed, and every other
        // query goes through.
        server.failNext { it.startsWith("POST /api/media/query") && it.contains("\"rating\"") }
        startTv()
        // The rows and their order are the same as when nothing fails.
        assertEquals(listOf("Suorat lähetykset", "Katso jälkikäteen", "Elokuvat", "Tallenteet", "Ohjelmat", "Purchased", "Settings"),
            rows().map { it.headerItem.name })
        // Without the provider answer, the Settings row lacks the explicit providers tile.
        assertEquals(listOf(TVLink.Type.LOGOUT, TVLink.Type.SYSTEM_INFO), row("Settings").map { (it as TVLink).type })
    }

    @Test fun everyTileOpensItsScreen() {
        startTv()
        // Presses the tile and polls the home for its next started intent, and check fails the
        // test with "nothing opened" if none comes. nextStartedActivity removes the intent it
        // returns, so each call sees only what its own tap started.
        fun opens(which: (Any) -> Boolean): Intent {
            pressHomeTile(which)
            var next: Intent? = null
            check(runUntil { next = shadowOf(home).nextStartedActivity; next != null }) { "nothing opened" }
            return next!!
        }
        fun link(type: TVLink.Type) = opens { it is TVLink && it.type == type }
        // The mode extra is compared with equals, so null means the intent has no mode or no
        // extras at all.
        fun assertOpens(cls: Class<*>, mode: Any?, intent: Intent) {
            assertEquals(cls.name, intent.component!!.className)
            assertEquals(mode, intent.extras?.get("mode"))
        }
        assertOpens(CategoryActivity::class.java, CategoryActivity.Mode.CHANNEL, link(TVLink.Type.CHANNEL_CATEGORIES))
        assertOpens(EpgActivity::class.java, EpgActivity.Mode.CURRENT_NEXT, link(TVLink.Type.EPG_CURRENT_NEXT))
        // Both programme tiles, EPG_PROGRAMS and PROGRAMS_GRID, open ProgramsActivity without a
        // mode.
        assertOpens(ProgramsActivity::class.java, null, link(TVLink.Type.EPG_PROGRAMS))
        assertOpens(ProgramsActivity::class.java, null, link(TVLink.Type.PROGRAMS_GRID))
        assertOpens(GridActivity::class.java, GridActivity.Mode.VOD, link(TVLink.Type.VOD_GRID))
        assertOpens(GridActivity::class.java, GridActivity.Mode.RECORDING, link(TVLink.Type.RECORDING_GRID))
        assertOpens(GridActivity::class.java, GridActivity.Mode.PROVIDER, link(TVLink.Type.EXPLICIT_PROVIDERS))
        // Logout opens a guided step, and its "action" extra says LOGOUT.
        assertOpens(GuidedStepActivity::class.java, null, link(TVLink.Type.LOGOUT).also {
            assertEquals(GuidedStepActivity.Action.LOGOUT, it.extras!!.get("action"))
        })
        assertOpens(PlaybackActivity::class.java, null, opens { it is ChannelMedia && it.title == "Nordic Sport" }.also {
            // The channel's stream id ends with its channel path, here ch-3 for Nordic Sport.
            assertTrue(it.getStringExtra("stream_id")!!.endsWith("/ch-3"))
        })
        assertOpens(DetailsActivity::class.java, DetailsActivity.Mode.VOD, opens { it is VodMedia && it.title == "Iron Coast" })
        // A bucket's grid mode follows the row it sits in: movies give VOD, recordings and
        // catch-up give RECORDING, and programmes give PROGRAM.
        assertOpens(GridActivity::class.java, GridActivity.Mode.VOD, opens { it is MediaBucket<*> && it.name == "Robot Pals" })
        assertOpens(GridActivity::class.java, GridActivity.Mode.RECORDING, opens { it is MediaBucket<*> && it.name == "The Lanrovia Files" })
        assertOpens(GridActivity::class.java, GridActivity.Mode.PROGRAM, opens { it is MediaBucket<*> && row("Ohjelmat").contains(it) })
        assertOpens(GridActivity::class.java, GridActivity.Mode.RECORDING, opens { it is MediaBucket<*> && row("Katso jälkikäteen").contains(it) })
        // About opens a dialog over the home instead of a screen.
        pressHomeTile { it is TVLink && it.type == TVLink.Type.SYSTEM_INFO }
        // The dialog is looked up by its tag in browse's child fragment manager. A missing
        // fragment or dialog gives null, which is not true, so the wait goes on.
        assertTrue(runUntil { (browse.childFragmentManager.findFragmentByTag("system_info_dialog") as DialogFragment?)?.dialog?.isShowing == true })
    }
}

package fi.lanrovia.hbx.tv

import android.content.Intent
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHomeTest : AppTest() {

    @Test fun leanbackLauncherShowsTheLoginScreenWhenSignedOut() {
        val main = launchFromLauncher(Intent.CATEGORY_LEANBACK_LAUNCHER).get()
        assertTrue(main is TVMainActivityBase)
        assertTrue(followStarted(main)!!.get() is LoginActivity)
    }

    @Test fun signedInHomeRowsAreFilledFromTheServer() {
        val main = launchFromLauncher(Intent.CATEGORY_LEANBACK_LAUNCHER).get() as TVMainActivityBase
        signIn(main, "demo", "demo1234")
        val browse = main.supportFragmentManager.fragments.filterIsInstance<BrowseSupportFragment>().first()
        fun rows(): List<ListRow> {
            val a: ObjectAdapter = browse.adapter ?: return emptyList()
            return (0 until a.size()).map { a.get(it) }.filterIsInstance<ListRow>()
        }
        assertTrue(idleUntil(15000) { rows().count { it.adapter.size() > 0 } >= 3 })
        assertTrue(rows().map { it.headerItem.name }.containsAll(listOf("Purchased", "Settings")))
    }
}

/*
 * Base class for phone tests of programmes and recordings. It signs in, reads programmes straight
 * from the server's media query, waits for the app's channel list to hold a programme's channel,
 * and opens the details screen and its options sheet with the same extras and taps a person would
 * use. The usual order is startSignedIn, then programmes or query, then openProgramme, then
 * openSheet. openProgramme fails fast when the programme's channel is missing from the app's list.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.get

/** Phone recording tests: signed in, screens reached from the home screen or the server's menu. */
abstract class RecordingScreens : AppTest() {
    /** Signs in and opens the screen of the server's [type] menu node, as the side menu does. */
    fun openFromMenu(type: HbxMenuItem.MainMenuType): Activity {
        // The cast gives access to startActivityFromMenuItem on the home screen.
        val home = startSignedIn() as DataAccessActivity
        // Fetches the menu from the service address combined with the menu path resource.
        val menu = runBlocking { HalAPI.getHal(app, arrayOf(HttpClientHelper.getServiceUrl(app), app.getString(R.string.hal_menu))) }
        // first throws if the server's menu has no node of that type.
        val item = menu.responseRR!!.getResourcesByRel(app.getString(R.string.xrtv_menu_node)).map { HbxMenuItem(it) }.first { it.type == type }
        // Forgets earlier starts, so followStarted returns the screen the menu item opens.
        forgetStarted()
        home.startActivityFromMenuItem(item)
        return followStarted(home)!!.get()
    }

    /** The programmes or recordings a media query answers, as the app reads them. */
    fun query(filter: MediaQueryFilter): List<ProgramMedia> {
        // Caps the filter at 100 items and sends it by PUT to the media query link.
        val result = runBlocking { HalAPI.putHal(app, filter.setLimit(100).toString(), arrayOf(HttpClientHelper.getMediaQueryUrl(app))) }
        return result.responseRR!!.getResourcesByRel(app.getString(R.string.xrtv_media_item))
            .map { HalObjectInstantiator.getObjectFromReadableRepresentation<ProgramMedia>(it) }
    }

    /** The programmes of [channel] (e.g. "ch-1") airing in the next [hours]. */
    fun programmes(channel: String, hours: Int = 24): List<ProgramMedia> = query(MediaQueryFilter()
        .setProfile(MediaProfileTerm.PROGRAM).addTerm(ChannelTerm.ofIds(channel))
        .addTerm(IntervalTerm.of(DateTime.now(), DateTime.now().plusHours(hours))))

    /** Waits for the app's channel list (loaded at start, page by page) to hold the channel of [program], as it does when a person reaches a programme. */
    fun awaitChannel(program: ProgramMedia) = runUntil {
        // Both lookups must succeed: by the channel id and by the programme itself.
        object : KoinComponent {}.get<ChannelMediaHolder>().let { it.getChannelById(program.channelId) != null && it.getChannelsByChannelId(program).isNotEmpty() }
    }

    /** Opens a programme's details with the extras the home screen's programme rows send. */
    fun openProgramme(program: ProgramMedia): FragmentActivity {
        // Fails with the missing channel id instead of opening a screen that cannot resolve the
        // programme's channel.
        check(awaitChannel(program)) { "the app's channels lack " + program.channelId }
        val intent = Intent(app, ProgramDetailActivity::class.java)
            .putExtra("media_resource", program.resourceHref)
            .putExtra("stream_id", program.channelId)
            .putExtra("program_index", program.mStartTime.millis)
        return launch(ProgramDetailActivity::class.java, intent).get()
    }

    /**
     * Also false when the view is missing, not only when it is hidden.
     */
    fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id)?.isShown == true

    fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The options sheet the details screen has open. */
    fun optionsSheet(activity: FragmentActivity): Dialog? =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull { it.isAdded }?.dialog

    /** Taps [button] on the details screen and returns the options sheet it opens. */
    fun openSheet(details: FragmentActivity, button: Int): Dialog {
        tap(details, button)
        // The wait's result is unused; the !! below fails if the sheet never showed.
        idleUntil { optionsSheet(details)?.isShowing == true }
        return optionsSheet(details)!!
    }
}

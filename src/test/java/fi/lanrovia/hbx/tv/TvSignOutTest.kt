/*
 * Presses the settings row's sign-out tile, answers the guided step with yes or no, and follows
 * what the home does with the answer. Yes must send DELETE /api/devices/current and relaunch the
 * TV main activity, which opens the login. No must send no DELETE and start nothing.
 */
package fi.lanrovia.hbx.tv

import android.app.Activity
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import org.robolectric.Shadows.shadowOf

/** Sign out from the TV settings row: the guided step asks, the device is unassigned, the login comes back. */
class TvSignOutTest : TvTest() {

    /** Answers the sign-out step and hands its result back to the home screen, as Android does. */
    private fun answer(choice: Int) {
        pressHomeTile(TVLink.Type.LOGOUT)
        val step = opened<GuidedStepActivity>()
        pressOn(step, step.getString(choice))
        runUntil { step.isFinishing }
        // Robolectric does not deliver activity results by itself, so the step's result code and
        // data are handed to the home here.
        shadowOf(home).receiveResult(step.intent, shadowOf(step).resultCode, shadowOf(step).resultIntent)
    }

    /** Robolectric ends the app with onTerminate (a device never does), which needs the HTTP cache sign-out removed. */
    @After fun reinstallHttpCache() = HttpClientHelper.initHttpCache(app)

    @Test fun yesUnassignsTheDeviceOnTheServerAndReturnsToTheLogin() {
        startTv()
        answer(R.string.general_yes)
        assertTrue(runUntil { server.requestLog().contains("DELETE /api/devices/current") })
        val relaunched = opened<Activity>(home)
        assertTrue(relaunched is TVMainActivityBase)
        assertTrue(opened<Activity>(relaunched) is LoginActivity)
    }

    @Test fun noKeepsTheUserSignedIn() {
        startTv()
        answer(R.string.general_no)
        // Leaves a second for any sign-out work to show up before checking that none happened.
        settle(1000)
        assertFalse(server.requestLog().any { it.startsWith("DELETE") })
        // null proves the home started no activity after the no.
        assertNull(shadowOf(home).nextStartedActivity)
    }
}

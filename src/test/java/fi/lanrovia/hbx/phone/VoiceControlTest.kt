/*
 * Drives VoiceControlActivity through Robolectric. The activity starts the speech recogniser for a
 * result, speak hands a phrase back, and server.lastBody shows what was posted to each device's
 * command path. The tests cover the menu entry, a screen made again while the recogniser is open,
 * the device selector and its remembered choice, and the password phrase that asks for digits
 * before anything is sent.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A spoken command sent to a set-top box. */
class VoiceControlTest : AppTest() {

    /**
     * Each device's commands go to this path followed by the device's name, for example
     * livingroom-stb.
     */
    private val commandPath = "/api/xrtv/media/hacks/intent/command/"

    /**
     * Waits for the speech recogniser the activity starts and hands [phrase] back to the screen
     * that [shown] then gives (the same one unless it is made again), as Android does.
     */
    private fun speak(voice: VoiceControlActivity, phrase: String, shown: () -> VoiceControlActivity = { voice }): Intent {
        // Set inside the polled lambda, so it keeps the last intent seen when the wait ends.
        var recogniser: Intent? = null
        // Robolectric keeps one list of activities started for a result; earlier screens' come first.
        assertTrue(idleUntil {
            // nextStartedActivityForResult removes the entry it returns, so intents started
            // earlier are used up until the recogniser's intent is reached.
            recogniser = shadowOf(voice).nextStartedActivityForResult?.intent
            recogniser?.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH
        })
        // The recogniser intent is passed as the request so that Robolectric can match the result
        // to it. The phrase comes first in the list and a second guess follows it.
        shadowOf(shown()).receiveResult(recogniser, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase, "other guess")))
        // Returned so that callers can read the prompt extra the activity put on the recogniser.
        return recogniser!!
    }

    @Test fun voiceCommandFromTheMenuIsPostedToTheStb() {
        val home = startSignedIn()
        shadowOf(home).clickMenuItem(R.id.action_voice_control)
        val voice = followStarted(home)!!.get() as VoiceControlActivity
        val recogniser = speak(voice, "channel up")
        // The prompt names the device the command will go to. From the menu, with no selector,
        // that is the living room box.
        assertEquals("Say a command for Living room STB", recogniser.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        assertTrue(idleUntil { server.lastBody(commandPath + "livingroom-stb") != null })
        // Only the first result, "channel up", is sent. "other guess" never reaches the body.
        assertEquals("{\"type\":\"voice-command\",\"data\":\"channel up\"}", server.lastBody(commandPath + "livingroom-stb"))
        // isFinishing is checked after the post has been seen, so the screen must close itself
        // once the command has gone out.
        assertTrue(voice.isFinishing)
    }

    @Test fun aCommandSpokenAsTheScreenIsMadeAgainGoesOutOnceItsDevicesAreIn() {
        startSignedIn()
        // ARG_SHOW_UI false starts the screen without the device list, as the later comment says
        // the menu's command does.
        val quick = launch(VoiceControlActivity::class.java, Intent(app, VoiceControlActivity::class.java)
            .putExtra(VoiceControlActivity.ARG_SHOW_UI, false))
        // The screen is made again (turned) while the recogniser is open; its result comes in as
        // the new screen loads its devices.
        speak(quick.get(), "channel up") { quick.recreate().get() }
        assertTrue(idleUntil { server.lastBody(commandPath + "livingroom-stb") != null })
        // quick.get() now returns the activity that was made again, and that is the one that has
        // to finish.
        assertTrue(quick.get().isFinishing)
    }

    @Test fun selectorListsOnlyTheStbsAndTheChosenOneIsUsedLater() {
        startSignedIn()
        val selector = launch(VoiceControlActivity::class.java).get()
        assertTrue(idleUntil { findText(selector.window.decorView, "Bedroom STB") != null })
        // Two entries: the selector lists the STBs only, not the phone itself.
        assertEquals(2, selector.deviceAdapter.count)
        (findText(selector.window.decorView, "Bedroom STB")!!.parent.parent as View).performClick()
        // The selector itself started the recogniser, so speak needs no shown() override here.
        assertEquals("Say a command for Bedroom STB", speak(selector, "pause").getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        assertTrue(idleUntil { server.lastBody(commandPath + "bedroom-stb") != null })
        // The menu's command (no selector) goes to the device chosen before.
        val quick = launch(VoiceControlActivity::class.java, Intent(app, VoiceControlActivity::class.java)
            .putExtra(VoiceControlActivity.ARG_SHOW_UI, false)).get()
        assertEquals("Say a command for Bedroom STB", speak(quick, "play").getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        // lastBody for this path already holds the "pause" command, so a null check alone would
        // pass at once. The contains check waits for the new body.
        assertTrue(idleUntil { server.lastBody(commandPath + "bedroom-stb")!!.contains("play") })
    }

    @Test fun passwordPhraseAsksForDigitsAndSendsThemInsteadOfThePhrase() {
        startSignedIn()
        val voice = launch(VoiceControlActivity::class.java, Intent(app, VoiceControlActivity::class.java)
            .putExtra(VoiceControlActivity.ARG_SHOW_UI, false)).get()
        // The phrase "password" is held back, and nothing is posted until the digits are entered.
        speak(voice, "password")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNull(server.lastBody(commandPath + "livingroom-stb"))
        ViewLookups.find(dialog.window!!.decorView, EditText::class.java)!!.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { server.lastBody(commandPath + "livingroom-stb") != null })
        // The body joins the phrase and the digits with a space: "password" and 1234 give
        // "password 1234".
        assertEquals("{\"type\":\"voice-command\",\"data\":\"password 1234\"}", server.lastBody(commandPath + "livingroom-stb"))
    }
}

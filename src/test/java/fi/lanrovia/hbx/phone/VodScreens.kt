/*
 * Base class for the phone's movie and series tests, with helpers that sign in, open a screen as
 * the drawer does, tap visible texts and read or answer dialogs. It also parses the media queries
 * the app posted to the stub server. Screens are opened through the launch, started and
 * followStarted helpers from AppTest, so a helper returns once the next activity exists. Texts are
 * waited for with idleUntil before they are tapped or read.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.databind.ObjectMapper
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.ui.details.MediaDetailFragment
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Screens of the phone's movie and series tests, reached and used as a person does. */
abstract class VodScreens : AppTest() {

    /** Signs in and taps the drawer's [entry] (the demo user's menu is in Finnish); returns the screen it opens. */
    fun <T : Activity> openFromDrawer(entry: String, cls: Class<T>): ActivityController<T> {
        drawer(startSignedIn()).tap(entry)
        // started yields the intent that the drawer tap launched, and launching that intent builds
        // the screen; if nothing was started, the !! fails.
        return launch(cls, started(cls)!!)
    }

    /** Signs in, then opens [cls] as a drawer entry with these [settings] would (the stub's menu has none such). */
    fun <T : Activity> openWithMenuSettings(cls: Class<T>, vararg settings: Pair<String, String>): ActivityController<T> {
        startSignedIn()
        val bundle = Bundle()
        settings.forEach { bundle.putString(it.first, it.second) }
        // The settings travel as string extras inside a single bundle stored under
        // "activity_settings_array".
        val intent = Intent(app, cls).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("activity_settings_array", bundle)
        return launch(cls, intent)
    }

    /** The terms ("type=term/logic") of every media query the app has posted, in order. */
    fun queries(): List<List<String>> = server.bodies("/api/media/query").map { body ->
        ObjectMapper().readTree(body)["query"]["terms"].map { it["type"].asText() + "=" + it["term"].asText() + (it["logic"]?.let { l -> "/" + l.asText() } ?: "") }
    }

    /** Opens the movies menu entry and taps [title] in the grid; returns the details screen it opens. */
    fun openMovie(title: String): Activity {
        val movies = openFromDrawer("Elokuvat", MovieActivity::class.java).get()
        tapText(movies, title)
        // followStarted gives null when tapping the grid started nothing, and the !! then fails
        // here.
        val details = followStarted(movies)!!.get()
        waitForText(details, title)
        return details
    }

    /** The details page shown now: the pager resumes only its current page (null while it rebuilds them). */
    fun page(details: Activity): View? = (details as FragmentActivity).supportFragmentManager.fragments
        .firstOrNull { it is MediaDetailFragment<*> && it.isResumed }?.view

    /**
     * The idleUntil result is returned but not asserted, so callers rely on their own check or on
     * a later lookup failing.
     */
    fun waitForText(a: Activity, text: String) = idleUntil { findText(a.window.decorView, text) != null }

    /** Taps the item showing [text] (its nearest clickable parent). */
    fun tapText(a: Activity, text: String) {
        waitForText(a, text)
        // When the text is missing, the error lists the screen's texts, showing what was there
        // instead.
        var v: View? = findText(a.window.decorView, text) ?: throw AssertionError("No \"$text\" on ${a.javaClass.simpleName}: ${screenTexts(a)}")
        // Climbs to the nearest clickable ancestor, because the text view itself is often not the
        // click target; if none is clickable, the !! fails.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * Returns null when no dialog was shown or when the latest one is not an AlertDialog.
     */
    fun latestAlert(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /**
     * Collects a dialog's visible, non-blank texts in tree order. Hidden subtrees are skipped, and
     * edit fields are left out so typed input is not taken for a label.
     */
    fun dialogTexts(d: Dialog): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v !is EditText && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        return out
    }

    /** Types [value] into the dialog's field and presses the dialog's [button]. */
    fun answer(d: AlertDialog, value: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        // Returns the first EditText found depth first, or null when the dialog has none.
        fun edit(v: View): EditText? {
            if (v is EditText) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) edit(v.getChildAt(i))?.let { return it }
            return null
        }
        edit(d.window!!.decorView)!!.setText(value)
        // The button is pressed only after the text is set, so the dialog's listener reads the
        // typed value.
        d.getButton(button).performClick()
    }
}

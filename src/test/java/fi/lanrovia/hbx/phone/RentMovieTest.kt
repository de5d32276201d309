/*
 * Drives the rent flow on a movie's details page and checks what the purchase POST carried. Each
 * test opens the PIN dialog with the buy button, answers it, waits for a toast and reads the
 * "credentials" object of the last purchase body. Marking the purchase paid on the stub server
 * then lets the positive button of the same, still open dialog finish the rental, and the page
 * swaps Rent for Watch.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fasterxml.jackson.databind.ObjectMapper
import fi.lanrovia.hbx.api.client.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Rent a movie on its details page with the PIN or a voucher; billing decides. */
class RentMovieTest : VodScreens() {
    /**
     * Request path of the vd-2 purchase; server.lastBody(purchase) gives its latest body, or null
     * when nothing was posted.
     */
    private val purchase = "/api/media-vods/vd-2/purchase"

    private fun rentDialog(details: Activity): AlertDialog {
        page(details)!!.findViewById<View>(R.id.button_buy).performClick()
        // Waits until the newest alert is showing, so latestAlert()!! returns the dialog this tap
        // opened.
        assertTrue(idleUntil { latestAlert()?.isShowing == true })
        return latestAlert()!!
    }

    /** Waits for the app's toast [text] (other screens' toasts may come and go meanwhile). */
    private fun toasted(text: String) = idleUntil { ShadowToast.showedToast(text) }

    /** The page now offers Watch in place of Rent. */
    private fun rented(details: Activity) = page(details)?.let {
        // Rented means Watch is VISIBLE and Rent is GONE; when there is no page yet, the elvis
        // gives false.
        it.findViewById<View>(R.id.button_watch).visibility == View.VISIBLE && it.findViewById<View>(R.id.button_buy).visibility == View.GONE
    } ?: false

    /**
     * readTree parses the last purchase body; ["credentials"] is null when the key is absent.
     */
    private fun credentials() = ObjectMapper().readTree(server.lastBody(purchase))["credentials"]

    @Test fun pinRentalIsRefusedWhileUnpaidAndSucceedsOncePaid() {
        val details = openMovie("The Long Harbour")
        val pin = rentDialog(details)
        assertTrue(dialogTexts(pin).any { it.contains("3.99 €") })
        answer(pin, "1234")
        assertTrue(toasted("Payment required: Rental 48 h (3.99 €) for The Long Harbour has not been paid"))
        // A PIN rental sends an "assertion" field; the voucher test checks for a "voucher" field
        // and no assertion.
        assertTrue(credentials().has("assertion"))
        // A refused payment leaves the dialog open, so the positive button can retry once the
        // purchase is paid.
        assertTrue(pin.isShowing)

        // Payment is marked per id: vd-2 for the PIN rental, pd-1 for the voucher rental.
        server.markPurchasePaid("vd-2")
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { !pin.isShowing && rented(details) })
        val left = page(details)!!.findViewById<View>(R.id.movie_service_time_left_title).parent as ViewGroup
        // The remaining time is the second child of the row holding the time-left label.
        assertTrue((left.getChildAt(1) as TextView).text.startsWith("47 hours"))
    }

    @Test fun voucherRentalPostsTheVoucherAndBillingDecides() {
        val details = openMovie("The Long Harbour")
        val pin = rentDialog(details)
        pin.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button replaces the PIN dialog with the voucher dialog, so the wait needs a
        // different alert and the PIN dialog gone.
        assertTrue(idleUntil { latestAlert() !== pin && !pin.isShowing })
        val voucher = latestAlert()!!
        assertTrue(dialogTexts(voucher).any { it.contains("3.99 €") })
        answer(voucher, "GIFT-42")
        assertTrue(toasted("Payment required: Rental 48 h (3.99 €) for The Long Harbour has not been paid"))
        assertEquals("GIFT-42", credentials()["voucher"].asText())
        assertFalse(credentials().has("assertion"))

        server.markPurchasePaid("pd-1")
        voucher.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { !voucher.isShowing && rented(details) })
    }

    @Test fun wrongPinShowsTheServersRefusalAndAnEmptyPinIsNotSent() {
        val details = openMovie("The Long Harbour")
        val pin = rentDialog(details)
        // An empty PIN is refused by the app itself: the wrong-PIN string is toasted and
        // assertNull proves no purchase was posted.
        answer(pin, "")
        assertTrue(toasted(details.getString(R.string.error_wrong_pin_code)))
        assertNull(server.lastBody(purchase))

        // The purchase is paid first, so the refusal that follows can only come from the PIN.
        server.markPurchasePaid("vd-2")
        answer(pin, "0000")
        // This is the server's own message, unlike the app string toasted for the empty PIN.
        assertTrue(toasted("Wrong PIN"))
        assertTrue(pin.isShowing)
        assertFalse(rented(details))
    }
}

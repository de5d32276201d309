/*
 * Builds an alert dialog around a vertical layout of one or two text fields, configured through
 * chainable setters that write into the fragment arguments before it is shown. onCreateDialog
 * reads those arguments and creates the fields, then either onOk or onCancel turns the outcome
 * into a result. sendResult calls the target fragment's onActivityResult directly instead of going
 * through any result API. voucherView stays null unless the voucher flag was set, and every read
 * of it allows for that.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService

/**
 * Asks for a PIN code and, when the voucher is enabled, optionally a voucher code instead. The
 * answer goes to the target fragment's onActivityResult with the target request code: OK gives
 * RESULT_OK with the extra "pin", or "voucherCode" when only a voucher code was entered; cancel or
 * back gives RESULT_CANCELED.
 */
class PinDialogFragment : DialogFragment() {

    private lateinit var pinView: EditText
    /**
     * Null when the voucher field is off; onOk then treats the voucher code as empty.
     */
    private var voucherView: EditText? = null

    /**
     * The texts are kept in the arguments so they survive recreation.
     */
    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    /**
     * Each setter returns this so the calls can be chained; values are read in onCreateDialog, so
     * they must be set before the dialog is created.
     */
    fun setTitle(title: CharSequence): PinDialogFragment {
        args.putCharSequence(KEY_TITLE, title)
        return this
    }

    fun setDescription(description: String): PinDialogFragment {
        args.putString(KEY_DESCRIPTION, description)
        return this
    }

    fun enableVoucher(enable: Boolean): PinDialogFragment {
        args.putBoolean(KEY_VOUCHER, enable)
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val padding = resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // The same padding is applied left and right, none at top and bottom.
        layout.setPadding(padding, 0, padding, 0)

        // A numeric password field hides the PIN as it is typed.
        pinView = EditText(context)
        pinView.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        pinView.hint = StringService.getText(context, R.string.title_pin_dialog)
        layout.addView(pinView)

        // A missing flag counts as false, so the voucher field appears only after
        // enableVoucher(true).
        if (args.getBoolean(KEY_VOUCHER, false)) {
            voucherView = EditText(context).also {
                it.inputType = InputType.TYPE_CLASS_TEXT
                it.hint = StringService.getText(context, R.string.title_voucher_dialog)
                layout.addView(it)
            }
        }

        // The title and description are read as stored and are null when their setters were never
        // called. The negative button cancels instead of dismissing, so it goes through onCancel
        // and gives the same RESULT_CANCELED as the back key.
        return AlertDialog.Builder(context)
                .setTitle(args.getCharSequence(KEY_TITLE))
                .setMessage(args.getString(KEY_DESCRIPTION))
                .setView(layout)
                .setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
                .setNegativeButton(StringService.getText(context, R.string.general_cancel)) { dialog, _ -> dialog.cancel() }
                .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        sendResult(Activity.RESULT_CANCELED, null)
    }

    /**
     * A PIN wins over a voucher code; the voucher code is sent only when the PIN was left empty.
     */
    private fun onOk() {
        val pin = pinView.text.toString()
        val voucherCode = voucherView?.text?.toString().orEmpty()
        val data = Intent()
        // Example: an empty PIN with voucher "X1" sends voucherCode; PIN "1234" with any voucher
        // sends pin; both empty sends an empty pin.
        if (pin.isEmpty() && voucherCode.isNotEmpty()) {
            data.putExtra("voucherCode", voucherCode)
        } else {
            data.putExtra("pin", pin)
        }
        sendResult(Activity.RESULT_OK, data)
    }

    private fun sendResult(resultCode: Int, data: Intent?) {
        // With no target fragment the result is not delivered anywhere.
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_VOUCHER = "voucher"
    }
}

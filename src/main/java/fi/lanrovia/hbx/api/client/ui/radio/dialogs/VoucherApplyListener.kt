/*
 * Click handler for a voucher dialog. It reads the entered code and rejects an empty one with a
 * centered toast. Otherwise it writes the code into the purchase form and passes the form and the
 * dialog to the activity for submission.
 */
package fi.lanrovia.hbx.api.client.ui.radio.dialogs

import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.google.common.base.Strings
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm

class VoucherApplyListener(private val activity: MovieDetailActivity,
                           private val codeInput: AppCompatEditText,
                           private val form: PurchaseIntentForm,
                           private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val cvc = codeInput.text.toString()
        // Only the empty case is rejected, so input made only of whitespace is still submitted.
        if (Strings.isNullOrEmpty(cvc)) {
            val toast = Toast.makeText(activity,
                    StringService.getText(activity.context, R.string.error_invalid_voucher_code), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return
        }
        // Apply the cvc
        form.voucherCode = cvc
        // The product index is reset to 0 along with the code before submission.
        form.selectedProduct = 0
        activity.sendPurchaseForm(dialog, form, R.id.async_task_purchase_form_submit)
    }
}

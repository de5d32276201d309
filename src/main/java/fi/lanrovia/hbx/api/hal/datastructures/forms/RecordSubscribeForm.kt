/*
 * Subscription form that adds only a public clone and an option-selection check to IntentForm.
 * validateFormData logs and rejects when selectedOptionIndex is outside options, for example -1,
 * and otherwise defers to the parent checks.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class RecordSubscribeForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)),  Cloneable {
    public override fun clone(): Any {
        return super<IntentForm>.clone()
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        return if (selectedOptionIndex >= 0 && selectedOptionIndex < options.size) {
            super.validateFormData(jsonData)
        } else {
            Log.e(TAG, "Selected option is invalid: $selectedOptionIndex")
            false
        }
    }

    companion object {
        private val TAG = RecordSubscribeForm::class.java.simpleName
    }

}

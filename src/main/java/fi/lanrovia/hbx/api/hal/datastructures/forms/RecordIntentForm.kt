/*
 * Recording form that reads its required post fields from the schema's mediaTargetAction
 * definition and remembers the first network-type option. Options are built as RecordOption
 * through the createOptionFrom override. validateFormData checks that every required key is
 * present and that selectedOptionIndex lies inside formData.options; it does not call the parent's
 * validation.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log
import com.google.common.base.Optional
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class RecordIntentForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)),
    Cloneable {

    /**
     * Stays empty when the schema or its definitions are missing, so no keys are then required.
     */
    private var requiredFields = emptyList<String>()
    val networkOption: Optional<RecordOption>

    init {
        with(formRR.getValue("schema", emptyMap<String, Any>()) as Map<*, *>?) {
            this?.apply {
                with(this["definitions"] as Map<*, *>?) {
                    this?.apply {
                        // Once definitions exist, mediaTargetAction and its required list must
                        // also exist, or the casts throw.
                        requiredFields = ((this["mediaTargetAction"] as Map<String, *>)["required"] as List<String>).toList()
                    }
                }
            }
        }

        fun isNetwork(option: RecordOption) = (option.type == Option.Type.NETWORK)
        // Absent when no RecordOption has the NETWORK type.
        networkOption = Optional.fromNullable(formData.options
                                                      .filterIsInstance<RecordOption>()
                                                      .firstOrNull(::isNetwork))
    }

    public override fun clone(): Any {
        // Makes IntentForm's clone public; the super qualifier selects IntentForm's
        // implementation.
        return super<IntentForm>.clone()
    }

    override fun createOptionFrom(optionMap: Map<*, *>): Option {
        return RecordOption(optionMap)
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        requiredFields?.let { fields ->
            fields.forEach { key ->
                if (!jsonData.containsKey(key)) {
                    Log.e(TAG, "Missing required field in form post: $key")
                    // The first missing key rejects the post.
                    return false
                }
            }
            // With 3 options, index 2 passes and 3 or -1 fails.
            if (selectedOptionIndex >= 0 && selectedOptionIndex < formData.options.size) {
                return true
            }
            Log.e(TAG, "Selected option is invalid: $selectedOptionIndex")
            return false
        }
        return false
    }

    companion object {
        private val TAG = RecordIntentForm::class.java.simpleName
    }

    class RecordOption(properties: Map<*, *>) : IntentForm.Option(properties)
}

/*
 * A serializable HAL intent form that preselects its first option as soon as it is built.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import java.io.Serializable

class CastIntentForm(formRR: ReadableRepresentation) : IntentForm(fromReadableRepresentation(formRR)), Serializable {

    init {
        selectedOptionIndex = 0
    }
}

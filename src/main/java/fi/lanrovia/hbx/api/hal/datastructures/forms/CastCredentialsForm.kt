/*
 * A serializable HAL intent form whose single-choice options sit under the device key, with the
 * first option preselected on construction.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import java.io.Serializable

class CastCredentialsForm(formRR: ReadableRepresentation) : IntentForm(fromReadableRepresentation(formRR)),
    Serializable {
    override val singleOptionsKey: String
        get() = "device"

    init {
        selectedOptionIndex = 0
    }
}

package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper
import java.io.Serializable

class ProvisionDeviceForm(
        formRR: ReadableRepresentation
) : IntentForm(IntentForm.fromReadableRepresentation(formRR)), Serializable {

    companion object {

        const val PROPERTY_DEVICE : String = "device"

        const val PROPERTY_IDENTIFIER : String = "identifier"

    }

    override val singleOptionsKey : String
        get() = PROPERTY_DEVICE

    /**
     * Runs after the base init has filled the options, so index 0 assumes at least one device
     * option. With none, reading selectedOption fails with an index error.
     */
    init {
        selectedOptionIndex = 0
    }

    var identifier : String? = null

    override fun toFormString() : String? {
        val jsonForm = HashMap<String, Any>().apply {
            putAll(formData.template)

            // Always writes the device value, without the null check the base class makes,
            // because index 0 is preset.
            put(singleOptionsKey, selectedOption!!.value)
        }

        identifier?.let { jsonForm.put(PROPERTY_IDENTIFIER, it) }

        validateFormData(jsonForm)

        val mapper = JsonHelper.getObjectMapper()

        return try {
            mapper.writeValueAsString(jsonForm)
        } catch (exception: JsonProcessingException) {
            exception.printStackTrace()

            ""
        }
    }
}

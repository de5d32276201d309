/*
 * Builds the registration body for a cast device. The template is copied, and the caller-set name
 * and model are added, along with the selected option's value under "platform". The result is
 * serialised with the shared Jackson mapper. The selection starts at -1, so toFormString returns
 * null until an option with a non-null value is selected.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper

class RegisterCastDeviceForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)), java.io.Serializable {

    var name: String = ""
    var model: String = ""

    override val singleOptionsKey: String
        get() = "platform"

    init {
        selectedOptionIndex = -1
    }

    override fun toFormString(): String? {
        val data = HashMap<String, Any?>()
        data.putAll(formData.template)
        data["name"] = name
        data["model"] = model
        // getOrNull yields null for -1 or any index beyond the list, which leads to the null
        // return below.
        options.getOrNull(selectedOptionIndex)?.apply {
            val option = value
            option?.apply {
                data["platform"] = option

                validateFormData(data)

                val mapper = JsonHelper.getObjectMapper()
                var str: String? = null

                try {
                    str = mapper.writeValueAsString(data)
                } catch (e: JsonProcessingException) {
                    e.printStackTrace()
                }
                return str
            }
        }
        return null
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        // Length bounds: the name must have 1 to 50 characters, the model 1 to 80.
        if (name.length == 0 || name.length > 50) return false
        if (!DEVICE_NAME_PATTERN.matches(name)) {
            Log.e("validateForm", "Device name does not match $DEVICE_NAME_PATTERN")
            return false
        }
        if (model.length == 0|| model.length > 80) return false
        return super.validateFormData(jsonData)
    }

    companion object {
        /**
         * Allows letters of any script, digits, space and _-.,:; characters. An empty name matches
         * this pattern, but the length check already rejects it.
         */
        private val DEVICE_NAME_PATTERN = Regex("[\\p{L}0-9 _\\-.,:;]{0,50}")
    }
}

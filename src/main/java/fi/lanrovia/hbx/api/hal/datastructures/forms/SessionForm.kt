/*
 * Form for a session action whose kind comes from formData.type: bookmark, expire or extend.
 * toFormString copies the template and adds the caller-set value, under "length" for extend or
 * "position" for bookmark and expire. An unrecognised type adds nothing. The map is then
 * serialised with the shared Jackson mapper, giving null on failure.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper

class SessionForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)), java.io.Serializable {

    internal enum class SessionFormType {
        EXTEND, BOOKMARK, EXPIRE
    }

    /**
     * Sent as a string, so it must be set before toFormString is called.
     */
    var value: String? = null
    private var formType: SessionFormType? = null

    init {
        // The checks run in order, so a type containing both "bookmark" and "extend" becomes
        // BOOKMARK.
        formType = when {
            formData.type.contains("bookmark") -> SessionFormType.BOOKMARK
            formData.type.contains("expire") -> SessionFormType.EXPIRE
            formData.type.contains("extend") -> SessionFormType.EXTEND
            else -> null
        }
    }

    override fun toFormString(): String? {
        // Returns null until a value has been set.
        value?.apply {
            val data = HashMap<String, Any?>()
            data.putAll(formData.template)

            formType?.let {
                when (it) {
                    SessionFormType.EXTEND -> data["length"] = value!!
                    SessionFormType.BOOKMARK, SessionFormType.EXPIRE -> data["position"] = value!!
                }
            }
            validateFormData(data)
            val mapper = JsonHelper.getObjectMapper()

            var str: String? = null

            try {
                str = mapper.writeValueAsString(data)
            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }

            // Null here means serialisation failed.
            return str
        }

        return null
    }

    override fun validateFormData(jsonData: Map<String, Any?>): Boolean {
        // An empty value fails before the parent's checks run.
        return !value.isNullOrEmpty() && super.validateFormData(jsonData)
    }


    companion object {
        const val HAL_KEY_BOOKMARK_FORM = "xrtv:bookmark-form"
        const val HAL_KEY_EXTEND_FORM = "xrtv:extend-form"
        const val HAL_KEY_EXPIRE_FORM = "xrtv:expire-form"
    }
}

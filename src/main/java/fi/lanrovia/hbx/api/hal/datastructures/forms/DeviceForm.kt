/*
 * Collects validated device property values and renders them as a JSON Patch array. setProperty
 * checks each value against the pattern and maxlength rules stored with that property in the form
 * and keeps the accepted values. toFormString then turns every kept value into one add operation,
 * in insertion order.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log

import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.JsonHelper

import java.io.Serializable
import java.util.LinkedList

class DeviceForm(formRR: ReadableRepresentation) : IntentForm(fromReadableRepresentation(formRR)), Serializable {
    /**
     * Accepted values keyed by property name; setting the same property again replaces its value
     * but keeps its first position.
     */
    private val propertyValues: MutableMap<String?, String?> = LinkedHashMap<String?, String?>()

    enum class PatchType { JSON_PATCH }

    init {
        if (formData.type.contains("json-patch+json")) {
            val patchType = PatchType.JSON_PATCH
        }
    }

    override fun toFormString(): String? {
        // JSON Patch document with one "add" operation per set property
        val js: MutableList<Map<String?, String?>> = LinkedList<Map<String?, String?>>()

        for (entry in propertyValues.entries) {
            val key = entry.key
            val value = entry.value

            // The property's own path field is used as the patch path when the form gives one;
            // otherwise the key becomes a JSON Pointer, so name gives /name.
            val prop = mProperties[key] as Map<String?, Any?>?

            var path: String? = prop?.get("path") as String?

            if (path == null) path = "/$key"

            js.add(mutableMapOf("op" to "add", "path" to path, "value" to value))
        }

        if (propertyValues.isEmpty()) Log.w(TAG, "Form data not set!")

        val mapper = JsonHelper.getObjectMapper()

        var jsonString: String? = null

        try {
            jsonString = mapper.writeValueAsString(js)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
        }

        // Null when Jackson fails to serialize the list; with no properties set the result is the
        // string [].
        return jsonString

    }

    /**
     * Returns false for a property the form does not declare, or for a value the pattern rejects;
     * the pattern must match the whole value, not just part of it.
     */
    fun setProperty(property: String, value: String): Boolean {
        val map = mProperties[property] as Map<String?, Any?>?
        if (map != null) {
            val pattern = map[VALIDATION_PATTERN] as String?

            if (pattern != null && !Regex(pattern).matches(value)) {
                return false
            }

            val maxLength = map[VALIDATION_MAX_LENGTH] as Int?

            if (maxLength != null) {
                var string: String = value

                // Values over the limit are cut rather than rejected, e.g. maxlength 4 turns
                // abcdef into abcd.
                if (string.length > maxLength) string = string.substring(0, maxLength)

                propertyValues[property] = string
            }
            else
                propertyValues[property] = value

            return true
        }

        return false
    }

    companion object {
        const val PROPERTY_NAME = "name"

        const val PROPERTY_MAC = "mac"
        const val PROPERTY_MODEL = "model"
        const val PROPERTY_FIRMWARE = "firmware"

        const val VALIDATION_PATTERN = "pattern"
        const val VALIDATION_MAX_LENGTH = "maxlength"

    }
}

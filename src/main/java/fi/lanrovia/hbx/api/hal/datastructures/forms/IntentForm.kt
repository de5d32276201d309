/*
 * Wraps a form read from a HAL representation so a caller can pick one of its options and turn the
 * result into a JSON body or URL-encoded post data. The companion parses the representation into
 * IntentFormData, and the base init then fills that data's options list from the properties entry
 * named by singleOptionsKey, using createOptionFrom. Because that init runs during base
 * construction, subclasses can change the key and the option type through overrides. toFormString
 * merges the template with the selected option's value and serialises it. IntentFormData carries
 * the parsed state and can be passed through an Android Parcel.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.JsonHelper
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Base class for intent forms
 */
abstract class IntentForm(
        // the parsed form data
        val formData: IntentFormData
) : Serializable, Cloneable {

    companion object {

        val TAG : String = IntentForm::class.java.simpleName

        const val KEY_TEMPLATE : String = "template"

        const val KEY_OPTIONS : String = "options"

        fun fromReadableRepresentation(formRR: ReadableRepresentation): IntentFormData {

            // A missing or non-map template becomes an empty map, so later merges and validation
            // simply have no keys to check.
            val template = formRR.getValue(IntentForm.KEY_TEMPLATE, null).asMapOfType<String, Any>() ?: emptyMap()

            // method, href and type must be present strings; otherwise the cast fails and no form
            // is built.
            val method = formRR.getValue("method") as String

            val href = formRR.getValue("href") as String

            val type = formRR.getValue("type") as String

            val properties = formRR.getValue("properties").asMapOfType<String, Map<Any, Any>>() ?: emptyMap()

            Log.d(TAG, "template = $template, href = $href, type = $type, method = $method, properties = $properties")

            return IntentFormData(template = template, type = type, method = method,
                    href = href, properties = properties)
        }
    }


    /**
     * -1 means nothing selected; the getter below treats any negative index as no selection.
     */
    var selectedOptionIndex : Int = -1

    open val options : List<Option>
        get() = formData.options

    open val singleOptionsKey : String
        get() = "target"

    /**
     * Null until an option is chosen; setSelectedOption keeps the index within the bounds of the
     * options list. Only an option of this form's own list can be set.
     */
    var selectedOption : Option?
        get() =  if(selectedOptionIndex < 0) {
                    null
                } else {
                    formData.options[selectedOptionIndex]
                }
        set(option) {
            // Lookup uses equals, and Option does not override it, so only the very instance held
            // in this form's list is found.
            val i : Int = formData.options.indexOf(option)
            if(i < 0) throw IllegalArgumentException("The selected target is not present in this form.")

            setSelectedOption(i)
        }

    val mProperties : Map<String, Map<*, *>>
        get() = formData.properties

    val href : String
        get() = formData.href

    val type : String
        get() = formData.type

    val method : String
        get() = formData.method



    /**
     * Options come from a properties entry such as {"target": {"options": [{"label": "network",
     * "value": "n1"}]}}, which gives one Option of type NETWORK. A missing key or a non-list
     * "options" gives an empty list.
     */
    init {
        // builds the selectable options from the "options" list under the single options key
        formData.options = formData.properties[singleOptionsKey]?.let { optionProperties ->
            optionProperties[KEY_OPTIONS].asListOfType<Map<*, *>>().map(::createOptionFrom)
        } ?: emptyList()
    }



    fun setSelectedOption(option : Int) {
        if(option < 0 || option >= formData.options.size) throw IndexOutOfBoundsException("Invalid option index selected")
        selectedOptionIndex = option
    }

    /**
     * Object.clone copies fields one by one, so the clone shares the same formData and options
     * with this form.
     */
    public override fun clone() : Any {
        return super.clone()
    }

    open fun createOptionFrom(optionMap : Map<*, *>) : Option {
        return Option(optionMap)
    }

    open fun toFormString() : String? {

        // The selected value is put after the template is copied, so it replaces any template
        // entry under the same key. For example, template {"target": "", "x": 1} with selected
        // value "d1" becomes {"target": "d1", "x": 1}.
        val jsonForm = HashMap<String, Any>().apply {
            putAll(formData.template)

            selectedOption?.let {
                put(singleOptionsKey, it.value)
            }
        }

        // The returned Boolean is not used here; a missing template key only produces a log
        // warning.
        validateFormData(jsonForm)

        val mapper = JsonHelper.getObjectMapper()

        return try {
                mapper.writeValueAsString(jsonForm)
            } catch (exception: JsonProcessingException) {
                exception.printStackTrace()

                ""
            }
    }

    fun putMapToForm(jsonForm: Map<String, Any?>, postData: StringBuilder) {

        // For example, {"a b": 1, "c": "x&y"} with an empty builder gives "a+b=1&c=x%26y". A null
        // value is written as "null". A '&' is added whenever the builder already holds text,
        // including text from before this call.
        jsonForm.onEach { (key, value) ->

            if (postData.isNotEmpty()) {
                postData.append('&')
            }

            kotlin.runCatching {

                postData.append(
                        URLEncoder.encode(key, "UTF-8")
                ).append('=').append(
                        URLEncoder.encode(value.toString(), "UTF-8")
                )

            }.getOrElse { e ->
                if (e is UnsupportedEncodingException) {
                    Log.w(TAG, e.message ?: "")
                } else {
                    throw e
                }
            }
        }
    }

    fun putMapToFormNotEncoded(jsonForm: Map<String, Any>, postData: StringBuilder) {

        jsonForm.onEach { (key, value) ->

            if (postData.isNotEmpty()) {
                postData.append('&')
            }

            // Keys and values are appended raw, so any '&' or '=' inside them is not escaped.
            postData.append(key)
                    .append('=')
                    .append(value)
        }
    }

    override fun toString() : String {
        return toFormString() ?: ""
    }

    open fun validateFormData(jsonData : Map<String, Any?>) : Boolean {
        // any stops at the first missing template key, so only that one is logged. For example,
        // template keys {a, b} with data {a} returns false after warning about b.
        return ! formData.template.keys.any { k ->
                !jsonData.containsKey(k) && run {
                                                Log.w(TAG, "Form data does not contain template key: $k")
                                                true
                                            }
                }
    }

    data class IntentFormData(
            val template : Map<String, Any>,
            val href : String,
            val type : String,
            val method : String,
            val properties : Map<String, Map<Any, Any>>
            ) : Serializable, Parcelable {

        /**
         * This is kept outside the constructor, so it is not part of the data class's equals,
         * hashCode or copy. It is filled by IntentForm's init or by createFromParcel.
         */
        var options : List<Option> = emptyList()

        companion object CREATOR : Parcelable.Creator<IntentFormData> {
            // Values must be read in the same order writeToParcel writes them: template, href,
            // type, method, properties, then options.
            override fun createFromParcel(parcel: Parcel): IntentFormData =

                IntentFormData(
                        mutableMapOf<String, Any>().also { parcel.readMap(it, null) },
                        parcel.readString() as String,
                        parcel.readString() as String,
                        parcel.readString() as String,
                        mutableMapOf<String, Map<Any, Any>>().also { parcel.readMap(it, null) }
                ).also { data ->

                    data.options = mutableListOf<Option>().also { parcel.readList(it, null) }
                }


            override fun newArray(size: Int): Array<IntentFormData?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {

            parcel.writeMap(template)
            parcel.writeString(href)
            parcel.writeString(type)
            parcel.writeString(method)
            parcel.writeMap(properties)
            parcel.writeList(options)
        }
    }

    /**
     * label and value must be strings present in the map, or construction fails. href may be
     * absent.
     */
    open class Option(properties : Map<*, *>) : Serializable {

        companion object {

            const val LABEL_NETWORK : String = "network"

            const val KEY_LABEL : String = "label"

            const val KEY_VALUE : String = "value"

            const val KEY_HREF : String = "href"
        }


        enum class Type { NETWORK, DEVICE }


        val label = properties[KEY_LABEL] as String

        val value = properties[KEY_VALUE] as String

        val href = properties[KEY_HREF] as String?

        val type = if(LABEL_NETWORK == label) {
                        Type.NETWORK
                    } else {
                        Type.DEVICE
                    }

    }
}

/**
 * Returns this as a list of [T], dropping elements of other types, or an empty list if this is not a list.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Any?.asListOfType(): List<T> {
    if (this !is List<*>) return emptyList()
    // The original list is returned as is when every element matches. Otherwise a filtered copy is
    // returned, so [m1, "x", m2] becomes [m1, m2].
    return if (all { it is T }) this as List<T> else filterIsInstance<T>()
}

/**
 * Returns this as a map of [K] to [V], dropping entries of other types, or null if this is not a map.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified K, reified V> Any?.asMapOfType(): Map<K, V>? {
    if (this !is Map<*, *>) return null
    // The original map is returned when every entry matches. Otherwise a filtered copy keeps only
    // the matching entries, after a warning is logged.
    if (all { (key, value) -> key is K && value is V }) return this as Map<K, V>
    Log.w("asMapOfType", "Type check failed, filtering map content")
    return filter { (key, value) -> key is K && value is V } as Map<K, V>
}

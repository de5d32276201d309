package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import android.util.Log

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.StringService

import org.joda.time.Period
import org.joda.time.format.ISOPeriodFormat
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

/**
 * A product of the HAL+ resource whose link name may carry an ISO-8601 period after a colon, which
 * becomes its duration.
 */
public class Product : HalResource {
    public var duration: Period? = null
        private set

    private val pricing: Map<String, Any>?
        get() = field

    public fun getFormattedPrice(): String? {
        return this.pricing?.get("formattedPrice") as? String
    }

    @Suppress("UNCHECKED_CAST")
    public constructor(mediaRR: ReadableRepresentation) : super(mediaRR) {
        val name = mediaRR.getValue("name") as String

        val product = resourceLink
        // Only "one-time" products carry a duration; for "one-time:P30D" the second slice "P30D"
        // parses to a 30-day period. Without a colon duration stays null.
        if (product!!.name.startsWith("one-time")) {
            val durationSlice = product.name.split(":".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
            if (durationSlice.size > 1) {
                duration = periodFormatter.parsePeriod(durationSlice[1])
            }
        }

        // Keeps only the entries with String keys and non-null values
        pricing = mediaRR.getValue("pricing")?.let { value ->
            if (value is Map<*, *>) {
                // A cast alone would not check the map's key and value types, so they are checked
                // before the unchecked cast.
                if (value.all { entry -> entry.key is String && entry.value is Any }) {
                    value as Map<String, Any>
                } else {
                    Log.w("asMapOfType", "Type check failed, filtering map content")
                    val filtered = LinkedHashMap<String, Any>()
                    for ((key, entryValue) in value) {
                        if (key is String && entryValue is Any) {
                            filtered[key] = entryValue
                        }
                    }
                    filtered
                }
            } else {
                // A pricing value that is not a map becomes an empty map, while a missing one
                // leaves pricing null.
                emptyMap<String, Any>()
            }
        }
    }

    /**
     *
     * @param context
     * @return Returns the normalized duration as a day string, or an empty string without a duration
     */
    public fun getFormattedDuration(context: Context): String =
        duration?.let { DateFormatHelper.getPeriodDayString(context, it.normalizedStandard()) } ?: ""

    /**
     *
     * @param context
     * @param stringRes The R code for the product title
     * @return Returns the product name followed by the duration in parentheses, if there is one
     */
    public fun getProductName(context: Context, stringRes: Int): String = duration?.let { StringService.getText(context, stringRes) + " (" + DateFormatHelper.getPeriodDayString(context, it.normalizedStandard()) + ")" } ?: StringService.getText(context, stringRes)


    public companion object {
        // Parses standard ISO-8601 periods such as "P1DT2H".
        private val periodFormatter = PeriodFormatterBuilder().append(ISOPeriodFormat.standard()).toFormatter()

        /**
         * Key of the product name in HAL+ resources
         */
        public const val HAL_KEY_NAME: String = "name"

        /**
         * Type for HAL+ resources representing VoD products
         */
        public const val PROFILE_STRING: String = "http://api.vendor.example/a/xrtv/profiles/product/ondemand/"
    }
}

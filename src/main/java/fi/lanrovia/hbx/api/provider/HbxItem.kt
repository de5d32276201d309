/*
 * Base for API-fetched items built on HalResource, holding setting-key names, id prefixes and a
 * helper that splits a comma-separated setting value into a prefixed array.
 */
package fi.lanrovia.hbx.api.provider

import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Base for anything that is fetched from the API and represents a fetchable item
 */
open class HbxItem : HalResource() {
    companion object {
        const val KEY_HEADLINE              = "headline"
        const val KEY_FAVORITE              = "favorite"
        const val KEY_PURCHASED             = "purchased"
        const val KEY_ORDER                 = "order"
        const val KEY_OFFSET                = "offset"
        const val KEY_INTERVAL              = "interval"
        const val KEY_SELECTED_CATEGORIES   = "selectedCategories"
        const val KEY_SELECTED_PROVIDERS    = "selectedProviders"

        const val PREFIX_PROVIDER = "pv-"
        const val PREFIX_CATEGORY = "ct-"

        /**
         * Null or the literal text "null" give an empty array; trailing empty pieces are dropped
         * but inner ones kept, so "12,34," with "pv-" gives ["pv-12","pv-34"], and a null prefix
         * adds nothing.
         */
        fun collectionStringToArrayWithOptionalPrefix(collectionString: String?, aPrefix: String?): Array<String> {
            collectionString ?: return emptyArray()

            if (collectionString == "null")
                return emptyArray()

            val prefix = aPrefix ?: ""
            val stringArray = collectionString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // every element gets the prefix
            return stringArray.map { "$prefix$it" }.toTypedArray()
        }
    }
}

/*
 * Reads a star-scale rating's bounds, step, value and system from the representation's properties,
 * turning numeric strings into BigDecimal so fractional steps such as 0.5 stay exact.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import java.math.BigDecimal

/**
 * Rating of an item on a star scale.
 */

class StarRating(ratingRR: ReadableRepresentation) : HalResource(ratingRR) {

    /**
     * A missing property becomes "0"; a present value must be a String holding a decimal number,
     * or the cast or the BigDecimal parse throws.
     */
    val max         = BigDecimal((ratingRR.properties[MAX_KEY]       ?: "0") as String)
        get
    val min         = BigDecimal((ratingRR.properties[MIN_KEY]       ?: "0") as String)
        get

    val step        = BigDecimal((ratingRR.properties[STEP_KEY]      ?: "0") as String)
        get
    val value       = BigDecimal((ratingRR.properties[VALUE_KEY]     ?: "0") as String)
        get

    val system      = (ratingRR.properties[SYSTEM_KEY]  ?: "")      as String
        get

    companion object {
        const val PROFILE_STRING = "http://api.hbx.fi/a/xrtv/profiles/rating/star/"

        const val MAX_KEY = "max"
        const val MIN_KEY = "min"
        const val STEP_KEY = "step"
        const val VALUE_KEY = "value"
        const val SYSTEM_KEY = "system"
    }

}

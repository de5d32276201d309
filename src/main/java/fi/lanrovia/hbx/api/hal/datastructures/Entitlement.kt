/*
 * Holds one device entitlement read from a HAL representation; fromRR copies three string
 * properties, using an empty string for any that is absent.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

data class Entitlement(val lastEnabled: String,
        val deviceUniqueIdentifier: String,
        val lastRegistered: String) {

    companion object {
        fun fromRR(entitlementRR: ReadableRepresentation): Entitlement {
            val lastEnabled = entitlementRR.getValue("lastEnabled", "") as String
            val lastRegistered = entitlementRR.getValue("lastRegistered", "") as String
            val deviceUniqueIdentifier = entitlementRR.getValue("deviceUniqueIdentifier", "") as String

            // The values are read in a different order from the constructor's parameter order, so
            // arguments are matched by position here.
            return Entitlement(lastEnabled, deviceUniqueIdentifier, lastRegistered)
        }
    }
}

/*
 * Declares a device serial and a suspending auto-provisioning call returning an Entitlement or
 * null.
 */
package fi.lanrovia.hbx.api.hal.ui

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.hal.datastructures.Entitlement

interface ProvisionDelegate {
    val deviceSerial: String
    suspend fun autoProvision(provisioningLinkIn: Link? = null, force: Boolean = false): Entitlement?
}

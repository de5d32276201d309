/*
 * Provisions this device through a HAL service by walking from the service root to a provisionings
 * resource, choosing a supported web provisioning link and reading its entitlements. autoProvision
 * drives the flow, and fetchProvisioningsLink supplies the start link when the caller passes none.
 * submitProvisionForm posts this device's serial in the provision form and parses the reply. The
 * serial is read once and shared by entitlement matching and form submission.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.content.Context

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import com.umee.tv.R

import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.datastructures.Entitlement
import fi.lanrovia.hbx.api.hal.datastructures.forms.ProvisionDeviceForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.mediaplayer.util.Security

class ProvisionDelegateImpl(val context: Context) : ProvisionDelegate {
    /**
     * Security.getSerial runs only on first access to deviceSerial.
     */
    private val deviceSerialLazy = lazy { Security.getSerial(context) }
    override val deviceSerial: String by deviceSerialLazy

    /**
     * Returns null when the root response has no representation or lacks the provisionings link.
     */
    suspend fun fetchProvisioningsLink(): Link? {
        val providersLink = HalAPI.getHal(
                context,
                arrayOf(HttpClientHelper.getServiceUrl(context)))
            .responseRR
            ?.getLinkByRel(context.getString(R.string.xrtv_provisionings))
        return providersLink
    }

    suspend fun submitProvisionForm(entitlementResult: HalAPI.QueryData?): Entitlement? {
        // A null query result returns null without any network request.
        val entitlementResult = entitlementResult ?: return null
        val obj: ReadableRepresentation = entitlementResult.responseRR
                ?.getResourcesByRel(context.getString(R.string.xrtv_provision_device_form))?.firstOrNull()
                ?: return null
        val form = ProvisionDeviceForm(obj)
        // The serial lets the server tie the new entitlement to this device.
        form.identifier = deviceSerial
        return HalAPI.sendFormAsync(context, form)
            .await()
            .responseRR?.let { Entitlement.fromRR(it) }
    }

    override suspend fun autoProvision(provisioningLinkIn: Link?, force: Boolean): Entitlement? {
        // A caller-supplied link wins; if none is given and the fetch also yields null,
        // provisioning stops with null.
        val providersLinkIn = provisioningLinkIn ?: fetchProvisioningsLink() ?: return null
        // Only the supported Verimatrix web provisioning links are used
        val entitlementLink = HalAPI.getHal(context, arrayOf(providersLinkIn.href))
                .responseRR?.getLinksByRel(context.getString(R.string.xrtv_provisioning))
                ?.firstOrNull { it.name in listOf("verimatrix-3.3-web", "verimatrix-4-web") }
        val entitlementResult = entitlementLink?.let {
            HalAPI.getHal(context, arrayOf(it.href))
        }
        // Reuses an existing entitlement only when its device identifier equals this device's
        // serial.
        val entitlement = entitlementResult?.responseRR
                ?.getResourcesByRel(context.getString(R.string.xrtv_entitlement))?.firstOrNull { res ->
                    Entitlement.fromRR(res).deviceUniqueIdentifier == deviceSerial
        }

        // force always submits a new form, even when a matching entitlement exists.
        return when {
            force -> submitProvisionForm(entitlementResult)
            entitlement != null -> {
                Entitlement.fromRR(entitlement) ?: submitProvisionForm(entitlementResult)
            }
            else -> submitProvisionForm(entitlementResult)
        }
    }

    companion object
}

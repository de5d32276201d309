/*
 * Wraps a device representation from a HAL document, reading its deviceId, id and optional name
 * values and its push-intent link at construction. deviceName returns the stored name whole, while
 * name keeps only its first semicolon-separated part; both fall back to deviceId when no name is
 * present.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class DeviceResource (deviceResource: ReadableRepresentation) : HalResource() {

/*------------------------------------------------------------------------
 *
 *  DeviceResource member fields
 *
 */
  private val deviceId = deviceResource.getValue("deviceId") as String
  private val resourceId = deviceResource.getValue("id") as String
  private val resourceName = deviceResource.getValue("name", null) as String?
  val pushLink: Link = deviceResource.getLinkByRel("xrtv:push-intent")

  fun getId(): String  {
    return resourceId
  }

  val deviceName: String
    get() = resourceName ?: deviceId

  val name: String
    get() {
      return if (resourceName == null) {
        deviceId
      }
      else {
        // resource names can be concatenated by a semicolon, the first one is used
        val names = resourceName!!.split(";".toRegex()).dropLastWhile { name -> name.isEmpty() }.toTypedArray()
        // For "Phone;Tablet" this gives "Phone". dropLastWhile removes only trailing empty parts,
        // so a name that starts with a semicolon, such as ";Phone", gives an empty string.
        names[0]
      }
    }

  companion object {
    const val PROFILE_STRING = ""
    private val TAG = DeviceResource::class.java.simpleName
  }
}

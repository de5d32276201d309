/*
 * Declares how subclasses map a profile Link to a HalResource class, or null, and list their type
 * strings.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

abstract class TypeSelector  {

    internal abstract fun getClassTypes(): Array<String>
    internal abstract fun getClassType(profile: Link): Class<out HalResource>?
}

/*
 * Turns a HAL ReadableRepresentation into a typed HalResource by reflection. The one-argument form
 * finds the profile Link, taken from the resource link or else the "profile" rel, asks a shared
 * ClassTypeSelector for the matching class and delegates to the two-argument form. That form
 * invokes the class's constructor that takes a ReadableRepresentation. Missing links, unknown
 * profiles and reflection failures all surface as IllegalStateException.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import java.lang.reflect.InvocationTargetException

class HalObjectInstantiator {

    companion object {

        private val classTypeSelector: ClassTypeSelector = ClassTypeSelector()

        @Throws(IllegalStateException::class)
        fun <T : HalResource> getObjectFromReadableRepresentation(representation: ReadableRepresentation): T {
            // The resource link is preferred; the profile rel is consulted only when it is null.
            val profile = representation.resourceLink
                    ?: representation.getLinkByRel("profile")
            if (profile == null) {
                throw IllegalStateException("Profile link was null:"
                        + representation.toString())
            }
            val classType = classTypeSelector.getClassType(profile)
            if (classType == null) {
                throw IllegalStateException("Class not found for profile: " + profile.profile)
            }

            // Do Kotlin suppression if you see the warning above this function.
            return getObjectFromReadableRepresentation(representation, classType)
        }

        @Throws(IllegalStateException::class)
        fun <T : HalResource> getObjectFromReadableRepresentation(
                representation: ReadableRepresentation, type: Class<*>): T {
            try {
                val constructor = type.getConstructor(ReadableRepresentation::class.java)
                // Do Kotlin suppression if you see the warning above this function.
                val result = constructor.newInstance(representation) as T
                if (result is Media) {
                    // Media results get init() after construction and before they are returned.
                    result.init()
                }
                // return object
                return result
            } catch (e: NoSuchMethodException) {
                // Each reflection failure is rethrown as IllegalStateException with the original
                // as its cause, so callers handle one exception type.
                throw IllegalStateException(e.message, e)
            } catch (e: InvocationTargetException) {
                throw IllegalStateException(e.message, e)
            } catch (e: InstantiationException) {
                throw IllegalStateException(e.message, e)
            } catch (e: IllegalAccessException) {
                throw IllegalStateException(e.message, e)
            }

        }
    }
}

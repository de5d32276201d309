package fi.lanrovia.hbx.api.hal.transform

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * Generic transform for HAL resources.
 * The class of the resulting instance is resolved by [HalObjectInstantiator].
 */
class GenericHalTransform<Type : HalResource> : Transform<Type> {

    override fun apply(input: ReadableRepresentation?): Type? {
        if (input == null) {
            throw IllegalArgumentException(
                    "Input ReadableRepresentation was null".toString())
        }

        // The concrete class is chosen by HalObjectInstantiator, not by Type, so the result type
        // is not checked here.
        return HalObjectInstantiator.getObjectFromReadableRepresentation(input)
    }
}

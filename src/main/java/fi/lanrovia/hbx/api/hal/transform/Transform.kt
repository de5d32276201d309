package fi.lanrovia.hbx.api.hal.transform

import com.google.common.base.Function
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import kotlin.jvm.JvmField

/**
 * Transform which will transform a {@link com.theoryinpractise.halbuilder.api.ReadableRepresentation}
 * instance to a instance of Type.
 * Implementing classes should declare comment stating their thread safety.
 */
interface Transform<Type> : Function<ReadableRepresentation, Type> {
    companion object {
        @JvmField
        val TRANSFORM_NOOP: Transform<ReadableRepresentation> = object : Transform<ReadableRepresentation> {
            override fun apply(input: ReadableRepresentation?): ReadableRepresentation? {
                return input
            }
        }
    }
}

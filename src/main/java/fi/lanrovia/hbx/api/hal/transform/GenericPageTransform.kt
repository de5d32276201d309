/*
 * Wraps a HAL representation into a Page whose items come from the supplied list transform; a null
 * input is rejected before Page.of is reached.
 */
package fi.lanrovia.hbx.api.hal.transform

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.tv.model.Page

/**
 * Generic PageTransform
 */
open class GenericPageTransform<Type>(private val listTransform: ListTransform<Type>) : PageTransform<Type> {

    override fun apply(input: ReadableRepresentation?): Page<Type>? {
        if (input == null) {
            throw IllegalArgumentException(
                    "Input ReadableRepresentation was null".toString())
        }
        return Page.of(input, listTransform)
    }
}

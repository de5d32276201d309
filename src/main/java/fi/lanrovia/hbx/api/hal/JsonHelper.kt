/*
 * Shares one ObjectMapper, created once with default settings, across the app rather than making
 * one per call.
 */
package fi.lanrovia.hbx.api.hal

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Holds the one Jackson mapper the app serialises its request bodies with.
 */
object JsonHelper {

    private val objectMapper = ObjectMapper()

    @JvmStatic
    fun getObjectMapper(): ObjectMapper = objectMapper
}

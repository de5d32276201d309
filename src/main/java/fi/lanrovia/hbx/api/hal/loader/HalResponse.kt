/*
 * Carries the result of one HAL request: the response code, the parsed body if there is one, and
 * an error representation if there is one.
 */
package fi.lanrovia.hbx.api.hal.loader

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class HalResponse<Type> private constructor(val responseCode: Int, val body: Type?, val error: ReadableRepresentation?) {
    companion object {
        
        /**
         * The two-argument factory always leaves the error representation null.
         */
        fun <Type> from(responseCode: Int, body: Type?): HalResponse<Type> {
            return HalResponse(responseCode, body, null)
        }
        
        @JvmStatic
        fun <Type> from(responseCode: Int, body: Type?, error: ReadableRepresentation?): HalResponse<Type> {
            return HalResponse(responseCode, body, error)
        }
    }
}

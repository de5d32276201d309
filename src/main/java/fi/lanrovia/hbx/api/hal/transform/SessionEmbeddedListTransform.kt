/*
 * Extracts Session objects from resources under the session relation, building each one through
 * Session's ReadableRepresentation constructor.
 */
package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.datastructures.Session

class SessionEmbeddedListTransform(context: Context) : ListTransform<Session> {
    private val sessionListTransform: ListTransform<Session>

    init {
        val relation = context.getString(R.string.xrtv_session)
        val sessionTransform = GenericConstructorTransform(Session::class.java)
        sessionListTransform = GenericListTransform(relation, sessionTransform)
    }

    /**
     * Delegates entirely, so a null input throws IllegalArgumentException and a representation
     * with no sessions gives an empty list.
     */
    override fun apply(input: ReadableRepresentation?): List<Session>? {
        return sessionListTransform.apply(input)
    }
}

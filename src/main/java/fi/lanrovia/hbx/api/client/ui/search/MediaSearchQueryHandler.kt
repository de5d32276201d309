/*
 * Lets a search screen pass the user's query text to whichever screen implements this.
 */
package fi.lanrovia.hbx.api.client.ui.search

/**
 * Implemented by screens that can run a free-text media search themselves.
 */
interface MediaSearchQueryHandler {
    fun doSearchQuery(query: String)
}

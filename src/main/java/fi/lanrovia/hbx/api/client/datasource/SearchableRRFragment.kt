/*
 * Lets a search start from a listing's own filter and query link; getQueryLink is nullable, so a
 * caller must handle a listing that offers no link to post to.
 */
package fi.lanrovia.hbx.api.client.datasource

import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter

/**
 * A fragment listing query results that a search can be built on: the search copies the filter
 * and posts it to the query link.
 */
interface SearchableRRFragment {
    fun getFilter(): MediaQueryFilter

    fun getQueryLink(): Link?
}

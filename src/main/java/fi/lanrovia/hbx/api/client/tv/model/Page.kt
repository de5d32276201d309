package fi.lanrovia.hbx.api.client.tv.model

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.transform.ListTransform

import java.util.Objects

/**
 * One page of a paginated list: its number, its size, the links to the neighbouring pages
 * and its elements. Pages are ordered and compared by their number.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Page<Type> private constructor(number : Int, totalElements : Int,
                 items : Collection<Type>?, nextLink: Uri?, previousLink: Uri?, firstLink: Uri?, lastLink: Uri?)
        : Comparable<Page<*>>
{
    companion object
    {
        private val TAG = Page::class.java.simpleName

        fun parseLink(link : Link?) : Uri? = link?.href?.let { Uri.parse(it) }

        fun <Type : Any?> of(rr : ReadableRepresentation, transform : ListTransform<Type>) : Page<Type>
        {
            val data = transform.apply(rr)
            val items : List<Type> = data ?: listOf()

            // Assumes the "page" property is a map with an Int "number"; any other shape throws a
            // cast exception.
            return Page(
                (rr.properties["page"] as Map<*, *>)["number"] as Int,           // current page
                items.size,                                                      // number of entries on page [totalElements]
                items,                                                           // items
                parseLink(rr.getLinkByRel("next")),                        // have a next link?
                parseLink(rr.getLinkByRel("previous")),                    // have a prev link?
                parseLink(rr.getLinkByRel("first")),                       // have a first link?
                parseLink(rr.getLinkByRel("last"))                         // have a last link?
            )
        }
    }

    val number = number
    val totalElements = totalElements

    val next = nextLink
    val previous = previousLink
    val first = firstLink
    val last = lastLink

    /**
     * The elements are copied to a list, so later changes to the source collection are not
     * reflected; null gives an empty list.
     */
    val elements = items?.toList() ?: emptyList<Type>()

        override fun compareTo(another : Page<*>) : Int
        {
            // Subtraction is fine for page numbers, but very far apart values could overflow.
            return this.number - another.number
        }

        /**
         * Equality uses only the number, so two pages with the same number but different items are
         * equal; this matches compareTo and hashCode.
         */
        override fun equals(other : Any?) : Boolean
        {
            if (other == null || other !is Page<*>)
            {
                return false
            }
            return this.number == other.number
        }

        override fun hashCode(): Int
        {
            return Objects.hashCode(this.number)
        }

        override fun toString() = "Page[ number:$number totalElements:$totalElements ]"

}

/*
 * Describes one media category built from a link, a HAL representation, a bare name or a label
 * map. Each constructor sets the type and datalistTerm that its source can supply. Only the
 * representation constructor classifies the category, by matching its lowercased name against the
 * three patterns; the others default to OTHER. Colour, order and level come from the "data" map
 * passed to readMetaData, and categories sort by that order value.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import app.util.helpers.MiscHelpers
import com.google.common.base.CharMatcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import java.util.Locale
import java.util.regex.Pattern

/**
 * Information about a category of media. Can be derived from a Link, a ReadableRepresentation,
 * a name or a map.
 */
open class MediaCategory : Media, Comparable<MediaCategory> {

    companion object {
        val TAG = MediaCategory::class.java.simpleName
        const val PROFILE_STRING = "http://catalog.media.example/a/profiles/media/category/"
        const val PROFILE_STRING_V2 = "http://api.media.example/a/xrtv/profiles/media/category/"
        /**
         * Patterns run against the lowercased name and must match the whole string; each
         * pattern matches names that contain any of its keywords anywhere.
         */
        val SERIES_PATTERN = Pattern.compile(".*serie.*")
        val MOVIE_PATTERN = Pattern.compile(".*(film|movies).*")
        val RECOMMENDED_PATTERN = Pattern.compile(".*(recommended|promoted).*")
    }
////////////////////////////////////////////////////////////////////////

    enum class Type {
        MOVIE,
        SERIES,
        RECOMMENDED,
        OTHER,
    }
////////////////////////////////////////////////////////////////////////

    var color: String? = null
    /**
     * mOrder is the sort key used by compareTo, while color and level are only written by
     * readMetaData.
     */
    var mOrder: Int = 0
    var level = 0
    val type: Type
    final override val datalistTerm: String

    constructor(categoryItem: Link): super(categoryItem) {
        mOrder = 0
        type = Type.OTHER
        // The term is the href segment after the last slash, so ".../category/drama" gives
        // "drama". An href ending in a slash gives an empty term, and one with no slash gives the
        // whole href.
        datalistTerm = categoryItem.href.substring(CharMatcher.`is`('/').lastIndexIn(categoryItem.href) + 1)
    }

    constructor(categoryItem: ReadableRepresentation): super(categoryItem) {
        // mOrder keeps the order_index that readMetaData read during the Media constructor.
        datalistTerm = this.resourceHref!!.substring(CharMatcher.`is`('/').lastIndexIn(this.resourceHref) + 1)
        val lowerTitle = name.lowercase(Locale.getDefault())
        // The checks run in this order, so a name matching several patterns takes the first:
        // "Series and films" becomes SERIES, not MOVIE.
        if (SERIES_PATTERN.matcher(lowerTitle).matches()) {
            type = Type.SERIES
        } else if (MOVIE_PATTERN.matcher(lowerTitle).matches()) {
            type = Type.MOVIE
        } else if (RECOMMENDED_PATTERN.matcher(lowerTitle).matches()) {
            type = Type.RECOMMENDED
        } else {
            type = Type.OTHER
        }
    }

    constructor(name: String): super(name) {
        mOrder = 0
        type = Type.OTHER
        datalistTerm = ""
    }

    /**
     * "label" must hold a String or the cast throws. A missing "datalistTerm" becomes an empty
     * string.
     */
    constructor(categoryItemMap: Map<*, *>): super(categoryItemMap["label"] as String) {
        mOrder = 0
        datalistTerm = categoryItemMap["datalistTerm"] as String? ?: ""
        type = Type.OTHER
    }

    override public fun compareTo(other: MediaCategory): Int {
        // Sorts ascending by mOrder: order 3 against order 5 returns -2, so the first sorts
        // earlier. Equal orders return 0.
        return mOrder - other.mOrder
    }

    override fun readMetaData(metaDataRR: ReadableRepresentation) {
        super.readMetaData(metaDataRR)

        // The "data" value is cast to a String-keyed map without a check, and "order_index" and
        // "level" must hold Ints or their casts throw.
        val metaDataMap = metaDataRR.getValue("data") as Map<String, Any>
        if (metaDataMap.containsKey("color")) {
            // The stored colour is prefixed with "#", so "ff8800" becomes "#ff8800".
            color = MiscHelpers.newBuilder("#").append(metaDataMap["color"]).toString()
        }
        if (metaDataMap.containsKey("order_index")) {
            mOrder = metaDataMap["order_index"] as Int
        } else {
            mOrder = 0
        }
        if (metaDataMap.containsKey("level")) {
            level = metaDataMap["level"] as Int
        }
    }

    override fun toString(): String {
        return name
    }
}

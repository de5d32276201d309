/*
 * Mutable holder of seek bounds; the constructor copies its three arguments into public properties
 * without checking that min is below max.
 */
package fi.lanrovia.hbx.api.mediaplayer.datastructures

/**
 * The interval a seek may reach, in milliseconds. mMaxIsEnd tells that the upper limit is the end
 * of the media rather than a limit of the session.
 */
class SeekLimits(minPos: Int, maxPos: Int, maxIsEnd: Boolean) {
    var mMinPos: Int = minPos
    var mMaxPos: Int = maxPos
    var mMaxIsEnd: Boolean = maxIsEnd
}

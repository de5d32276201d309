/*
 * A media category that also carries its channel list, which stays empty until assigned. It is
 * built from HAL data or from a name.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class ChannelCategory : MediaCategory {
    var channelMediaList: List<ChannelMedia> = emptyList()

    constructor(channelCategoryItem: ReadableRepresentation) : super(channelCategoryItem) {}
    constructor(name: String) : super(name)
}

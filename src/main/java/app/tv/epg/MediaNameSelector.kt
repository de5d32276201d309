package app.tv.epg

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * Selects the name of a channel.
 */
object MediaNameSelector : (ChannelMedia) -> String? {

    /**
     * The name is returned unchanged, including null.
     */
    override fun invoke(channelMedia: ChannelMedia): String? = channelMedia.name
}

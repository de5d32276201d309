/*
 * Uses a program's channel logo as its image. The channel is looked up by id, and when that fails
 * the first result of getChannelsByChannelId is used. The large logo is preferred over the regular
 * one, and the result is scaled CENTER_INSIDE; null means no channel or no logo was found.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.widget.ImageView

import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector.ImageInfo
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import org.koin.core.KoinComponent
import org.koin.core.get

class ProgramChannelImageSelector : ImageSelector<ProgramMedia>, KoinComponent
{
    // Resolved from Koin on first access; the lazy is not synchronized, so that first access
    // should happen on a single thread.
    val channelMediaHolder: ChannelMediaHolder by lazy(mode = LazyThreadSafetyMode.NONE)
    {
        get()
    }

    override fun apply(programMedia: ProgramMedia?): ImageInfo?
    {
        if (programMedia == null)
        {
            return null
        }
        val channelId = programMedia.channelId
        var channel = channelMediaHolder.getChannelById(channelId)
        if (channel == null)
        {
            val channels = channelMediaHolder.getChannelsByChannelId(programMedia.channelId)
            if (!channels.isEmpty())
            {
                // With several matching channels, only the first in the returned list is used.
                channel = channels[0]
            }
        }

        if (channel != null)
        {
            // A null large logo with a regular logo present picks the regular one; when both are
            // null the result is null.
            val logo = (listOfNotNull(channel.channelLogoLargeUri, channel.channelLogoUri).firstOrNull()) ?: null

            if (logo != null)
            {
                return ImageInfo(Uri.parse(logo), ImageView.ScaleType.CENTER_INSIDE)
            }
        }
        return null
    }
}

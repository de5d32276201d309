/*
 * Picks which of the channel holder's filtered lists a screen shows for a numeric mode, with a
 * resource flag deciding whether mode 0 hides channels not playable on this device.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

fun ChannelMediaHolder.getChannelList(context: Context, mode: Int)  : List<ChannelMedia> {
    // Modes outside 0 to 2 fall back to the full filtered list.
    return when (mode) {
        0 -> {
            val onlyPlayables = context.resources.getBoolean(R.bool.show_only_playable_channels_in_epg_list)
            if (onlyPlayables) { this.filteredChannelMediaListPlayableOnDevice } else { this.filteredChannelMediaList }
        }
        1 -> { this.filteredChannelMediaListCatchup }
        2 -> { this.filteredChannelMediaListAutoRecorded }
        else -> { this.filteredChannelMediaList }
    }
}

/*
 * Inflates the channel switcher overlay, choosing the category-filter layout when the
 * uses_channel_category_filters resource is true, and exposes the selector fragment embedded in
 * that layout.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ChannelSwitcherFragment : AbstractOSDFragment() {
    lateinit var channelSelector: ChannelSelector

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val res = inflater.inflate(when (resources.getBoolean(R.bool.uses_channel_category_filters)) {
            true -> R.layout.fragment_channel_category_switcher
            false -> R.layout.fragment_channel_switcher
        }, container, false)

        // Both layouts must contain a child fragment with id channel_selector that implements
        // ChannelSelector; if it is missing or of another type, this cast throws.
        channelSelector = childFragmentManager.findFragmentById(R.id.channel_selector) as ChannelSelector

        return res
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}

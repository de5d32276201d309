/*
 * Defines the contract between a channel picker and its observers. Listeners register and
 * unregister with set-like boolean results and receive the picked ChannelMedia, and the owner can
 * move the focus to a channel before showing the picker.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * A view that lets the user pick a channel; the playback fragment listens to it and switches to
 * the picked channel.
 */
interface ChannelSelector {

    /**
     * Told when the user picks a channel in the selector.
     */
    interface Listener {
        /**
         * Called with the picked channel object itself, not with its position in the selector.
         */
        fun onChannelSelected(channel: ChannelMedia)
    }

    /**
     * Returns true if the listener was not registered before.
     */
    fun addChannelSelectionListener(listener: Listener): Boolean

    /**
     * Returns true if the listener was registered.
     */
    fun removeChannelSelectionListener(listener: Listener): Boolean

    /**
     * Moves the focus to the given channel, so the selector opens on it.
     */
    fun setFocusedChannel(channel: ChannelMedia)
}

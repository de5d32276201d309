package fi.lanrovia.hbx.api.mediaplayer

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/**
 * Suspending wrapper that hands channel media to the controller for loading.
 */
suspend fun resolveMedia(controller: LanroviaPlaybackController, media: ChannelMedia) {
    controller.loadChannelResource(media)
}

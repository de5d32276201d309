/*
 * Changes nothing but getMMode; the guide itself comes from TabloidEpgActivity.
 */
package fi.lanrovia.hbx.api.client.ui.epg

/**
 * Programme guide of the ReTV (auto-recorded) channels: the tabloid guide in mode 2.
 */
class ReTVActivity : TabloidEpgActivity() {
    override fun getMMode() = 2
}

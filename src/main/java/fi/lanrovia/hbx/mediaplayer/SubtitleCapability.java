/*
 * Contract for listing, reading and choosing subtitle tracks as LocalizedAsset values.
 */
package fi.lanrovia.hbx.mediaplayer;

import java.util.List;

public interface SubtitleCapability {
    /**
     * Marks that subtitles are turned off.
     */
    final static int SUBTITLES_DISABLED = -1;

    List<LocalizedAsset> getAvailableSubtitleTracks();

    LocalizedAsset getCurrentSubtitleTrack();

    void setCurrentSubtitleTrack(LocalizedAsset track);

}

/*
 * Lists the audio tracks a player offers and reads or switches the one in use.
 */
package fi.lanrovia.hbx.mediaplayer;

import java.util.List;

public interface AudioTrackCapability {

    public List<LocalizedAsset> getAvailableAudioTracks();

    public LocalizedAsset getCurrentAudioTrack();

    public void setCurrentAudioTrack(LocalizedAsset language);
}

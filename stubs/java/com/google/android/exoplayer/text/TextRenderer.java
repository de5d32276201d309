// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.text;

import java.util.List;

/** Receives the subtitle cues to show; an empty list clears them. */
public interface TextRenderer {
    void onCues(List<Cue> cues);
}

// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.Collections;

/**
 * Renders the selected subtitle track to a {@link TextRenderer} on the given looper. The stand-in
 * parses no subtitles, so it only clears the shown cues when playback leaves the position (seek,
 * stop) or the track is disabled.
 */
public final class TextTrackRenderer extends TrackRenderer {

    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
        this.textRenderer = textRenderer;
        this.textRendererHandler = new Handler(textRendererLooper);
    }

    @Override
    protected boolean handlesTrack(MediaFormat format) {
        return MimeTypes.isText(format.mimeType);
    }

    @Override
    protected void onReadyChanged(boolean ready) {
        boolean wasReady = this.ready;
        super.onReadyChanged(ready);
        if (wasReady && !ready) {
            clearCues();
        }
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        clearCues();
    }

    private void clearCues() {
        // ExoPlayer r1 also posts parsed cues here as playback advances, but this only ever posts
        // an empty list.
        textRendererHandler.post(() -> textRenderer.onCues(Collections.<Cue>emptyList()));
    }
}

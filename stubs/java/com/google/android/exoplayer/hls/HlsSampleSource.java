// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS stream read through its chunk source. The master playlist's audio and subtitle renditions
 * (#EXT-X-MEDIA) are its audio and text tracks; its first variant (#EXT-X-STREAM-INF) gives the
 * bitrate and, when it has a resolution, the video track. The length is that of the variant's media
 * playlist once it ends (#EXT-X-ENDLIST); a live one has none.
 */
public final class HlsSampleSource extends SampleSource {

    /** Receives load events; called through the event handler. */
    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    /** One attribute of a tag: NAME=value or NAME="value". */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final HlsChunkSource chunkSource;

    /**
     * @param bufferSizeContribution bytes of the load control's buffer this source uses
     * @param eventListener not called: the stand-in posts no load events, and a playlist it cannot
     *     read fails the player's prepare
     */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        super(loadControl.getAllocator(), bufferSizeContribution);
        this.chunkSource = chunkSource;
    }

    @Override
    protected MediaFormat[] open() throws IOException {
        List<String> lines = chunkSource.load(chunkSource.playlistUri);
        List<MediaFormat> tracks = new ArrayList<>();
        Uri variant = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i), id = Integer.toString(i);
            Map<String, String> tag = attributes(line);
            // ExoPlayer r1 takes track formats from the loaded media segments, but here every
            // audio rendition is AAC and every subtitle rendition WebVTT, whatever their CODECS or
            // URI.
            if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(tag.get("TYPE"))) {
                tracks.add(MediaFormat.createAudioFormat(id, MimeTypes.AUDIO_AAC, MediaFormat.NO_VALUE,
                        MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, tag.get("LANGUAGE")));
            } else if (line.startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(tag.get("TYPE"))) {
                tracks.add(MediaFormat.createTextFormat(id, MimeTypes.TEXT_VTT, tag.get("LANGUAGE")));
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && variant == null && i + 1 < lines.size()) {
                // Only the first variant is used, for both bitrate and length, whereas ExoPlayer
                // r1 picks variants while playing, so later variants' bandwidths never count.
                bitrate = Integer.parseInt(tag.get("BANDWIDTH"));
                if (tag.containsKey("RESOLUTION")) {
                    boolean adaptive = chunkSource.adaptiveMode != HlsChunkSource.ADAPTIVE_MODE_NONE;
                    String[] size = tag.get("RESOLUTION").split("x");
                    tracks.add(0, MediaFormat.createVideoFormat(id, MimeTypes.VIDEO_H264,
                            adaptive ? MediaFormat.NO_VALUE : bitrate, Integer.parseInt(size[0]),
                            Integer.parseInt(size[1]), adaptive));
                }
                variant = Uri.parse(URI.create(chunkSource.playlistUri.toString()).resolve(lines.get(i + 1).trim())
                        .toString());
            }
        }
        // A playlist without variants is itself the media playlist.
        double seconds = 0;
        for (String line : variant == null ? lines : chunkSource.load(variant)) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                durationMs = Math.round(seconds * 1000);
            }
        }
        return tracks.toArray(new MediaFormat[0]);
    }

    /** The attributes of a tag line by name, values unquoted. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }
}

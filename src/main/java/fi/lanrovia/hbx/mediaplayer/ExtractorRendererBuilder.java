/*
 * Builds the ExoPlayer renderers for one media URI. A single ExtractorSampleSource reads the URI
 * through a DefaultUriDataSource and feeds the video, audio and text renderers. The player
 * receives the renderer array and the bandwidth meter through onRenderers. All of this happens
 * inside buildRenderers before it returns.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * {@link ExoMediaPlayer.RendererBuilder} for streams that can be read using an {@link
 * com.google.android.exoplayer.extractor.Extractor}.
 */
public class ExtractorRendererBuilder implements ExoMediaPlayer.RendererBuilder
{
    /**
     * These fields are set once in the constructor; context is used for the data source, the video
     * renderer and the audio capability check.
     */
    public final Context context;
    public final String userAgent;
    public final Uri uri;


    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri)
    {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }


    /**
     * buildRenderers finishes all its work before returning, so nothing is pending here to cancel.
     */
    @Override
    public void cancel()
    {
    }


    @Override
    public void buildRenderers(ExoMediaPlayer player)
    {
        // Memory is handed out in 64 KiB segments (65536 bytes).
        DefaultAllocator allocator = new DefaultAllocator(65536);

        // Build the video and audio renderers.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        // The sample source may buffer 16777216 bytes, which is 16 MiB, or 256 segments of the
        // allocator's 64 KiB.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                16777216);
        // Allowed joining time is 5000 ms, and dropped frames are reported to the player in
        // batches of 50; events arrive on the player's main handler.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, player.getMainHandler(),
                player, 50);
        // No DRM session manager is given, and the true flag lets clear samples play without keys;
        // output goes to the music audio stream.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null,true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        // Text Renderer
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
                player.getMainHandler().getLooper());
        // Invoke the callback; the fourth slot stays empty.
        player.onRenderers(new TrackRenderer[]{videoRenderer, audioRenderer, textRenderer, null}, bandwidthMeter);
    }
}

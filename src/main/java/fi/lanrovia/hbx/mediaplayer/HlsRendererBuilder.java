/*
 * Builds ExoPlayer renderers for the HLS stream at uri and hands them to the player in one
 * synchronous call. One HlsSampleSource is fed by an adaptive HlsChunkSource, which reads through
 * a data source that reports transfers to a bandwidth meter. The video, audio and text renderers
 * all share that one sample source. The player is the event listener of the source and of every
 * renderer, with events posted on its main handler. The renderers and the bandwidth meter go to
 * ExoMediaPlayer.onRenderers together.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * {@link ExoMediaPlayer.RendererBuilder} for HLS playlists (".m3u8"). Same renderer slots as
 * {@link ExtractorRendererBuilder}, but the samples come from an HLS source that switches between
 * the playlist's variants.
 */
public class HlsRendererBuilder implements ExoMediaPlayer.RendererBuilder
{
    public final Context context;
    public final String userAgent;
    public final Uri uri;


    public HlsRendererBuilder(Context context, String userAgent, Uri uri)
    {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }


    /**
     * Building is synchronous inside buildRenderers, so there is nothing to cancel here.
     */
    @Override
    public void cancel()
    {
    }


    @Override
    public void buildRenderers(ExoMediaPlayer player)
    {
        // 64 KiB allocation units, 256 of them (16 MiB) for the stream, as in the extractor
        // builder.
        DefaultAllocator allocator = new DefaultAllocator(65536);
        LoadControl loadControl = new DefaultLoadControl(allocator);

        // The meter gets the main handler but a null listener, so it measures bandwidth for the
        // chunk source without reporting events.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        // DefaultUriDataSource chooses its loader by URI scheme and sends the given user agent on
        // HTTP requests.
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        // Variants are switched at segment boundaries by the measured bandwidth.
        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, uri.toString(),
                HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        // Source id 0 is the video slot; the player's load times are indexed by it.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, 16777216,
                player.getMainHandler(), player, 0);

        // 5000 is the allowed joining time in milliseconds, and after 50 dropped frames the player
        // is told of them.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, player.getMainHandler(),
                player, 50);
        // No DRM session manager is passed, clear samples may play without keys, and audio goes to
        // the music stream.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, player.getMainHandler(), player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        // Text cues go to the player as the text output and are delivered on the main handler's
        // looper.
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
                player.getMainHandler().getLooper());
        // Same slots as the extractor builder: video, audio, text; the fourth stays empty.
        player.onRenderers(new TrackRenderer[]{videoRenderer, audioRenderer, textRenderer, null}, bandwidthMeter);
    }
}

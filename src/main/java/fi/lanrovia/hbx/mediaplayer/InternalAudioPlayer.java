/*
 * Plays audio through one android MediaPlayer that initMediaPlayer creates, so initMediaPlayer
 * must run before any playback call, each of which uses that player. setVideoURI stores the source
 * and starts asynchronous preparation. The platform's prepared, error, info, completion and
 * buffering callbacks arrive at this object and are passed on to the inherited listener fields
 * when those are set. suspend and stopPlayback reset the player so it can take a new source, and
 * release frees it. resume sets the stored uri and headers again and prepares synchronously before
 * starting.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternalAudioPlayer extends LanroviaMediaPlayerBase implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener
{
	public static final String TAG = InternalAudioPlayer.class.getSimpleName();

	/**
	 * Null before initMediaPlayer and after release, so a playback call made in either window
	 * throws NullPointerException.
	 */
	public MediaPlayer mediaPlayer;

	public Context context;
	public Uri uri;
	/**
	 * Kept so resume can set the same source again; the one-argument setVideoURI leaves whatever
	 * headers were stored before.
	 */
	public Map<String, String> headers;

	@Override
	public String buildTrackName(int trackType, int trackIndex)
	{
		return null;
	}

	@Override
	public void setVideoURI(Uri uri)
	{
		this.uri = uri;
		try
		{
			// Throws IOException when the source cannot be opened; preparation is then skipped and
			// the failure is reported as MEDIA_ERROR_UNKNOWN with a MEDIA_INFO_UNKNOWN extra.
			mediaPlayer.setDataSource(context, uri);
			// Preparing starts playback through the prepared listener.
			openVideo();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// The error listener is optional; without it the failure is only printed.
			if (mOnErrorListener != null)
			{
				mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_INFO_UNKNOWN);
			}
		}
	}

	@Override
	public void setVideoURI(Uri uri, Map<String, String> headers)
	{
		this.uri = uri;
		this.headers = headers;
		try
		{
			mediaPlayer.setDataSource(context, uri, headers);
			openVideo();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			if (mOnErrorListener != null)
			{
				mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_INFO_UNKNOWN);
			}
		}
	}

	@Override
	public void release(boolean cleartargetstate)
	{
		mediaPlayer.release();
		// Clearing the reference makes a later call fail at once instead of using a released
		// player.
		mediaPlayer = null;
	}

	@Override
	public void resume()
	{
		try
		{
			mediaPlayer.setDataSource(context, uri, headers);
			// Synchronous prepare blocks the calling thread until the source is ready; start
			// follows only when it succeeded.
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			if (mOnErrorListener != null)
			{
				mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_INFO_UNKNOWN);
			}
		}
	}

	@Override
	public void seekTo(int msec)
	{
	}

	@Override
	public void start()
	{
		mediaPlayer.start();
	}

	@Override
	public void suspend()
	{
		// reset returns the player to its idle state, from which setDataSource is accepted again.
		mediaPlayer.reset();
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void stopPlayback()
	{
		mediaPlayer.stop();
		mediaPlayer.reset(); // reusable object
	}

	@Override
	public void initMediaPlayer(Context ctx)
	{
		context = ctx;
		mediaPlayer = new MediaPlayer();
		// Routes output to the music stream, so the music volume controls it.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		// Registering this object for all five callbacks is what lets the on* methods below
		// receive and forward player events.
		mediaPlayer.setOnPreparedListener(this);
	}

	@Override
	public boolean canSeekBackward()
	{
		return false;
	}

	@Override
	public boolean canSeekForward()
	{
		return false;
	}

	@Override
	public int getCurrentPosition()
	{
		return 0;
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public AudioTrackCapability getAudioTrackCapability()
	{
		return null;
	}

	@Override
	public SubtitleCapability getSubtitleCapability()
	{
		return null;
	}

	@Override
	public void enableSubtitle(boolean enable)
	{
	}

	@Override
	public int getSelectedTrack(int trackType)
	{
		return 0;
	}

	@Override
	public void setSelectedTrack(int trackType, int trackIndex)
	{
	}

	@Override
	public String toggleDebug()
	{
		return "";
	}

	@Override
	public void setupSurfaceView()
	{
	}

	@Override
	public void openVideo()
	{
		try
		{
			// Returns at once and onPrepared follows later. The IllegalStateException comes from
			// calling in a state that does not accept preparation, and it is ignored, so the call
			// then does nothing.
			mediaPlayer.prepareAsync();
		}
		catch (IllegalStateException ise)
		{
		}
	}

	@Override
	public int getTrackCount(int trackType)
	{
		return 0;
	}

	@Override
	public LanroviaTrackInfo getTrackInfo(int trackId)
	{
		return null;
	}

	@Override
	public List<LanroviaTrackInfo> getTracksInfo(int trackType)
	{
		return new ArrayList<LanroviaTrackInfo>();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		if (mOnBufferingUpdateListener != null)
		{
			// percent is the buffered share of the source, from 0 to 100.
			mOnBufferingUpdateListener.onBufferingUpdate(percent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mOnCompletionListener != null)
		{
			mOnCompletionListener.onCompletion();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mOnErrorListener != null)
		{
			mOnErrorListener.onError(what, extra);
		}
		// Returning false tells the platform the error was not handled, so it also calls
		// onCompletion and the completion listener fires after an error.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		if (mOnInfoListener != null)
		{
			mOnInfoListener.onInfo(what, extra);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mOnPreparedListener != null)
		{
			mOnPreparedListener.onPrepared();
		}
	}

	@Override
	public boolean isPlaying()
	{
		return mediaPlayer.isPlaying();
	}

	@Override
	public void pause()
	{
		mediaPlayer.pause();
	}

	@Override
	public void preferredPeakBitRate(int bitrate)
	{
	}

	@Override
	public void scaleVideoView()
	{
	}
}

package fi.lanrovia.hbx.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

/**
 * Background music service for playing internet stream.
 */
public class LanroviaMediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        LanroviaMediaPlayer.OnErrorListener, LanroviaMediaPlayer.OnPreparedListener {

    // Globals
    public static final String ACTION_PLAY_RADIO = "fi.lanrovia.hbx.action.PLAY_RADIO";
    public static final String ACTION_DELETE = "fi.lanrovia.hbx.action.STOP_RADIO_INTENT";
    public static final int NOTIFICATION_ID = 1;

    // Fields
    public WifiManager.WifiLock wifiLock;
    public LanroviaMediaPlayer mediaPlayer;
    public final IBinder binder = new MediaBinder();
    public Messenger messenger; // Service -> UI
    public BroadcastReceiver receiver;
    public CallStateListener phoneStateListener;
    public Context context;
    public TelephonyManager telephonyManager;

    /**
     * Class for clients to access.
     */
    public class MediaBinder extends Binder {
        /** The service itself, for clients in this process. */
        public LanroviaMediaPlayerService getService() {
            return LanroviaMediaPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // listen to phone state changes
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener();
        }
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A full wifi lock keeps the stream reachable while the screen is off.
        wifiLock = wifiMgr == null ? null : wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL,"lanrovia_radio_lock");
        // A single release must free the lock however often it was acquired
        if (wifiLock != null) wifiLock.setReferenceCounted(false);

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(ACTION_DELETE); // Notification delete action
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification's content and delete intents both broadcast ACTION_DELETE, so
                // tapping or dismissing it stops playback.
                LanroviaMediaPlayerService.releaseFromReceiver(LanroviaMediaPlayerService.this);
            }
        };
        // Register the broadcast receiver with the intent filter object
        // From API 33 a receiver must say whether other apps may reach it; only the notification
        // of this app sends the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, theFilter);
        }

    }

    @Override
    public void onDestroy() {
        // No longer listen to phone events
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Resources are released before the receiver is unregistered, while the service state is
        // still intact.
        releaseResources();
        unregisterReceiver(this.receiver);

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service with no URI to play.
        if (intent == null) {
            // Service was restarted by Android, stop it since we have nothing to play.
            releaseResources();
        } else {
            if (ACTION_PLAY_RADIO.equals(intent.getAction())) {
                setPlaybackUri(intent.getData());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Called when the audio focus of the system is updated.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Called when the media player reports an error
     */
    @Override
    public boolean onError(int what, int extra) {
        Log.e("client.MediaService", "An error has occurred: " + what + ", " + extra);
        // Returning true marks the error as handled after all playback resources are freed.
        releaseResources();
        return true;
    }

    /**
     * Called when MediaPlayer is ready
     */
    @Override
    public void onPrepared() {
        // Playback starts as soon as preparation finishes, so setVideoURI alone is enough to begin
        // playing.
        mediaPlayer.start();
    }

    @Override
    public void setErrorMessage(String message) {
    }

    public void startPlayback() {
        this.mediaPlayer.openVideo();
    }

    public void stopPlayback() {
        releaseResources();
    }

    public static void releaseFromReceiver(LanroviaMediaPlayerService service) {
        service.releaseResources();
    }

    public void setPlaybackUri(Uri uri) {
        // The lock is not reference counted, so acquiring it twice still needs only the one
        // release in releaseResources.
        if (this.wifiLock != null) this.wifiLock.acquire();
        // One player is reused across URIs; a later call only stops the current stream before
        // switching.
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new InternalAudioPlayer();
            this.mediaPlayer.initMediaPlayer(this.context);
            // Event listeners
            this.mediaPlayer.setOnHBErrorListener(this);
            this.mediaPlayer.setOnHBPreparedListener(this);
        } else {
            this.mediaPlayer.stopPlayback();
        }
        if (this.wifiLock != null) this.wifiLock.acquire();

        String channelId = "fi.lanrovia.hbx.mediaplayer";
        // Notification channels exist only from API 26; older versions use the builder's settings
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For API 26 and above only
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Radio service",
                    NotificationManager.IMPORTANCE_LOW); // Quiet notification is set with this
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
        }
        // Notification Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);
        String playString = "Playing ";
        builder.setTicker(playString).setSmallIcon(R.drawable.selector_btn_play).setOngoing(true)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText("Playing: Radio")
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE), PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE), PendingIntent.FLAG_IMMUTABLE));
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_AUTO_CANCEL;
        // From API 26 the notification is posted through startForeground with id 3; older versions
        // post it under NOTIFICATION_ID and cancel it in releaseResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int somePreviouslyUsedUniqueId = 3;
            startForeground(somePreviouslyUsedUniqueId, notification);
        } else {
            // For API below 26
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        // Init the uri and continue playing
        this.mediaPlayer.setVideoURI(uri);
    }

    /**
     * Releases resources used by the service for playback. This includes the
     * "foreground service" status and notification, the wifi lock and
     * possibly the MediaPlayer.
     */
    public final void releaseResources() {
        // Checking isHeld keeps repeated calls harmless, since releaseResources runs from onError,
        // the receiver, stopPlayback and onDestroy.
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }

        //stop being a foreground service
        stopForeground(true);

        // Clearing the field makes the next setPlaybackUri create and initialise a fresh player.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release(true);
            this.mediaPlayer = null;
        }

        if (this.context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            } else {
                NotificationManager notificationManager = (NotificationManager)getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
    }

    /** Set a messenger that the service can use to communicate with the activity. */
    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    /**
     * Forwards a copy of a message to the client.
     */
    public void forwardMessage(Message message) {
        if (this.messenger == null) {
            return;
        }
        try {
            // A message is copied because an instance that is already queued or sent cannot be
            // sent again.
            Message msgCopy = new Message();
            msgCopy.copyFrom(message);
            this.messenger.send(msgCopy);
        } catch (RemoteException e) {
            Log.w("client.MediaService", "Exception sending message", e);
        }
    }


    public boolean isPlaying() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Start/End call event listener
     */
    public class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A call is dialing, active or on hold
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // The Toast uses the application context from onCreate, so it must not run
                    // before onCreate.
                    Toast.makeText(context, "Incoming: "  + incomingNumber, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}

/*
 * Handles Firebase Cloud Messaging traffic for the app: it stores new registration tokens, hands
 * "play-media" data messages to a playback starter, and shows notification payloads as system
 * notifications that open MainActivity. onNewToken saves the token in pendingToken and posts a
 * DeviceTaskRunner to the main thread. When a task with the get-device id reports back through the
 * HAL callback and its body offers the token link, the saved token is sent with an HTTP PUT.
 * onCreate picks the playback starter, so data messages depend on it having run first.
 */
package fi.lanrovia.hbx.api.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.client.tv.AndroidTvPlaybackStarterDelegate
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.JsonHelper
import fi.lanrovia.hbx.api.hal.datastructures.asMapOfType
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase

import java.io.IOException
import java.util.TreeMap

import tasks.DeviceTaskRunner

/**
 * Implements the HAL task callbacks so that HAL task results for this service come back to
 * onAsyncHALContentTaskDone.
 */
class LanroviaFirebaseMessagingService : FirebaseMessagingService(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    companion object {
        val TAG: String = LanroviaFirebaseMessagingService::class.java.name
        /**
         * Used only to parse the incoming "data" payload, while the token body is written with the
         * mapper from JsonHelper.
         */
        private val mapper = ObjectMapper()
    }

    /**
     * Written by onNewToken and read when the get-device task completes. It is not cleared after
     * the PUT starts, so a later get-device completion sends the same token again.
     */
    var pendingToken: String? = null
    /**
     * Null until onCreate runs, and data messages are ignored while it is null.
     */
    var playbackStarter: PlaybackStarterDelegateBase? = null

    /**
     * Returns true for any response that has a body, whatever the task id, and false only when the
     * body is null.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        val body = response.body
        if(body != null) {
            if(taskID == R.id.async_task_get_device) {
                if(body.getLinkByRel(getString(R.string.xrtv_notification_token)) != null) {
                    // the device offers a link for storing the notification token
                    val tokenToSend = pendingToken
                    if(tokenToSend != null) {
                        // Overrides only the background step so that it performs a PUT to
                        // params[0] with params[1] as the request body.
                        val task: AsyncHALContentTaskBase<String> = object: AsyncHALContentTaskBase<String>(this@LanroviaFirebaseMessagingService as Context, R.id.async_task_put_device_token) {
                            override fun doInBackground(vararg params: String): Void? {
                                super.doInBackground(*params)
                                mHalReader = HalReader(context, "xrtv")
                                // With any other parameter count no request is made, and taskRR
                                // and lastResponseCode keep whatever super.doInBackground left.
                                if(params.size == 2) {
                                    taskRR = mHalReader.putHal(params[0], params[1])
                                    lastResponseCode = mHalReader.responseCode
                                }
                                return null
                            }
                        }
                        // A TreeMap keeps the keys sorted, so a token "abc" serializes to
                        // {"token":"abc"}.
                        val data: MutableMap<String, String?> = TreeMap()
                        data.put("token", tokenToSend)
                        val mapper: ObjectMapper = JsonHelper.getObjectMapper()
                        try {
                            val json: String = mapper.writeValueAsString(data)
                            // The href and the JSON are passed in this order to match params[0]
                            // and params[1]. The thread-pool executor lets this run alongside
                            // other AsyncTasks instead of waiting in the serial queue.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body.getLinkByRel(getString(R.string.xrtv_notification_token)).getHref(), json)
                        } catch (jsonProcessingException: JsonProcessingException) {
                            // If serialization fails, the error is logged and no PUT is made.
                            Log.e(TAG, jsonProcessingException.message)
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        // nop
    }

    override val callbackContext: Context get() {
        return this.applicationContext
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {
        // nop
    }

    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        // nop
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // a message without a sender is rejected
        remoteMessage.from!!
        // Check if message contains a data payload.
        if (remoteMessage.getData().isNotEmpty()) {
            // The "data" entry holds a JSON string. For example,
            // {"action":"play-media","content":"<url>"} becomes a map, and the url is passed on as
            // the href of a link with rel "content".
            if(remoteMessage.data.containsKey("data")) {
                try {
                    val dataMap =
                        mapper.readValue(remoteMessage.data["data"], Map::class.java).asMapOfType<String, String>()
                    if(dataMap != null) {
                        val action = dataMap["action"]
                        val contentUrl = dataMap["content"]

                        // Any other action is ignored. A missing "content" key gives a link with a
                        // null href.
                        if(playbackStarter != null && action == "play-media") {
                            playbackStarter?.createPlaybackIntent(Link(null, "content", contentUrl))
                        }
                    }
                }
                catch(ex: IOException) {
                    // JsonProcessingException extends IOException, so malformed JSON lands here
                    // and is only logged.
                    Log.w(TAG, "Failed to read data", ex)
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            val notification = remoteMessage.getNotification()
            // a notification payload may arrive without a body
            val messageBody = notification!!.body
        }

        // Show the notification payload to the user.
        if (remoteMessage.notification != null) {
            val messageBody = remoteMessage.notification!!.body
            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 with FLAG_ONE_SHOT means the pending intent can be fired once.
            val contentIntent: PendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The channel id here must equal the id of the channel created below, or Android 8+
            // drops the notification.
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, "Remote message!")
                    .setSmallIcon(R.drawable.icon_device)
                    .setContentTitle("GCM Message")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent)
            // Android 8+ shows a notification only on a channel the app has created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists with the same id does not duplicate it,
                // so doing this on every message is harmless.
                getNotificationManager().createNotificationChannel(
                    NotificationChannel("Remote message!", "Remote message!", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // The fixed id 0 means each new notification replaces the previous one.
            getNotificationManager().notify(0, builder.build())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // TV devices get the TV-specific delegate. Other devices get the generic one with a
        // callback handler that does nothing.
        playbackStarter =
            if (AndroidTvUtil.isTVDevice(applicationContext))
                AndroidTvPlaybackStarterDelegate(applicationContext)
            else PlaybackStarterDelegate(applicationContext, AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(applicationContext))
    }

    private fun getNotificationManager(): NotificationManager {
        val result =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return result
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        pendingToken = token
        // Posting to the main looper makes DeviceTaskRunner run on the main thread, not on the
        // thread that delivered the token.
        val handler = Handler(Looper.getMainLooper())
        handler.post(DeviceTaskRunner(this))
    }
}

/*
 * Feeds FCM messages and a new token straight to the app's messaging service, which Robolectric
 * creates after signing in, and checks the effects. A play-media data message starts video
 * playback of the named channel, while other actions start nothing. Notification messages show a
 * notification that opens the main screen. A new token is put to the device's token link on the
 * stub server.
 */
package fi.lanrovia.hbx.phone

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.fcm.LanroviaFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages and the push token, delivered to the service as FCM does. */
class PushMessageTest : AppTest() {

    /** Signs in (the service works for the signed-in app) and creates the service as Android does. */
    private fun signedInService(): LanroviaFirebaseMessagingService {
        startSignedIn()
        forgetStarted() // the screens signing in opened
        // create runs the service's onCreate, as the system does before delivering messages.
        return Robolectric.buildService(LanroviaFirebaseMessagingService::class.java).create().get()
    }

    /** A message as FCM hands it over: sender, data entries, notification fields. */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("from", "123456"); entries.forEach { putString(it.first, it.second) } })

    @Test fun playMediaMessageStartsPlaybackOfTheNamedChannel() {
        val service = signedInService()
        // A data message carries a JSON string under the data key; its content is the channel's
        // full API address.
        service.onMessageReceived(message("data" to
            "{\"action\":\"play-media\",\"content\":\"${server.apiUrl()}/media-channels/ch-1\"}"))
        val playback = startedPastHome()!!
        assertEquals(VideoActivity::class.java.name, playback.component!!.className)
        assertEquals(server.apiUrl() + "/media-channels/ch-1", playback.getStringExtra("stream_id"))
        // A service has no activity task, so an activity it starts must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(playback.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun otherActionsStartNothing() {
        val service = signedInService()
        service.onMessageReceived(message("data" to "{\"action\":\"show-media\",\"content\":\"${server.apiUrl()}/media-channels/ch-1\"}"))
        // Given a wait, startedPastHome returns null when no screen starts.
        assertNull(startedPastHome(1000))
        // The channel is not even fetched for an action the service does not act on.
        assertTrue(server.requestLog().none { it == "GET /api/media-channels/ch-1" })
    }

    @Test fun notificationMessageShowsANotificationThatOpensMain() {
        val service = signedInService()
        // The notification fields use the keys FCM puts in the bundle.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.notification.title" to "News", "gcm.notification.body" to "New episodes"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Beside the notifications of the app's running services, the message's own one.
        val shown = shadowOf(manager).allNotifications.single { it.extras.getCharSequence("android.text")?.toString() == "New episodes" }
        // Android 8+ drops a notification whose channel the app hasn't created.
        assertNotNull(manager.getNotificationChannel(shown.channelId))
        val open = shadowOf(shown.contentIntent)
        // Opening the notification leads to the main screen.
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
        // Targeting Android 12+ a PendingIntent must say whether it is mutable.
        assertTrue(open.flags and PendingIntent.FLAG_IMMUTABLE != 0)
    }

    @Test fun notificationMessageWithoutABodyStillShowsANotification() {
        val service = signedInService()
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.notification.title" to "News"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With no body there is no text to match, so the notification is found by its content
        // intent opening the main screen.
        val opensMain = shadowOf(manager).allNotifications.filter { n ->
            n.contentIntent?.let { shadowOf(it).savedIntent.component?.className } == MainActivity::class.java.name }
        assertEquals(1, opensMain.size)
    }

    @Test fun newTokenIsPutToTheDevicesNotificationTokenLink() {
        val service = signedInService()
        service.onNewToken("fcm-token-1")
        val tokenPath = "/api/devices/dv-3/notification-token"
        // The PUT completes asynchronously, so the test waits until the server has recorded a
        // body.
        assertTrue(idleUntil { server.lastBody(tokenPath) != null })
        assertTrue(server.requestLog().contains("PUT $tokenPath"))
        // The body holds the token as its only JSON field.
        assertEquals("{\"token\":\"fcm-token-1\"}", server.lastBody(tokenPath))
    }
}

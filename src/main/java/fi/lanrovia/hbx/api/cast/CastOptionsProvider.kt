/*
 * Gives the Cast framework its options: the receiver application id from resources, and media
 * notifications whose tap opens ExpandedControlsActivity. No additional session providers are
 * offered.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.umee.tv.R

class CastOptionsProvider : OptionsProvider {

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }

    override fun getCastOptions(context: Context): CastOptions {

        val notificationOptions = NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity::class.java.name)
                .build()
        val mediaOptions = CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(notificationOptions.targetActivityClassName)
                .build()
        return CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_receiver_id))
                .setCastMediaOptions(mediaOptions)
                .build()
    }
}

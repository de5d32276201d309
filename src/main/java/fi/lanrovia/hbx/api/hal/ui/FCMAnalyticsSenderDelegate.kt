/*
 * Wraps Firebase Analytics for one activity, building a parameter Bundle for each event type and
 * passing it to a single logging method. The analytics instance is obtained lazily on the first
 * call and reused afterwards.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import fi.lanrovia.hbx.api.hal.datastructures.Media

class FCMAnalyticsSenderDelegate(private val mContext: Activity) {

    private val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(mContext)
    }

    // Send FCM event.
    fun sendFCMEvent(event: String, bundle: Bundle) {
        analytics.logEvent(event, bundle)
    }

    fun setCurrentScreen(screenName: String) {
        // The screen class reported is the runtime simple class name of the activity passed in.
        analytics.setCurrentScreen(mContext, screenName, mContext::class.java.simpleName)
    }

    /**
     * The media string is logged as the transaction ID; the coupon parameter is added only when
     * non-null, so a purchase without one carries a single parameter.
     */
    fun sendPurchaseEvent(media: String, coupon: String? = null) {
        sendFCMEvent("purchase", Bundle().apply {
            putString(FirebaseAnalytics.Param.TRANSACTION_ID, media)
            if (coupon != null) {
                putString(FirebaseAnalytics.Param.COUPON, coupon)
            }
        })
    }

    fun sendMediaPlayEvent(media: Media) {
        sendFCMEvent(Event.MEDIA_PLAY, Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, media.resourceHref)
            putString(FirebaseAnalytics.Param.ITEM_NAME, media.name)
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, media.typeString)
        })
    }

    fun sendSearchEvent(searchTerm: String) {
        sendFCMEvent("search", Bundle().apply {
            putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm)
        })
    }

    /**
     * Null media sends nothing; otherwise the href, name and type string are forwarded to the
     * three-string overload.
     */
    fun sendViewItemEvent(media: Media?) {
        media?.also {
            sendViewItemEvent(it.resourceHref, it.name, it.typeString)
        }
    }

    /**
     * Unlike the media-play event, the type here is logged as content type rather than item
     * category.
     */
    fun sendViewItemEvent(resource: String, name: String, type: String) {
        sendFCMEvent("view_item", Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, resource)
            putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        })
    }

    // Custom analytics event names.
    object Event {
        val MEDIA_PLAY: String
            get() = "media_play"
        val MEDIA_RECORD: String
            get() = "media_record"
        val MEDIA_STOP_RECORDING: String
            get() = "media_stop_recording"
    }
}

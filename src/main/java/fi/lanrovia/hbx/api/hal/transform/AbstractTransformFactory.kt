package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.provider.HbxMenuItem

/**
 * Abstract transform factory.
 * Stores reference to context.
 * Also provides relation retrieving method.
 */
abstract class AbstractTransformFactory<FactoryType>(val context: Context) : TransformFactory<FactoryType> {
    /**
     * Get HAL relationship for transformable class.
     * @param cls Class that the factory is transforming into
     * @return HAL relationship that should be used to search for instances of factory method target type
     */
    fun getRelationForClass(cls: Class<out FactoryType>?): String {
        // A null class falls back to the media item relation, the same as any class not matched
        // below.
        if (null == cls) {
            // Return default relationship
            return context.getString(R.string.xrtv_media_item)
        } else if (MediaBucket::class.java.isAssignableFrom(cls)) {
            // Checks use isAssignableFrom, so subclasses get their parent's relation, and the
            // first match wins in this order.
            return context.getString(R.string.xrtv_media_bucket)
        } else if (HbxMenuItem::class.java.isAssignableFrom(cls)) {
            return context.getString(R.string.xrtv_menu)
        } else if (Subscription::class.java.isAssignableFrom(cls)) {
            return context.getString(R.string.xrtv_subscription)
        } else {
            // Return default relationship
            return context.getString(R.string.xrtv_media_item)
        }
    }
}

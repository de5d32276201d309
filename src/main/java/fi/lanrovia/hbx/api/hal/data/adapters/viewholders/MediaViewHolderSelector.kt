/*
 * Registers a ViewHolder class for each key class and builds ViewHolder instances by reflection.
 * getViewHolder looks the key up in the map and hands the class it finds to getObjectFromType.
 * That method logs every public constructor with its parameter types, then invokes the constructor
 * that takes the declaring class and a View. Each reflection failure comes out as an
 * IllegalStateException that wraps the cause.
 */
package fi.lanrovia.hbx.api.hal.data.adapters.viewholders

import android.util.Log
import android.view.View
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Maps item classes to ViewHolder classes and creates ViewHolders by reflection.
 */
class MediaViewHolderSelector {

    private val viewHolderMap: MutableMap<Class<*>, Class<out MediaItemViewHolder<*>>> =
        mutableMapOf()

    fun addClassView(
        type: Class<*>,
        viewHolder: Class<out MediaItemViewHolder<*>>,
    ): MediaViewHolderSelector {
        viewHolderMap[type] = viewHolder
        return this
    }

    fun <T : MediaItemViewHolder<HalResource>> getViewHolder(
        type: Class<out MediaItemViewHolder<*>>,
        parent: Any?,
        parentView: View?,
    ): T {
        // Unregistered keys throw here instead of getting a default class.
        val clazz = viewHolderMap[type]
        if (clazz != null) {
            return getObjectFromType(clazz, parent, parentView)
        } else {
            throw IllegalStateException("Class not found for type: $type")
        }
    }

    /**
     * Unregistered keys yield the abstract base class rather than null.
     */
    fun getViewHolderClass(type: Class<HalResource>): Class<out MediaItemViewHolder<*>>? {
        return if (viewHolderMap.containsKey(type)) viewHolderMap[type] else MediaItemViewHolder::class.java
    }

    companion object {
        private val TAG = MediaViewHolderSelector::class.java.simpleName

        // ViewHolders are inner classes, so the constructor takes the enclosing instance first
        fun <T : MediaItemViewHolder<HalResource>> getObjectFromType(
            type: Class<out MediaItemViewHolder<*>>, parent: Any?, parentView: View?,
        ): T {
            try {
                val constructors = type.constructors
                // This loop only writes diagnostics: each public constructor's name and parameter
                // types are logged at debug level before the lookup.
                for (c in constructors) {
                    Log.d(TAG,c.name)
                    val parameterTypes = c.parameterTypes
                    for (pt in parameterTypes) {
                        Log.d(TAG, pt.toString())
                    }
                }
                // The constructor looked up takes the declaring class first and a View second.
                // parent fills the first slot as the enclosing instance, and parentView becomes
                // the holder's itemView.
                @Suppress("UNCHECKED_CAST")
                val constructor: Constructor<T> =
                    type.getConstructor(type.getDeclaringClass(),
                        View::class.java) as Constructor<T>
                return constructor.newInstance(parent, parentView)
            } catch (e: NoSuchMethodException) {
                throw IllegalStateException(e.message, e)
            } catch (e: InvocationTargetException) {
                throw IllegalStateException(e.message, e)
            } catch (e: InstantiationException) {
                throw IllegalStateException(e.message, e)
            } catch (e: IllegalAccessException) {
                throw IllegalStateException(e.message, e)
            }
        }
    }


}

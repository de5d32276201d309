/*
 * Holds the app's current locale and applies it to contexts. Assigning a different locale updates
 * the JVM default and notifies registered observers. createLocalizedContext should be used to
 * obtain contexts whose resources follow the current locale.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log

import java.util.Locale
import java.util.WeakHashMap

object LocaleHelper {

    val TAG: String = LocaleHelper.javaClass.simpleName

    /**
     * The initial value is set without running the setter, so no observers are notified at
     * startup.
     */
    var currentLocale : Locale = getSystemLocale()
        set(value) {
            // Assigning an equal locale does nothing: no log entry, no default change and no
            // notification.
            if (field != value) {
                Log.i(TAG, "Changing locale from $field to $value")
                field = value
                Locale.setDefault(value)
                // Observers are weakly held keys, so an observer referenced only here may be
                // collected and silently dropped. Callers must keep their own reference.
                for(observer in currentLocaleObservers.keys) {
                    observer.onCurrentLocaleChanged(value)
                }
            }
        }

    fun createLocalizedContext(context: Context) : Context {
        // The check is strictly greater than N, so N itself takes the legacy branch. That branch
        // mutates the existing resources in place and returns the same context, not a new one.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            val configuration = context.resources.configuration
            val locale = currentLocale
            configuration.setLocale(locale)
            context.createConfigurationContext(configuration)
        }
        else
        {
            val configuration = context.resources.configuration
            val locale = currentLocale
            configuration.locale = locale
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            context
        }
    }

    fun getSystemLocale() : Locale {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            // Index 0 is the primary entry of the system locale list.
            Resources.getSystem().configuration.locales[0]
        } else {
            //noinspection deprecation
            Resources.getSystem().configuration.locale
        }
    }

    interface CurrentLocaleObserver {
        fun onCurrentLocaleChanged(currentLocale: Locale)
    }

    /**
     * Used as a weak set: only the keys are ever read, and the Boolean value carries no meaning.
     */
    private var currentLocaleObservers = WeakHashMap<CurrentLocaleObserver, Boolean>()
    fun addCurrentLocaleObserver(observer: CurrentLocaleObserver) {
        currentLocaleObservers[observer] = true
    }

    fun removeCurrentLocaleObserver(observer: CurrentLocaleObserver) {
        currentLocaleObservers.remove(observer)
    }
}

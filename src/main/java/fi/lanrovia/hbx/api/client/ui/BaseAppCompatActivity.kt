/*
 * Wraps every activity's base context in a localized one and recreates the activity after a
 * "strings_changed" broadcast. The receiver registered in onCreate only records a pending change
 * and asks recreateIfLocaleChanged to act; that call recreates at once if the activity is resumed,
 * otherwise the change waits for the next onResume. The receiver is unregistered in onDestroy,
 * pairing with the registration in either onCreate overload.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import fi.lanrovia.hbx.api.client.util.LocaleHelper

abstract class BaseAppCompatActivity : AppCompatActivity() {
    private val localeReceiver = LocaleChangeReceiver()
    /**
     * True only between onResume and onPause, so recreate() never runs while the activity is
     * paused or stopped.
     */
    private var resumed = false
    /**
     * Holds a pending change until the activity is resumed; it is cleared just before recreate so
     * a later onResume on this instance does not recreate again.
     */
    private var localeChanged = false

    /**
     * When a subclass returns false, the flag stays set and no recreate happens.
     */
    open fun shouldRecreateOnLocaleChange(): Boolean = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeChanged = false
        resumed = false
        registerReceiver(localeReceiver, IntentFilter("strings_changed"))
    }

    public override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        localeChanged = false
        resumed = false
        registerReceiver(localeReceiver, IntentFilter("strings_changed"))
    }

    /**
     * Recreates the activity if the locale changed and the activity is currently resumed.
     */
    private fun recreateIfLocaleChanged() {
        // Example: a broadcast arriving while paused only sets localeChanged; the following
        // onResume sets resumed and then recreates.
        if (shouldRecreateOnLocaleChange() && resumed && localeChanged) {
            localeChanged = false
            recreate()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null context is passed through unchanged.
        super.attachBaseContext(if (newBase != null) LocaleHelper.createLocalizedContext(newBase) else null)
    }

    public override fun onDestroy() {
        unregisterReceiver(localeReceiver)
        super.onDestroy()
    }

    public override fun onPause() {
        resumed = false
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        // resumed is set before the check so a change recorded while paused is applied now.
        resumed = true
        recreateIfLocaleChanged()
    }

    private inner class LocaleChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action, including a null intent, is only logged as a warning.
            val handled: Boolean = when (intent?.action) {
                "strings_changed" -> {
                    localeChanged = true
                    recreateIfLocaleChanged()
                    true
                }
                else -> false
            }

            if (!handled) {
                Log.w(TAG, "unhandled intent (activity=${this@BaseAppCompatActivity.javaClass.simpleName} action=${intent?.action ?: "null"})")
            }
        }
    }

    companion object {
        val TAG: String = BaseAppCompatActivity::class.java.simpleName
    }
}

/*
 * Shows the server settings screen from an XML resource and, only while the fragment is resumed,
 * listens to its shared preferences. Each change makes the application restart Koin. The listener
 * is added in onResume and removed in onPause, so edits made while paused trigger nothing.
 */
package fi.lanrovia.hbx.api.app

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.umee.tv.R

class ServicePreferences : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_server, rootKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // The key is ignored, so every changed preference restarts Koin once. A null application
        // context skips the restart.
        val application = requireContext().applicationContext as LanroviaMobileApplication?
        application?.restartKoin()
    }
}

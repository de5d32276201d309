/*
 * Resolves a fragment class by name through the fragment factory and places it in the content view
 * on first creation. The name uses the standard PreferenceActivity extra key, so callers can use
 * that key even though this activity is not a PreferenceActivity.
 */
package fi.lanrovia.hbx.api.client.ui

import android.os.Bundle
import android.preference.PreferenceActivity

import fi.lanrovia.hbx.api.app.ServicePreferences

/**
 * Shows the preference fragment named by the EXTRA_SHOW_FRAGMENT extra (ServicePreferences when
 * none is given). It is opened from the login screen, so it does not require a signed-in user.
 */
class LoginPreferenceActivity : BaseAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            val fragmentName = intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)
                    ?: ServicePreferences::class.java.name
            // The default factory instantiates by class name, so the named class must be a
            // Fragment with a public no-argument constructor.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentName)
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit()
        }
    }
}

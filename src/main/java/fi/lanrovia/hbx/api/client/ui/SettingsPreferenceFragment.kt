/*
 * Builds the settings screen from the XML preference resource plus a properties map passed in
 * through setProperties, which must run before onCreateView because an empty map adds nothing.
 * Keys that match an XML preference get their value as summary, a list of strings becomes a
 * language picker, other lists become plain rows, and an app version row (plus the server URL in
 * developer mode) is appended. A shared-preferences listener watches the language key, stores the
 * chosen locale in LocaleHelper and relaunches the app in a cleared task. The listener is
 * registered in onCreateView and onStart and unregistered in onStop.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.util.helpers.MiscHelpers
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import io.jsonwebtoken.lang.Strings
import java.util.Locale

class SettingsPreferenceFragment : PreferenceFragmentCompat() {
    /**
     * Empty until setProperties runs; after it, every key is a String and every value non-null.
     */
    private var properties: Map<String, Any> = mapOf()
    /**
     * Rebuilt on each onCreateView, keyed by localized row title.
     */
    private var infoMap: Map<String, Any> = mapOf()
    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onStart and onStop use
     * it; kept in a field because SharedPreferences holds listeners only weakly.
     */
    private lateinit var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = super.onCreateView(inflater, container, savedInstanceState)
        val hostActivity = requireActivity()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(hostActivity)
        // Only the language key triggers anything; a null stored value skips the relaunch but
        // still logs.
        preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPref, key ->
            if (key == "SETTING_LANGUAGE_VALUE") {
                sharedPref.getString(key, null)?.let {
                    LocaleHelper.currentLocale = Locale(it)

                    // Relaunch the app so the new locale is applied everywhere
                    requireActivity().let { c ->
                        val packageManager = c.packageManager
                        // No launch intent means no relaunch; NEW_TASK with CLEAR_TASK drops the
                        // existing activities so each one is recreated under the new locale.
                        packageManager.getLaunchIntentForPackage(hostActivity.packageName)?.let { intent ->
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        }
                    }
                }
                Log.i(TAG, "onSharedPreferenceChanged: ")
            }
        }


        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        Log.i(TAG, "onCreateView: $sharedPreferences")


        // Only decides whether the server URL row is added.
        val developerMode = sharedPreferences.getBoolean("DEVELOPER_VALUE", false)

        // With no properties, the screen shows just the XML preferences.
        if (properties.isNotEmpty()) {
            // Stored choice wins, otherwise the profile language; e.g. nothing stored and
            // profileLanguage "fi" gives "fi".
            val profileLanguage: String? = sharedPreferences.getString("SETTING_LANGUAGE_VALUE", getProfileLanguage())
                ?: getProfileLanguage()

            properties.keys.forEach { key ->
                Log.i(TAG, key)
                val value = properties[key]
                // XML preferences take priority over building a new row; the value is cast to a
                // nullable String for the summary.
                if (findPreference<Preference>(key) != null) {
                    findPreference<Preference>(key)?.summary = value as String?
                } else if (value is ArrayList<*>) {
                    // The first element decides: any list starting with a String becomes the
                    // language picker under the fixed key SETTING_LANGUAGE_VALUE.
                    if (value.isNotEmpty() && value[0] is String) {
                        // Non-string elements are dropped rather than failing the whole list.
                        val langValues: List<String> = (properties[key] as? List<*>)?.let { list ->
                            if (list.all { it is String }) list as List<String> else list.filterIsInstance<String>()
                        } ?: emptyList()
                        val title: String = StringService.getText(hostActivity, R.string.userprofile_language)
                        val trueStrings = java.util.ArrayList<String>()

                        // Each label is the native name followed by the name in the default
                        // locale, e.g. "fi" under an English default gives "Suomi ( Finnish )".
                        langValues.forEach { lang ->
                            try {
                                val locale = Locale(lang)
                                trueStrings.add(
                                    Strings.capitalize(locale.getDisplayLanguage(locale)) + " ( " +
                                            Strings.capitalize(locale.getDisplayLanguage()) + " )"
                                )
                            } catch (e: NullPointerException) {
                                Log.e(TAG, "Trying to find local threw a NullPointerException $e")
                            }
                        }


                        val trueLang = trueStrings.toTypedArray()
                        val langValuesArray = langValues.toTypedArray()

                        // The themed wrapper gives rows built in code the same style as the XML
                        // ones.
                        val listPreference = ListPreference(ContextThemeWrapper(requireContext(), R.style.FlavorAppTheme))
                        listPreference.isIconSpaceReserved = false
                        listPreference.key = "SETTING_LANGUAGE_VALUE"
                        listPreference.setDefaultValue(getProfileLanguage())
                        // Fewer than two labelled languages leaves nothing to choose, so the
                        // picker is disabled.
                        listPreference.isEnabled = trueLang.size >= 2
                        listPreference.title = title
                        // This sets the value to the language code, so it matches the entry
                        // value of that language.
                        listPreference.value = profileLanguage
                        listPreference.entries = trueLang
                        listPreference.entryValues = langValuesArray
                        // "%s" makes the ListPreference show the selected entry's label as its
                        // summary.
                        listPreference.summary = "%s"
                        preferenceScreen.addPreference(listPreference)
                    } else {
                        // Any other list becomes a plain row with a generic settings summary.
                        val summary: String = hostActivity.getString(R.string.android_action_settings)
                        val pref = createPreference(key, summary)
                        preferenceScreen.addPreference(pref)
                    }
                }
            }

            val infoMutableMap = mutableMapOf<String, String>()
            infoMutableMap.put(StringService.getText(hostActivity, R.string.app_version), "20.09-release-build2020102210")
            if (developerMode) {
                infoMutableMap.put(StringService.getText(hostActivity, R.string.general_server), HttpClientHelper.getServiceUrl(hostActivity))
            }
            infoMap = infoMutableMap.toMap()

            infoMap.keys.forEach { key ->
                val pref = createPreference(key, infoMap[key] as String)
                preferenceScreen.addPreference(pref)
            }
        }

        return view
    }

    /**
     * Uses the key as the title too, so keys passed here must already be display text.
     */
    fun createPreference(key: String, summary: String): Preference {
        val pref = Preference(ContextThemeWrapper(requireContext(), R.style.FlavorAppTheme))
        pref.isIconSpaceReserved = false
        pref.key = key
        pref.title = key
        pref.summary = summary
        return pref
    }
    private fun getProfileLanguage(): String? {
        // Null when the properties lack a profile language.
        return properties["profileLanguage"] as String?
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // PreferenceFragmentCompat calls this from onCreate, so the XML rows exist before
        // onCreateView looks them up or appends to them.
        setPreferencesFromResource(R.xml.settings_preference, rootKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so language changes made while stopped do not relaunch the app.
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onStop() {
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onStop()
    }



    /**
     * Accepts any value: a non-map yields an empty map, and a map whose keys are all Strings with
     * non-null values is used as is; otherwise only qualifying entries are copied into the map
     * from logWarnToMap, e.g. {"a"→"x", 1→"y", "b"→null} keeps only "a".
     */
    fun setProperties(properties: Any) {
        this.properties = when {
            properties is Map<*, *> -> {

                // Called with true, so the result rests only on the key and value checks.
                fun containsOnlyTypes(subject: Map<*, *>, condition: Boolean): Boolean {
                    return subject.all { (keys, values) ->
                        keys is String &&
                                values != null &&
                                condition
                    }
                }

                if (containsOnlyTypes(properties, true)) {
                    properties as Map<String, Any>
                } else {
                    (MiscHelpers.logWarnToMap("asMapOfType", "Type check failed, filtering map content") as MutableMap<String, Any>)
                            .also {
                                properties.forEach { (key, value) ->
                                    if (key is String && value != null)
                                        it[key] = value
                                }}
                }
            }
            else -> mapOf()
        }
    }

    companion object {
        private val TAG: String = SettingsPreferenceFragment::class.java.simpleName
    }
}

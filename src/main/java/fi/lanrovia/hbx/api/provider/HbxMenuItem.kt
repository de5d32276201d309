/*
 * Models one main-menu entry, built either from a HAL representation sent by the server or from
 * local values: a string resource, an image link, a menu type, an enabled flag and a target
 * activity. The HAL constructor walks the item's "xrtv:component" resources. Those whose profile
 * link the shared ClassTypeSelector recognizes become HbxComponent children. Any other component
 * sets the menu type, identifier, activity class name and settings. getName and settingsBundle
 * then read that state to give a display name and a Bundle keyed by the companion's ARG_
 * constants.
 */
package fi.lanrovia.hbx.api.provider

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.ui.ComponentActivity
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.RadioActivity
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity
import fi.lanrovia.hbx.api.client.ui.SubscriptionActivity
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity
import fi.lanrovia.hbx.api.client.ui.epg.OnNowActivity
import fi.lanrovia.hbx.api.client.ui.epg.ReTVActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.hal.ClassTypeSelector
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.asMapOfType
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType.*

class HbxMenuItem : HbxItem {

    // Server menu name from the "menu" value; empty for resource-based items, which also keeps it
    // out of settingsBundle.
    private val menuName: String
    private val label: String
    // Taken from the component's "identifier", or the label when that is absent; stays null if
    // every component was a recognized HbxComponent type.
    var identifier: String? = null
        private set
    // -1 marks a server item, so getName returns menuName instead of resolving a string resource.
    private val nameResource: Int
    val imageLink: String
    // Stays null when all components were recognized classes, because only the unrecognized branch
    // assigns it.
    var type: MainMenuType? = null
        private set
    val isEnabled: Boolean
    // Fully qualified activity class name, or "" when no mapping applied.
    val linkActivity: String?
    private var settings: Map<String, String>
    private val components: ArrayList<HbxComponent>

    // A missing or non-String "menu" or "name" value makes the casts throw, so such a
    // representation cannot build an item.
    constructor(menuItemRR: ReadableRepresentation) {
        nameResource = -1
        menuName = menuItemRR.getValue("menu") as String
        val imageLinkArray = menuItemRR.getResourcesByRel("xrtv:image")
        // Only the first "xrtv:image" resource is used; no image gives an empty link.
        imageLink = if (imageLinkArray == null || imageLinkArray.isEmpty()) "" else imageLinkArray[0].getValue("src") as String
        label = menuItemRR.getValue("name") as String

        components = ArrayList()
        settings = HashMap()

        var activityClassName = ""
        val componentList = menuItemRR.getResourcesByRel("xrtv:component")
        if (componentList.isNotEmpty()) {
            for (resource in componentList) {
                // The resource's own link is preferred, then its "profile" link; a component with
                // neither aborts the whole item.
                val profileLink = resource.resourceLink
                        ?: resource.getLinkByRel("profile")
                        ?: throw IllegalStateException("Profile link was null: $resource")
                // A recognized profile means the component is instantiated as a HAL object.
                // Anything else is treated as the node that describes the menu item itself.
                if (classTypeSelector.getClassType(profileLink) != null) {
                    val t = HalObjectInstantiator.getObjectFromReadableRepresentation<HalResource>(resource)
                    if (t is HbxComponent) {
                        components.add(t)
                    }
                } else {
                    // With several unrecognized components, the last one wins for type,
                    // identifier, activity name and settings, since each pass overwrites them.
                    type = getEnumFromString(resource.getValue("name") as String)
                    // Check if this menu item is a list redirected to show just a single component
                    identifier = resource.getValue("identifier", label) as String
                    // Activity class names are determined based on other factors
                    val activityEnum = if (type === MainMenuType.MENU_HOME
                            && listOf("movies", "series", "sarjat").contains(identifier)) {
                        MainMenuType.MENU_COMPONENT
                    } else {
                        type
                    }
                    activityClassName = getActivityClassName(activityEnum)
                    // This can be null so it *must* be checked for null before assignment
                    val maybeSettings: Any? = resource.getValue("settings")
                    // A non-map "settings" value, such as a plain string, is ignored and yields an
                    // empty map.
                    settings = if (maybeSettings is Map<*, *>) {
                        maybeSettings.asMapOfType()
                    } else {
                        mapOf()
                    }
                }
            }
        } else { // Empty component list
            // An item without components is kept but marked invalid, and its linkActivity stays
            // "".
            type = MainMenuType.MENU_INVALID
            identifier = label
            settings = HashMap()
        }
        linkActivity = activityClassName
        isEnabled = true
    }

    constructor(stringResource: Int, link: String, id: MainMenuType, enabled: Boolean, targetActivityString: String) {
        // Requiring a positive resource ensures the -1 server marker never collides with a real
        // resource.
        if (stringResource <= 0) {
            throw IllegalStateException("Menu item must have a valid string resource")
        }
        // Disabled items may omit the target activity; enabled ones must name one.
        if (enabled && Strings.isNullOrEmpty(targetActivityString)) {
            throw IllegalStateException("Target activity string must point to an existing activity class")
        }
        nameResource = stringResource
        menuName = ""
        label = ""
        identifier = ""
        imageLink = link
        type = id
        isEnabled = enabled
        linkActivity = targetActivityString
        settings = HashMap()
        components = ArrayList()
    }

    // Unmapped types give "". The four listed types log a warning first, while SIGN_OUT,
    // MENU_INVALID and null fall through silently.
    fun getActivityClassName(mainMenuType: MainMenuType?): String {
        return when (mainMenuType) {
            MENU_HOME -> HomeActivity::class.java.name
            MENU_FAVORITE, MENU_MOVIES_BY_CATEGORY, MENU_CUSTOMER, MENU_MOVIES -> MovieActivity::class.java.name
            MENU_PROGRAM, MENU_EPG -> TabloidEpgActivity::class.java.name
            MENU_SERIES -> SeriesActivity::class.java.name
            MENU_TV -> VideoActivity::class.java.name
            MENU_CURRENT_NEXT -> OnNowActivity::class.java.name
            MENU_RETV -> ReTVActivity::class.java.name
            MENU_CATCHUP -> CatchupActivity::class.java.name
            MENU_SETTINGS -> SettingsPreferenceActivity::class.java.name
            MENU_RECORDINGS -> RecordingsListActivity::class.java.name
            MENU_RADIO -> RadioActivity::class.java.name
            MENU_VOICE_COMMAND -> VoiceControlActivity::class.java.name
            MENU_COMPONENT -> ComponentActivity::class.java.name
            SUBSCRIPTIONS -> SubscriptionActivity::class.java.name
            SIGN_IN -> LoginActivity::class.java.name
            MENU_SERVICES, USER, MENU_INFO, MENU_PROGRAMS -> {
                Log.w(TAG, "No activity implemented for: $mainMenuType")
                ""
            }
            else -> ""
        }
    }

    fun getName(context: Context): String {
        return if (nameResource == -1) menuName else context.getString(nameResource)
    }

    val settingsBundle: Bundle
        get() {
            // A fresh Bundle is built on each access. Settings go in first, so a server setting
            // named "activity_name" is overwritten by menuName when that is non-empty.
            val settingsBundle = Bundle()
            settings.entries.forEach { entry -> settingsBundle.putString(entry.key, entry.value) }
            if (!Strings.isNullOrEmpty(menuName)) {
                settingsBundle.putString(ARG_ACTIVITY_NAME, menuName)
            }
            // Stored even when null or empty, so readers must handle both.
            settingsBundle.putString(ARG_ACTIVITY_IDENTIFIER, identifier)
            // Passing components here requires HbxComponent to be Parcelable, which the compiler
            // enforces for putParcelableArrayList.
            settingsBundle.putParcelableArrayList(ARG_ACTIVITY_COMPONENTS, components)
            return settingsBundle
        }

    // SIGN_OUT is parsed from "sign_out" but has no activity mapping.
    enum class MainMenuType { MENU_CUSTOMER, MENU_FAVORITE, MENU_MOVIES, MENU_MOVIES_BY_CATEGORY, MENU_RECORDINGS, MENU_RADIO, MENU_SERVICES, MENU_TV, MENU_HOME, MENU_COMPONENT, MENU_EPG, MENU_CATCHUP, MENU_INFO, MENU_PROGRAM, MENU_RETV, MENU_SETTINGS, SIGN_IN, MENU_SERIES, MENU_VOICE_COMMAND, MENU_CURRENT_NEXT, USER, SIGN_OUT, SUBSCRIPTIONS, MENU_INVALID, MENU_PROGRAMS }
    companion object {
        val TAG: String = HbxMenuItem::class.java.simpleName

        const val PROFILE_STRING = "http://api.menuservice.example/a/xrtv/profiles/menu/node/"
        const val ARG_SETTINGS_BUNDLE_KEY = "activity_settings_array"
        /**
         * Keys written by settingsBundle; readers of that Bundle must use the same constants.
         */
        const val ARG_ACTIVITY_NAME = "activity_name"
        const val ARG_ACTIVITY_IDENTIFIER = "activity_identifier"
        const val ARG_ACTIVITY_COMPONENTS = "activity_widgets"

        /**
         * One selector is shared by all instances and used only to test whether a profile link
         * maps to a known class.
         */
        private val classTypeSelector = ClassTypeSelector()

        /**
         * Matching is exact and case-sensitive; for example, "currentNextEpg" matches but
         * "currentnextepg" does not.
         */
        private fun getEnumFromString(data: String): MainMenuType {
            return when (data) {
                "retv" -> MENU_RETV
                "livetv" -> MENU_TV
                "user" -> USER
                "sign_in" -> MainMenuType.SIGN_IN
                "sign_out" -> SIGN_OUT
                "tabloidepg" -> MENU_EPG
                "program" -> MENU_PROGRAM
                "programs" -> MENU_PROGRAMS
                "catchup" -> MENU_CATCHUP
                "recordings" -> MENU_RECORDINGS
                "radio" -> MENU_RADIO
                "settings" -> MENU_SETTINGS
                "voice_command" -> MENU_VOICE_COMMAND
                "subscriptions" -> SUBSCRIPTIONS
                "services" -> MENU_SERVICES
                "customer" -> MENU_CUSTOMER
                "movies_by_category" -> MENU_MOVIES_BY_CATEGORY
                "movies" -> MENU_MOVIES
                "series" -> MENU_SERIES
                "favorite" -> MENU_FAVORITE
                "component" -> MENU_COMPONENT
                "info" -> MENU_INFO
                "home" -> MENU_HOME
                "currentNextEpg" -> MENU_CURRENT_NEXT
                else -> {
                    // Unknown names don't throw; the item is kept as MENU_INVALID, with an empty
                    // activity unless the "home" redirect applies.
                    Log.w(TAG, "Invalid menu item: $data")
                    MENU_INVALID
                }
            }
        }
    }
}

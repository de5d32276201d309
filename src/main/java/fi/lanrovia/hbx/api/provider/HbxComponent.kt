/*
 * Describes one page component and turns it into the matching widget fragment. A component is
 * built in code, parsed from an API menu item (a HAL representation), or restored from a Parcel.
 * The API path lowercases the item name and maps it to an eWidget. The API and parcel paths also
 * take index from the digits of the identifier. createWidget then creates the fragment for the
 * type, and one mutable settings map is shared by setSetting, the bundle, the read-only view and
 * the parcel.
 */
package fi.lanrovia.hbx.api.provider

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.ui.widgets.ChannelListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragmentBase
import fi.lanrovia.hbx.api.client.ui.widgets.ContinueWatchingListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.MovieListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.ProgramListFragment
import fi.lanrovia.hbx.api.client.ui.widgets.PromoViewPagerComponent
import fi.lanrovia.hbx.api.client.ui.widgets.RadioListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.RecordingsListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.SeriesListComponent
import java.util.Locale

/**
 * This is a representation of a composite fragment; menu items are single-resource fetchers,
 * components are fetchers that themselves fetch multiple resources in, possibly, multiple sets
 * The mapping of component types to widget fragments is done in here, this is based on
 * the component names (movies, series and so on)
 * */

public class HbxComponent : HbxItem, Parcelable {

    public enum class eWidget {
        COMPONENT_PROMO,
        COMPONENT_MOVIES,
        COMPONENT_SERIES,
        COMPONENT_RECORDINGS,
        COMPONENT_TV_CHANNELS,
        COMPONENT_RADIO_CHANNELS,
        COMPONENT_PROGRAMS,
        COMPONENT_CONTINUE_WATCHING,
        COMPONENT_INVALID;

        public companion object {
            /**
             * Indexes the cached values array, so a stored ordinal must follow this enum's order;
             * an out-of-range value throws ArrayIndexOutOfBoundsException.
             */
            public fun fromOrdinal(ordinal: Int): eWidget = VALUES[ordinal]

            private val VALUES = values()
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; missing strings become empty, and
     * index is not parcelled but recomputed from identifier.
     */
    private constructor(parcel: Parcel) {
        mNameResource   = parcel.readInt()
        name            = parcel.readString() ?: ""
        identifier      = parcel.readString() ?: ""
        parseIndex(identifier)

        imageLink       = parcel.readString()
        type            = eWidget.fromOrdinal(parcel.readInt())
        enabled         = parcel.readByte() != 0.toByte()
        val obj = parcel.readSerializable()
        // A serialized value that is not a Map yields empty settings; either way the component
        // gets its own HashMap.
        val map = (if (obj is Map<*, *>) obj.asMapOf<String>() else emptyMap()).toMutableMap()
        settings = HashMap(map)
    }

    /**
     * For components defined in the app: the label comes from stringResource, name and identifier
     * stay empty, and index is used as given rather than parsed.
     */
    public constructor(stringResource: Int, link: String?, id: eWidget, enabled: Boolean, index: Int) {
        this.mNameResource = stringResource
        this.name = ""
        this.identifier = ""
        this.imageLink = link
        this.type = id
        this.enabled = enabled
        this.settings = HashMap<String, String>()
        this.index = index
    }

    // this is for menu items received as a JSON response from the API
    public constructor(menuItemRR: ReadableRepresentation) {
        // -1 marks the name as API-provided, which getName checks.
        this.mNameResource = -1
        val iLR = menuItemRR.getResourcesByRel("xrtv:image")
        // Uses the src of the first xrtv:image resource, or an empty string when there is none.
        imageLink = if (iLR != null && iLR.size != 0)
            iLR[0].getValue("src") as String
        else
            ""

        // Lowercased so enumFromString can match it, e.g. "Movies" becomes "movies" and maps to
        // COMPONENT_MOVIES.
        name = (menuItemRR.getValue("name") as String).lowercase(Locale.getDefault())
        settings = HashMap()
        val settings = menuItemRR.getValue("settings")
        // The local settings value shadows the field; a non-map value adds nothing, and asMapOf
        // drops entries that are not String to String.
        this.settings.putAll(
            if (settings is Map<*, *>)
                settings.asMapOf<String>()
            else
                emptyMap()
        )
        identifier = menuItemRR.getValue("identifier") as String
        parseIndex(identifier)
        type = enumFromString(name)
        enabled = true
    }

    override fun describeContents(): Int = 0

    public companion object {
        private val TAG = HbxComponent::class.java.simpleName

        @JvmField public val CREATOR: Parcelable.Creator<HbxComponent> = object : Parcelable.Creator<HbxComponent> {
            override fun createFromParcel(parcelIn: Parcel)     = HbxComponent(parcelIn)
            override fun newArray(size: Int): Array<HbxComponent?> = arrayOfNulls<HbxComponent>(size)
        }
        const val PROFILE_STRING = "http://api.tvservice.example/a/xrtv/profiles/component/widget/"


        /**
         * Unknown names log a warning and give COMPONENT_INVALID, for which createWidget returns
         * null.
         */
        private fun enumFromString(string: String): eWidget {
            var r: eWidget = eWidget.COMPONENT_INVALID
            when(string) {
                "continue-watching"                  -> r = eWidget.COMPONENT_CONTINUE_WATCHING
                "movies"                 -> r = eWidget.COMPONENT_MOVIES
                "promo"                  -> r = eWidget.COMPONENT_PROMO
                "channels"               -> r = eWidget.COMPONENT_TV_CHANNELS
                "radio"                  -> r = eWidget.COMPONENT_RADIO_CHANNELS
                "series"                 -> r = eWidget.COMPONENT_SERIES
                "recordings"             -> r = eWidget.COMPONENT_RECORDINGS
                "programs"               -> r = eWidget.COMPONENT_PROGRAMS
                else                     -> Log.w(TAG, "Invalid menu item: $string")
            }
            return r
        }
    }

    /**
     * Keeps only the digits and parses them: "component-12" gives 12, while "promo" leaves an
     * empty string, which, like a digit run too long for Int, throws NumberFormatException and
     * falls back to 0.
     */
    private fun parseIndex(string: String) {
        index = try {
            string.replace("[\\D]".toRegex(), "").toInt()
        } catch (nfe: NumberFormatException) {
            0
        }
    }

    /**
     * Returns null when the type is unset or COMPONENT_INVALID; otherwise a new fragment on each
     * call, handed this component.
     */
    fun createWidget(): ComponentFragmentBase? {
        val type =
            type ?: return null

        val instance = when (type) {
            eWidget.COMPONENT_PROMO              -> PromoViewPagerComponent()
            eWidget.COMPONENT_MOVIES             -> MovieListComponent()
            eWidget.COMPONENT_SERIES             -> SeriesListComponent()
            eWidget.COMPONENT_RECORDINGS         -> RecordingsListComponent()
            eWidget.COMPONENT_TV_CHANNELS        -> ChannelListComponent()
            eWidget.COMPONENT_RADIO_CHANNELS     -> RadioListComponent()
            eWidget.COMPONENT_PROGRAMS           -> ProgramListFragment()
            eWidget.COMPONENT_CONTINUE_WATCHING  -> ContinueWatchingListComponent()
            else                                 -> return null
        }

        instance.setComponent(this)
        return instance
    }

    private val name: String              // name based off of the API value
    private val mNameResource: Int        // name in resource file to help with i18n

    public val identifier: String
    private val imageLink: String?
    public var type: eWidget? = null
        private set
    private val enabled: Boolean
    private val settings: HashMap<String, String> // any widget-specific settings
    /**
     * Read-only view of the same map, so later setSetting calls show through it.
     */
    public val settingsMap: Map<String, String>
        get() = settings
    public var index: Int = 0
        private set

    /**
     * Uses the resource string for app-defined components and the lowercased API name when
     * mNameResource is -1.
     */
    public fun getName(context: Context): String {
        return if (mNameResource == -1) name else context.getString(mNameResource)
    }

    /**
     * Copies settings into a fresh Bundle as string extras, so edits to the bundle do not reach
     * the component.
     */
    public fun getSettingsBundle(): Bundle {
        val b = Bundle()
        for ((key, value) in settings)
            b.putString(key, value)
        return b
    }

    public fun setSetting(key: String, value: String) {
        settings.put(key, value)
    }

    /**
     * Write order must stay in step with the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mNameResource)
        dest.writeString(name)
        dest.writeString(identifier)
        dest.writeString(imageLink)
        type?.let { dest.writeInt(it.ordinal) }
        dest.writeByte((if (enabled) 1 else 0).toByte())
        dest.writeSerializable(settings) // HashMap is serializable
    }
}

/**
 * If the map is empty or every key and value is a String, the same map is returned through an
 * unchecked cast; otherwise only String-to-String entries are copied into an insertion-ordered
 * map, e.g. {"a"="1","b"=2} becomes {"a"="1"}.
 */
private fun Map<*, *>.asMapOf(type: String): Map<String, String> {
    return if (this.isEmpty() || this.entries.all { it.key is String && it.value is String })
        @Suppress("UNCHECKED_CAST")
        this as Map<String, String>
    else {
        Log.w("asMapOfType", "Type check failed, filtering map content")
        LinkedHashMap<String, String>().apply {
            for ((key, value) in this@asMapOf)
                if (key is String && value is String) put(key, value)
        }
    }
}

/**
 * Delegates to the String overload and casts the key type to K; that check only keeps String keys.
 */
@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
private inline fun<reified K> Map<*, *>.asMapOf(): Map<K, String> = asMapOf(K::class.java.name) as Map<K, String>

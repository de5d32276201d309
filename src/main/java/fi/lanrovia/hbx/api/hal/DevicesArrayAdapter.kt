/*
 * Backs a device-picker list: devices are held as HAL Links in a multimap keyed by device type,
 * and each row is inflated from a layout chosen by the Link's profile. Links passed to add are
 * filed under TV, while updateRouteInfo swaps in cast routes under CHROMECAST and keeps the TV and
 * SCREEN entries. getView binds the title and click handling, and stores the Link as the row
 * container's tag so onClick can hand it to the host's callbacks. It also marks a row activated
 * when it matches the selected playback device, or when it is the default route and no device is
 * selected.
 */
package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.media.MediaRouter
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.theoryinpractise.halbuilder.api.Link
import com.umee.tv.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper.DeviceType
import fi.lanrovia.hbx.api.hal.data.StringService

class DevicesArrayAdapter(
        private val context: Context,
        private val layoutResourceMap: Map<String, Int>
) : ArrayAdapter<Link?>(context, 0), View.OnClickListener {

    interface DeviceAdapterCallbacks {
        fun onDeviceClick(v: Link)
    }

    /**
     * Set only when the constructing Context implements DeviceAdapterCallbacks; otherwise clicks
     * go nowhere.
     */
    private var callbacks: DeviceAdapterCallbacks? = null

    // KEY = Device type, VALUE = list of devices of that type
    private val devicesMap: ListMultimap<DeviceType, Link> = ArrayListMultimap.create()

    init {
        if (context is DeviceAdapterCallbacks) {
            this.callbacks = context
        }
    }

    /**
     * Every Link added here is filed under TV, whatever its profile; getItemViewType still derives
     * the row type from the profile.
     */
    override fun add(device: Link?) {
        devicesMap.put(DeviceType.TV, device)
        notifyDataSetChanged()
    }

    public override fun getCount(): Int {
        return devicesMap.size()
    }

    /**
     * Positions index the multimap's values() view, which walks each type's list in insertion
     * order; elementAt iterates from the start on every call, and a position at or past getCount
     * throws.
     */
    override fun getItem(position: Int): Link? {
        return devicesMap.values().elementAt(position)
    }

    /**
     * A null item, null profile or unmapped profile falls back to UNKNOWN; for example, a Link
     * whose profile ends in device/tv/ yields TV.ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        val profile = getItem(position)?.profile
        return deviceTypesByProfile.getOrElse(profile, {DeviceType.UNKNOWN}).ordinal
    }

    fun getMContext(): Context {
        return context
    }

    val links: List<Link>
        get() {
            return devicesMap.values().toList()
        }

    override fun getView(position: Int, convertViewIn: View?, parent: ViewGroup): View {
        val devices = links
        val item = getItem(position)
        val profile = item?.profile

        // Only logs; rendering continues, and the layout lookup below falls back to empty_layout.
        if (item == null || profile == null || profile !in layoutResourceMap) {
            Log.w(className, "Unsupported device type: " + item?.profile)
        }

        val inflatedView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(layoutResourceMap[profile] ?: R.layout.empty_layout, parent, false)

        // TODO: remove virtual default route device hardcoding
        if (item == null) {
            // A null item gets the bare fallback layout with no title, tag or click handler.
            return inflatedView
        }

        if (devices.size >= position) {
            // Get data to bind to views
            val description = item.name
            val title = item.title
            val title_tv: TextView = inflatedView.findViewById(R.id.title)
            title_tv.text = title
            val container: View = inflatedView.findViewById(R.id.container)
            container.setOnClickListener(this)
            // onClick reads this tag back as a Link, so the container must carry the item.
            container.tag = item
            // TODO: remove virtual default route device hardcoding
            if (item.href.endsWith(":DEFAULT_ROUTE")) {
                val description_tv: TextView = inflatedView.findViewById(R.id.description)
                // The manufacturer text is the layout's preset description, read before it is
                // overwritten below; exactly "Tablet" picks the tablet icon, and anything else
                // picks the phone icon.
                val manufacturer = description_tv.text.toString()
                val icon: ImageView = inflatedView.findViewById(R.id.device_icon)
                icon.setImageResource(if (manufacturer.compareTo("Tablet") == 0) R.drawable.ic_icon_tablet else R.drawable.ic_icon_phone)
                description_tv.text = StringService.getText(context, R.string.general_this_device)
            }

            // With no device selected, only the default-route row is activated.
            if (LanroviaMobileApplication.selectedPlaybackDevice == null) {
                // TODO: remove virtual default route device hardcoding
                val isDefaultRouteSelect = item.href.endsWith(":DEFAULT_ROUTE")
                inflatedView.isActivated = isDefaultRouteSelect
            } else {
                when {
                    (getItemViewType(position) == DeviceType.CHROMECAST.ordinal
                            && !LanroviaMobileApplication.isDefaultRouteSelected) -> {
                        val icon: ImageView = inflatedView.findViewById(R.id.device_icon)
                        // Elvis binds tighter than ==, so this reads as (selected href, or null)
                        // == item.href.
                        var isDeviceSelected = LanroviaMobileApplication
                                .selectedPlaybackDevice?.href ?: null == item.href
                        if (!isDeviceSelected) {
                            inflatedView.isActivated = false
                        } else {
                            // TODO: Chromecast logo when off, on and connected.
                            // AppCompatResources to recolor
                            val castDrawable =
                                    AppCompatResources.getDrawable(context, R.drawable.cast_ic_notification_on)
                            // If getDrawable returns null, the icon keeps whatever the layout
                            // inflated.
                            castDrawable?.let {
                                DrawableCompat.setTint(it,
                                        context.resources.getColor(R.color.skin_primary_color))
                                icon.setImageDrawable(it)
                            }
                            inflatedView.isActivated = true
                        }
                    }
                    else -> {
                        // TODO: remove virtual default route device hardcoding
                        val isDefaultRouteSelect =
                                LanroviaMobileApplication.selectedPlaybackDevice?.href ?: null == item.href
                        if (!isDefaultRouteSelect) {
                            inflatedView.isActivated = false
                        } else {
                            inflatedView.isActivated = true
                        }
                    }
                }
            }
        }
        return inflatedView
    }

    override fun onClick(v: View) {
        callbacks?.onDeviceClick(v.tag as Link)
    }

    fun updateRouteInfo(routeInfoList: List<MediaRouter.RouteInfo>) {
        routeInfoList.forEach {
            val name = it.name
            val desc = it.description
            val id = it.id
        }
        // Cast routes are replaced wholesale, while the TV and SCREEN lists are taken out and put
        // back with their contents unchanged.
        devicesMap.removeAll(DeviceType.CHROMECAST)
        val tvDevices = devicesMap.removeAll(DeviceType.TV)
        val screenDevices = devicesMap.removeAll(DeviceType.SCREEN)

        // Route ids containing '-' are skipped, and each remaining route becomes a Link through
        // ChromeCastHelper.
        devicesMap.putAll(DeviceType.CHROMECAST, routeInfoList.filter { !it.id.contains( '-') }.map{ ChromeCastHelper.routeInfoToLink(it) })
        devicesMap.putAll(DeviceType.TV, tvDevices)
        devicesMap.putAll(DeviceType.SCREEN, screenDevices)
        notifyDataSetChanged()
    }

    companion object {
        val className: String = DevicesArrayAdapter::class.java.simpleName
        /**
         * Keys are nullable so a null profile can be looked up and simply miss.
         */
        val deviceTypesByProfile: Map<String?, DeviceType> = mapOf(
                "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to DeviceType.SCREEN,
                "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to DeviceType.TV,
                "hiboxapp/xrtv/device/cc" to DeviceType.CHROMECAST
        )
    }
}

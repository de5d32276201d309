/*
 * Shows device Links in a list, kept in a multimap keyed by device type: add files Links under TV,
 * while addRoute, removeRoute and updateRouteInfo maintain CHROMECAST entries built from
 * MediaRouter routes. Each row is inflated from a layout picked by the Link's profile and shows
 * its title. The row also carries its Link as a tag, so a click on the container reaches the
 * host's DeviceAdapterCallbacks.
 */
package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.theoryinpractise.halbuilder.api.Link
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper.DeviceType

class LinkArrayAdapter(
        context: Context,
        private val layoutResourceMap: Map<String, Int>
) : ArrayAdapter<Link?>(context, 0), View.OnClickListener {

    interface DeviceAdapterCallbacks {
        fun onDeviceClick(v: Link)
    }

    private var callbacks: DeviceAdapterCallbacks? = null

    // KEY = Device type, VALUE = list of devices of that type
    private val devicesMap: ListMultimap<DeviceType, Link> = ArrayListMultimap.create()

    init {
        if (context is DeviceAdapterCallbacks) {
            this.callbacks = context
        }
    }

    override fun add(device: Link?) {
        devicesMap.put(DeviceType.TV, device)
        notifyDataSetChanged()
    }

    /**
     * This does not call notifyDataSetChanged, so the new row appears only after a later notify.
     */
    fun addRoute(route: MediaRouter.RouteInfo) {
        val name = route.name
        devicesMap.put(DeviceType.CHROMECAST, ChromeCastHelper.routeInfoToLink(route))
    }

    public override fun getCount(): Int {
        return devicesMap.size()
    }

    override fun getItem(position: Int): Link? {
        return devicesMap.values().elementAt(position)
    }

    /**
     * A null item, or a profile missing from deviceTypesByProfile, throws NullPointerException at
     * a !! here.
     */
    override fun getItemViewType(position: Int): Int {
        val profile = getItem(position)!!.profile
        return deviceTypesByProfile.get(profile)!!.ordinal
    }

    val links: List<Link>
        get() {
            return devicesMap.values().toList()
        }

    override fun getView(position: Int, convertViewIn: View?, parent: ViewGroup): View {
        val devices = links
        val item = getItem(position)

        // A null item throws at the !! inside the log call; an unmapped profile only logs, and the
        // lookup below falls back to empty_layout.
        if (item == null || item.profile !in layoutResourceMap) {
            Log.w(className, "Unsupported device type: " + item!!.profile)
        }

        val inflatedView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(layoutResourceMap[item!!.profile] ?: R.layout.empty_layout, parent, false)

        if (devices.size < position) {
            Log.e(className, "No such device in list. Index out of bounds!")
        } else if (devices.size >= position) {
            // Get data to bind to views
            val description = item.name
            val title = item.title
            val title_tv: TextView = inflatedView.findViewById(R.id.title)
            title_tv.text = title
            val container: View = inflatedView.findViewById(R.id.container)
            container.setOnClickListener(this)
            // onClick casts this tag back to Link.
            container.tag = item
        }

        return inflatedView
    }

    override fun onClick(v: View) {
        callbacks?.onDeviceClick(v.tag as Link)
    }

    fun removeRoute(route: MediaRouter.RouteInfo) {
        // This removes the CHROMECAST entry equal to the Link rebuilt from the route, if one
        // exists; the list is not notified.
        val removed = devicesMap.remove(DeviceType.CHROMECAST, ChromeCastHelper.routeInfoToLink(route))
        val name = route.name
    }

    fun updateRouteInfo(routeInfoList: List<MediaRouter.RouteInfo>) {
        routeInfoList.forEach {
            val name = it.name
            val desc = it.description
        }
        // All cast entries are replaced by the given routes, with no filtering, while TV entries
        // stay as they are.
        devicesMap.removeAll(DeviceType.CHROMECAST)

        devicesMap.putAll(DeviceType.CHROMECAST, routeInfoList.map{ ChromeCastHelper.routeInfoToLink(it) })
        notifyDataSetChanged()
    }

    companion object {

        val className: String = LinkArrayAdapter::class.java.simpleName
        /**
         * Read by getItemViewType, whose !! lookup needs every listed profile to appear here.
         */
        val deviceTypesByProfile: Map<String?, DeviceType> = mapOf(
                "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to DeviceType.SCREEN,
                "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to DeviceType.TV,
                "hiboxapp/xrtv/device/cc" to DeviceType.CHROMECAST
        )
    }
}

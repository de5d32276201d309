/*
 * Shows the playback devices in a ListView and lets the user pick one as the app-wide playback
 * target. Device links come from a HAL service one page at a time. initData starts task 1, and
 * each finished page adds its TV-profile links to the adapter and starts another task 1 if the
 * page has a next link. With a cast context, MediaRouter routes are fed to the adapter and kept
 * current by a callback that onStart adds and onStop removes; without one, only the default route
 * is added. A click stores the chosen link through
 * LanroviaMobileApplication.setPlaybackDeviceLink, or clears it for unknown profiles.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.MediaRouter.ProviderInfo
import androidx.mediarouter.media.MediaRouter.RouteInfo

import com.google.android.gms.cast.CastMediaControlIntent
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.DevicesArrayAdapter
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

class DevicesActivity: DataAccessActivity(), DevicesArrayAdapter.DeviceAdapterCallbacks {
    private lateinit var mDevicesAdapter: DevicesArrayAdapter
    private lateinit var mlvDevicesList: ListView
    private lateinit var mMediaRouter: MediaRouter
    private var mediaRouteSelector: MediaRouteSelector? = null
    private var selectedDeviceLink: Link? = null

    /**
     * Starts task ID 1 on the thread pool with the service URL and the devices path string. The
     * result comes back through onAsyncHALContentTaskDone.
     */
    override fun initData() {
        AsyncHALContentTask(this as Context,1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(this), getString(R.string.hal_devices))
    }

    /**
     * The superclass hook always runs first. Returns false when the activity is finishing or the
     * response has no body, and true otherwise, even for task IDs it does not handle.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val representation: ReadableRepresentation? = response.body

        // Checked after super so that nothing is added to the adapter of a closing screen.
        if (isFinishing) return false
        if (representation == null) {
            return false
        }

        when (taskID) {
            1 -> {
                // Only links whose profile equals the TV profile are added. Links with the other
                // profiles in the onCreate layout map never reach the adapter from here.
                for (link in representation.getLinksByRel("xrtv:device")) {
                    link.title
                    link.profile
                    // A device link without a profile is skipped.
                    if (link.profile?.contentEquals("http://api.hbx.fi/a/xrtv/profiles/device/tv/") == true) {
                        mDevicesAdapter.add(link)
                    }
                }
                // Notifies once per page, after all of that page's links have been added.
                mDevicesAdapter.notifyDataSetChanged()

                // Find next page if exists
                if (representation.getLinkByRel(getString(R.string.hal_next)) != null) {
                    // Pages are chained: each page with a next link starts one more task 1 with
                    // only that href. The adapter keeps gathering links until a page has no next
                    // link.
                    val nextLink = representation.getLinkByRel(getString(R.string.hal_next))
                    AsyncHALContentTask(this as Context,1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextLink.href)
                }
            }
        }
        return true
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        super.onAsyncHALContentTaskCanceled(taskID)
        // Cancelling any task closes the screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The !! throws if the inflated layout has no device_list view.
        mlvDevicesList = findViewById<ListView>(R.id.device_list)!!
        mCastContext?.castOptions?.castMediaOptions

        /*
         * Create an adapter with map of resource types, where key is the profile and value is resource id.
         */
        val resourceType = mapOf(
            "http://api.hbx.fi/a/xrtv/profiles/device/tv/" to R.layout.box_dlx_item,
            "hiboxapp/xrtv/device/cc" to R.layout.box_chromecast_item,
            "http://api.hbx.fi/a/xrtv/profiles/device/sc/" to R.layout.box_item
        )
        // The "cc" key is the same profile string that onDeviceClick uses to recognise links made
        // from media routes.
        mDevicesAdapter = DevicesArrayAdapter(this, resourceType)
        mlvDevicesList.adapter = mDevicesAdapter
        // The fetch runs on a thread pool, so the list is already attached to the adapter when
        // pages come back.
        initData()

        // mMediaRouter is set in both branches because the cast branch of onDeviceClick uses it
        // either way. mediaRouteSelector is built only here, which the !! in onStart depends on.
        if (mCastContext != null) {
            mMediaRouter = MediaRouter.getInstance(this)
            mediaRouteSelector = MediaRouteSelector.Builder()
                .addControlCategory(
                    CastMediaControlIntent.categoryForCast(getString(R.string.cast_receiver_id))
                )
                .build()
            mDevicesAdapter.updateRouteInfo(mMediaRouter.routes)
        } else {
            // Without a cast context, the default route, turned into a link, is the only route
            // entry. No route callback is added later.
            mMediaRouter = MediaRouter.getInstance(this)
            val routeInfo = mMediaRouter.defaultRoute
            mDevicesAdapter.add(ChromeCastHelper.routeInfoToLink(routeInfo))
        }
    }

    override fun onDeviceClick(deviceLink: Link) {
        deviceLink.profile
        when (deviceLink.profile) {
            "hiboxapp/xrtv/device/cc" -> {
                    // For route links, the href holds the route id. The matching route is selected
                    // and the link is stored app-wide. If no route matches, nothing changes.
                    // selectedDeviceLink is set later by onRouteSelected.
                    for (route in mMediaRouter.routes) {
                        if (route.id == deviceLink.href) {
                            mMediaRouter.selectRoute(route)
                            LanroviaMobileApplication.setPlaybackDeviceLink(deviceLink)
                        }
                    }
                }
            "http://api.hbx.fi/a/xrtv/profiles/device/tv/" -> {
                // Selecting the default route moves playback off any cast route before the TV link
                // is recorded.
                if (mCastContext != null) {
                    mMediaRouter.selectRoute(mMediaRouter.defaultRoute)
                }
                selectedDeviceLink = deviceLink
                LanroviaMobileApplication.setPlaybackDeviceLink(deviceLink)
            }
            else -> {
                // Any other profile, including null, clears both the local and the app-wide
                // selection.
                selectedDeviceLink = null
                LanroviaMobileApplication.setPlaybackDeviceLink(null)
            }
        }
        // Runs after every click, whichever branch was taken.
        mDevicesAdapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up button that onCreate enables closes this screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Devices")
    }

    override fun onStart() {
        super.onStart()
        when {
            mCastContext != null -> {
                // The list is refreshed before the callback is added, so changes made while the
                // screen was stopped show up. The discovery flag asks for active scanning for
                // routes that match the selector.
                mDevicesAdapter.updateRouteInfo(mMediaRouter.routes ?: emptyList())
                mMediaRouter.addCallback(
                    mediaRouteSelector!!,
                    mediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                )
            }
        }
    }

    override fun onStop() {
        when {
            // Paired with the addCallback in onStart, under the same mCastContext condition.
            mCastContext != null -> mMediaRouter.removeCallback(mediaRouterCallback)
        }
        super.onStop()
    }

    /**
     * Callback for MediaRouter events.
     */
    private val mediaRouterCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        // Each add, change or remove passes the router's full current route list, so the adapter's
        // route entries are replaced rather than patched.
        override fun onRouteAdded(router: MediaRouter, route: RouteInfo) {
            super.onRouteAdded(router, route)
            mDevicesAdapter.updateRouteInfo(router.routes.toList())
        }

        override fun onRouteChanged(router: MediaRouter, route: RouteInfo) {
            super.onRouteChanged(router, route)
            val message = "Route Changed: $route"
            mDevicesAdapter.updateRouteInfo(router.routes.toList())
        }

        override fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {
            super.onRouteRemoved(router, route)
            val message = "Route removed: $route, id: ${route.id}"
            mDevicesAdapter.updateRouteInfo(router.routes.toList())
        }

        override fun onRoutePresentationDisplayChanged(router: MediaRouter, route: RouteInfo) {
            super.onRoutePresentationDisplayChanged(router, route)
            val message = "Route presentation display changed: $route, id: ${route.id}"
        }

        override fun onProviderAdded(router: MediaRouter, provider: ProviderInfo) {
            super.onProviderAdded(router, provider)
            val message = "Provider added: $provider, id: ${provider.packageName}"
        }

        override fun onProviderChanged(router: MediaRouter, provider: ProviderInfo) {
            super.onProviderChanged(router, provider)
            val message = "Provider changed: $provider, id: ${provider.packageName}"
        }

        // Records the selected route locally only. The app-wide link is set by onDeviceClick.
        override fun onRouteSelected(router: MediaRouter, route: RouteInfo) {
            super.onRouteSelected(router, route)
            selectedDeviceLink = ChromeCastHelper.routeInfoToLink(route)
        }


        // Both unselect overloads fall back to the link for the default route.
        override fun onRouteUnselected(router: MediaRouter, route: RouteInfo) {
            super.onRouteUnselected(router, route)
            val defaultRoute: RouteInfo = mMediaRouter.getDefaultRoute()
            selectedDeviceLink = ChromeCastHelper.routeInfoToLink(defaultRoute)
        }

        override fun onRouteUnselected(router: MediaRouter, route: RouteInfo, reason: Int) {
            super.onRouteUnselected(router, route, reason)
            val defaultRoute: RouteInfo = mMediaRouter.getDefaultRoute()
            selectedDeviceLink = ChromeCastHelper.routeInfoToLink(defaultRoute)
        }
    }

    companion object {
        val TAG: String = DevicesActivity::class.java.simpleName
    }

}

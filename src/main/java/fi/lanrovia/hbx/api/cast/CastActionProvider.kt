/*
 * Supplies a menu action view: a cast button whose icon shows whether the application's default
 * route is selected, and which opens DevicesActivity when tapped. On construction the provider
 * joins the application's playback device listeners. If casting is enabled in resources and Play
 * services are available, it also adds a media router callback for routes that match the cast
 * receiver id. When a route is selected while the chosen playback device has the cc profile, that
 * route becomes the playback device link, and a registration task may start on GlobalScope.
 * castButton is lateinit, so onCreateActionView must run before any call to updateCastButtonIcon.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.view.ActionProvider
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import app.cast.register.CastRegistrationTask
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.util.ChromeCastHelper
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.datastructures.forms.RegisterCastDeviceForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import java.net.HttpURLConnection.HTTP_OK
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CastActionProvider(private val context: Context) : ActionProvider(context), LanroviaMobileApplication.PlaybackDeviceChangedListener {

    companion object {
        private val TAG = CastActionProvider::class.java.simpleName
    }

    private val mediaRouterCallback = object : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) {
            super.onRouteSelected(router, route)
            // A provider that a newer menu of its screen replaced, or whose screen is gone, is no
            // longer listened to (see addPlaybackDeviceChangedListener): it lets go of the router.
            if (this@CastActionProvider !in LanroviaMobileApplication.playbackDeviceListeners) {
                router.removeCallback(this)
                return
            }

            // Only a selected device with exactly this profile string links the route. For any
            // other device, or none, only the icon is refreshed.
            if (LanroviaMobileApplication.selectedPlaybackDevice != null && LanroviaMobileApplication.selectedPlaybackDevice?.profile == "hiboxapp/xrtv/device/cc") {
                LanroviaMobileApplication.setPlaybackDeviceLink(ChromeCastHelper.routeInfoToLink(route))
                if (HttpClientHelper.hasDeviceRegisterForm) {
                    // The flag is cleared before the launch. A later route selection therefore
                    // starts no second registration until the flag is set again.
                    HttpClientHelper.hasDeviceRegisterForm = false
                    checkAndRegisterChromeCastDevice()
                }
            }
            updateCastButtonIcon()
        }
    }

    lateinit var castButton: ImageView
    private var routeSelector: MediaRouteSelector? = null

    init {
        LanroviaMobileApplication.addPlaybackDeviceChangedListener(this)

        val fromDataAccessActivity = context is DataAccessActivity
        if (context.resources.getBoolean(R.bool.enable_cast)) {
            // If Play services are missing or unusable, the user gets a notification for that code
            // and no route callback is added. Route changes then never reach this provider.
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
            if (code != ConnectionResult.SUCCESS) {
                GoogleApiAvailability.getInstance().showErrorNotification(getContext(), code)
            } else
                try {
                    // If this or the builder throws, the catch below skips adding the callback and
                    // routeSelector may stay null.
                    CastContext.getSharedInstance(context)
                    routeSelector = MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.cast_receiver_id))).build()
                    MediaRouter.getInstance(context).addCallback(routeSelector!!, mediaRouterCallback)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
        }
    }

    private fun checkAndRegisterChromeCastDevice() {
        GlobalScope.launch(CoroutineName("Checking chrome cast registration")) {
            CastRegistrationTask(this@CastActionProvider).execute()
        }
    }

    /**
     * The context this provider was built with, read through ActionProvider.getContext.
     */
    override val contextForAutoRemoval: Context
        get() = super.getContext()

    override fun isVisible(): Boolean {
        return true
    }

    override fun onCreateActionView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.cast_action_provider, null)
        castButton = view.findViewById<View>(R.id.cast_button) as ImageView
        updateCastButtonIcon()

        castButton.setOnClickListener {
            val selectPlaybackDeviceIntent = Intent(context, DevicesActivity::class.java)
            context.startActivity(selectPlaybackDeviceIntent)
        }
        return view
    }

    /**
     * There is no default action; taps are handled by the click listener set on the action view.
     */
    override fun onPerformDefaultAction(): Boolean {
        return false
    }

    override fun onPlaybackDeviceChanged(newDevice: Link?) {
        updateCastButtonIcon()
    }

    /**
     * Returning true makes isVisible decide the menu item's visibility. Because isVisible always
     * returns true, the item is always shown.
     */
    override fun overridesItemVisibility(): Boolean {
        return true
    }

    override fun refreshVisibility() {
        super.refreshVisibility()
    }

    suspend fun registerChromeCastDevice(representation: ReadableRepresentation) {
        // Build the device register form
        val form = RegisterCastDeviceForm(representation)

        // fill missing fields
        form.model = "ChromeCast"
        form.name = "RegisteredChromeCast"

        // The first option labelled exactly "Chromecast" is picked. If there is none, the form
        // keeps its prior selection, and an index of -1 ends the method without sending anything.
        val castOption = form.options.firstOrNull { it.label == "Chromecast" }
        if (castOption != null) form.selectedOption = castOption
        if (form.selectedOptionIndex == -1) {
            Log.w(TAG, "Chromecast was not an option in the register chrome cast device form")
            return
        }

        // await suspends until the send finishes, so getCompleted then reads the result without
        // blocking.
        val future = HalAPI.sendFormAsync(context, form)
        future.await()
        val result = future.getCompleted()
        val responseCode = result.halReader.responseCode

        // Codes 200 through 204 count as success. For example, 201 logs success, while 400 logs
        // the error body's message value, or null if there is none.
        if (responseCode < HTTP_OK || responseCode > HTTP_NO_CONTENT) {
            Log.w(TAG, "Failed to enable chrome casting: " + result.halReader.errorResponseRR?.getValue("message"))
        } else Log.i(TAG, "Successfully registered chrome cast device")
    }

    fun updateCastButtonIcon() {
        // While the default route is selected the plain icon is shown; any other route shows the
        // connected icon.
        val castIconResId: Int = if (LanroviaMobileApplication.isDefaultRouteSelected)
            R.drawable.ic_icon_hicast
        else
            R.drawable.ic_icon_hicast_connected
        castButton.setImageResource(castIconResId)
    }
}

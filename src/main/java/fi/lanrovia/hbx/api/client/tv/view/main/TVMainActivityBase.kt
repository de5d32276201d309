/*
 * Runs the TV main screen: once the user is logged in, it loads the service root and channel and
 * current-program EPG data, then opens the menu linked from that root. Each network step is an
 * AsyncHALContentTask whose result comes back through onAsyncHALContentTaskDone, keyed by a task
 * id. The chain is INITIAL_LOAD, then LOGIN_TASK, then LOAD_DEVICE, and LOAD_DEVICE may start
 * UPDATE_DEVICE. INITIAL_LOAD also optionally auto-provisions the device before opening the menu.
 * rootRepresentation is shared state: INITIAL_LOAD sets it and openMenu reads it, so the menu can
 * only open after that load succeeds.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.DeviceForm
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegate
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity
import fi.lanrovia.hbx.mediaplayer.util.Security
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import java.net.HttpURLConnection

/**
 * Base implementation of the TV main activity
 */
open class TVMainActivityBase : TVDataAccessActivity() {
    private val mSerialNumber by lazy {
        Security.getSerial(this)
    }

    /**
     * Holds the most recently started load-chain task; INITIAL_LOAD and LOGIN_TASK both replace
     * it.
     */
    private var loadTask: AsyncHALContentTask? = null
    /**
     * Root HAL resource of the service, set when INITIAL_LOAD succeeds; it stays null until then,
     * and openMenu reads it.
     */
    private var rootRepresentation: ReadableRepresentation? = null

    private val provisionDelegate by inject<ProvisionDelegate>()

    //  Overridden Activity base methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView so the spinner setting is already in place when the first load
        // starts.
        showWaitSpinner = true  // Show wait spinner while loading
        
        setContentView(R.layout.tv_activity_main)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Data loads here only for a logged-in user; otherwise loading waits for onActivityResult
        // to see a successful login.
        if (isLoggedIn()) {
            initData()
        }
    }

    private fun openMenu() {
        // Looks up the menu link by the rel name in the xrtv_menu string resource; a null root
        // gives a null link.
        val menuLink = rootRepresentation?.getLinkByRel(getString(R.string.xrtv_menu))
        if (menuLink != null) {
            if (AsyncHALContentTask(this as Context, ACTIVITY_OPEN_MENU).execute(menuLink.href) != null) {
                return
            }
        }
        // Reached when there is no root, the root has no menu link, or execute returned null, so
        // the activity closes instead of showing an empty screen.
        finish()
    }

    override fun initData() {
        // Starts the chain on the service root URL; its result comes back as INITIAL_LOAD in
        // onAsyncHALContentTaskDone.
        loadTask = AsyncHALContentTask(this as Context, INITIAL_LOAD)
        loadTask?.execute(HttpClientHelper.getServiceUrl(this))
        EPGService.runFetchChannelData(this)
        EPGService.runFetchProgramsNowData(this)

        // Re-initialises an already attached MainFragment, so a reload after login also refreshes
        // its content.
        val frag = supportFragmentManager.findFragmentById(R.id.main_frame)
        if (frag is MainFragment) {
            frag.initData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload data when the requested activity finished OK
        if (requestCode == LOGIN_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                initData()
            }
        }
    }

    /**
     * Task completed
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        // A null body means the request failed; the branch picks a reaction from the task's last
        // HTTP code and always returns false.
        val representation = response.body
        if (representation == null) {
            // Handle task error
            when (getLastResponseCodeForTask(taskID)) {
                HttpURLConnection.HTTP_FORBIDDEN -> Log.w(TAG, "Got code forbidden: " + getLastErrorMessageForTask(taskID))
                HttpURLConnection.HTTP_UNAUTHORIZED -> signOut()
                HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_NOT_FOUND -> {
                    val errorMsg = StringService.getText(this, R.string.error_server_no_data)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                }
                HttpURLConnection.HTTP_UNAVAILABLE -> {
                    var errorMsg = StringService.getText(this, R.string.error_maintenance)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                }
                // Rate limiting (429) and gateway errors sign the user out and show a long toast,
                // whereas 503 only shows a short toast.
                429, HttpURLConnection.HTTP_BAD_GATEWAY, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                    signOut()
                    val errorMsg = StringService.getText(this, R.string.general_service_unavailable)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
                    return false
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR -> Log.w(TAG, "Got code forbidden: " + getLastErrorMessageForTask(taskID))
                else -> {
                    val errorMsg = StringService.getText(this, R.string.error_server_no_data)
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                    finish()
                    return false
                }
            }
            return false
        }
        when (taskID) {
            INITIAL_LOAD -> { // Initial load
                rootRepresentation = representation
                // Requests the same service URL again under LOGIN_TASK; that result is used to
                // find the device link.
                loadTask = AsyncHALContentTask(this as Context, LOGIN_TASK)
                loadTask?.execute(HttpClientHelper.getServiceUrl(this))

                // Provisioning may suspend, so it runs in lifecycleScope; openMenu is called on
                // every path, whether the provisioning link is missing, provisioning succeeds, or
                // provisioning fails.
                lifecycleScope.launch {
                    if (resources.getBoolean(R.bool.uses_verimatrix)) {
                        val provisioningLink = representation.getLinkByRel(getString(R.string.xrtv_provisionings))
                        if (provisioningLink == null) {
                            openMenu()
                        } else {
                            val provisioningAccess = try {
                                provisionDelegate.autoProvision(provisioningLink)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e(TAG, "Provisioning failed", e)
                                null
                            }
                            Log.i(TAG, "Device is entitled: $provisioningAccess")
                            openMenu()
                        }
                    } else {
                        openMenu()
                    }
                }
            }
            LOGIN_TASK -> { // Login load
                val deviceLink = representation.getLinkByRel(getString(R.string.xrtv_device))
                if (null != deviceLink) {
                    AsyncHALContentTask(this as Context, LOAD_DEVICE).execute(deviceLink.href)
                }
            }
            LOAD_DEVICE -> {
                val props = representation.properties
                if (props != null) {
                    val firmware = props["firmware"]
                    // When the device's reported firmware differs from this fixed value, the first
                    // edit-form resource is posted with the value filled in, on the thread-pool
                    // executor.
                    if (firmware != "20.09-release-build2020102210") {
                        val links = representation.getResourcesByRel("edit-form")
                        if (links.isNotEmpty()) {
                            var formRep = links[0] as ReadableRepresentation
                            var deviceForm = DeviceForm(formRep)
                            deviceForm.setProperty("firmware", "20.09-release-build2020102210")
                            var taskUpdateDevice = PostFormAsyncHalContentTask(this as Context, UPDATE_DEVICE)
                            taskUpdateDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceForm)
                        }
                    }
                    val serial = props["serial"]
                    // A missing serial or one that differs from the local device serial ends the
                    // session, because the server-side device record no longer matches this
                    // hardware.
                    if (serial == null || serial != Security.getSerial(this)) {
                        Toast.makeText(this, R.string.error_drm_uuid_changed, Toast.LENGTH_LONG).show()
                        signOut()
                    }
                }
            }
        }
        // Successful results of every task id, including ACTIVITY_OPEN_MENU and UPDATE_DEVICE, are
        // passed on to the base class.
        return super.onAsyncHALContentTaskDone(taskID, result, response)
    }

    /**
     * Minimal section fragment that inflates fragment_main and ignores failed loads by returning
     * false instead of passing them to the base class.
     */
    class PlaceholderFragment : DataAccessFragment() {

        override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
            if (response.body == null) {
                return false
            }
            return super.onAsyncHALContentTaskDone(taskID, result, response)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_main, container, false)
        }

        companion object {
            /**
             * Stores the link href in the arguments under "section_rel", so the fragment can be
             * rebuilt from its arguments.
             */
            fun newInstance(sectionLink: Link) = PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putString("section_rel", sectionLink.href)
                }
            }
        }
    }

    companion object {
        private val TAG: String = TVMainActivityBase::class.java.simpleName

        /**
         * Shares the value 0 with LOGIN_TASK, but the two names are used in different places: this
         * one for activity results and LOGIN_TASK for task ids.
         */
        const val ACTIVITY_LOGOUT: Int = 0

        // Task ids
        private const val LOGIN_TASK = 0
        private const val INITIAL_LOAD = 1
        private const val ACTIVITY_OPEN_MENU = 2
        private const val LOAD_DEVICE = 3
        private const val UPDATE_DEVICE = 4
    }
}

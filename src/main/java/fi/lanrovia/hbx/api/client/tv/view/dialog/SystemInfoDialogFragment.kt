/*
 * Shows a dialog with the app's version details, the service URL and the signed-in account's
 * username, full name and email. onCreateView fills in the static values from the package manager
 * and HttpClientHelper, then starts loader 0. That loader sends a GET to the service root, follows
 * the link named "xrtv:" plus the hal_me string, and keeps the representation unchanged.
 * onLoadFinished copies three of its properties into the account views. onDestroyView destroys
 * loader 0, so the next onCreateView starts a fresh load.
 */
package fi.lanrovia.hbx.api.client.tv.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.Transform

/**
 * The fragment is its own loader callback, and onLoadFinished writes to these lateinit views,
 * which are assigned before initLoader runs.
 */
class SystemInfoDialogFragment : DialogFragment(), LoaderManager.LoaderCallbacks<HalResponse<*>?> {
    
    private lateinit var systemReleaseView: TextView
    private lateinit var systemVersionView: TextView
    private lateinit var systemServerView: TextView
    private lateinit var systemAccountUsernameView: TextView
    private lateinit var systemAccountFullNameView: TextView
    private lateinit var systemAccountEmailView: TextView
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_system_info_dialog, container, false)
        systemReleaseView = view.findViewById<TextView>(R.id.system_release)
        systemVersionView = view.findViewById<TextView>(R.id.system_version)
        systemServerView = view.findViewById<TextView>(R.id.system_server)
        systemAccountUsernameView = view.findViewById<TextView>(R.id.system_account_username)
        systemAccountFullNameView = view.findViewById<TextView>(R.id.system_account_full_name)
        systemAccountEmailView = view.findViewById<TextView>(R.id.system_account_email)
        
        // Static system information
        var packageInfo: PackageInfo? = null
        // If the package lookup throws, packageInfo stays null and the release and version views
        // keep their layout text.
        try {
            packageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Could not find package " + requireActivity().packageName, e)
        }
        if (packageInfo != null) {
            systemReleaseView.setText(packageInfo.versionName)
            // versionCode is an Int shown as its decimal text, so 42 becomes "42".
            systemVersionView.text = packageInfo.versionCode.toString()
        }
        systemServerView.setText(HttpClientHelper.getServiceUrl(requireContext()))
        
        // Asynchronous fetch of current user info
        LoaderManager.getInstance(this).initLoader(0, null, this)
        return view
    }
    
    override fun onDestroyView() {
        // Remove the user info loader to avoid leaks
        val lm = LoaderManager.getInstance(this)
        // Without this, the loader would outlive the view whose TextViews its callback writes to.
        lm.destroyLoader(0)
        super.onDestroyView()
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        val window = d.window
        // requestFeature has to run before the dialog gets its content, so it goes here rather
        // than in onCreateView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        return d
    }

    override fun onCreateLoader(id: Int, args: Bundle?): HalLoader {
        return when (id) {
            0 -> {
                // activity!! throws if the fragment is not attached when the loader is created.
                HalRequest.builder<ReadableRepresentation>().method(HalRequest.Method.GET)
                    .path(HttpClientHelper.getServiceUrl(activity!!))
                    .transform(Transform.TRANSFORM_NOOP)
                    .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_me)))
                    .build().toLoader(activity)
            }
            else -> HalRequest.builder<ReadableRepresentation>().build().toLoader(Activity())
        }
    }
    
    override fun onLoadFinished(loader: Loader<HalResponse<*>?>, response: HalResponse<*>?) {
        if (response == null) {
            Log.w(TAG, "Response was null")
            return
        }
        when (loader.id) {
            0 -> {
                // A response with no body leaves the account views unchanged.
                if (response.body == null) return
                // If the body is some other type, this cast throws ClassCastException.
                val body = response.body as ReadableRepresentation
                if (isDetached) return 
                val props = body.properties
                // A missing property shows as an empty string, but a present non-String value
                // makes the cast throw.
                systemAccountUsernameView.text = (props["username"] ?: "") as String
                systemAccountFullNameView.text = (props["name"] ?: "") as String
                systemAccountEmailView.text = (props["email"] ?: "") as String
            }
            else -> {}
        }
    }
    
    /**
     * Nothing to clear, because the views hold copied strings and not the representation.
     */
    override fun onLoaderReset(loader: Loader<HalResponse<*>?>) {
    }
    
    companion object {
        private val TAG = SystemInfoDialogFragment::class.java.simpleName
    }
}

/*
 * Shows a paged grid whose items come from a HAL media query link. On create it either loads the
 * service root and follows its media link, or first loads an unlock form, asks for a PIN in a
 * dialog, posts the form and goes on to the root only on HTTP 200. Once the root response gives
 * the query-form link, a PaginatedQueryFragment is attached, its adapter becomes the grid's
 * adapter and it starts loading. The first page reported back starts the entrance transition after
 * 500 ms. The loader ids, the fetched form and the handler carry state between these steps, so the
 * form load, PIN dialog, PIN check and root load must run in that order.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedQueryFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.AuthIntentForm
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform
import java.net.HttpURLConnection

/**
 * Acts as the loader callbacks for all three loader ids and as the delegate the query fragment
 * reports loaded pages to.
 */
abstract class PaginatedGridFragment : AbstractGridFragment(), LoaderManager.LoaderCallbacks<HalResponse<*>>, PaginatedQueryFragment.Delegate {
    /**
     * Replaced on each successful root load, and removed in onPause when the activity is
     * finishing.
     */
    var queryFragment: PaginatedQueryFragment? = null
    /**
     * Stays null until the root response arrives, and stays null if that response has no
     * query-form link. Subclasses read it when they build page queries.
     */
    var mediaQueryLink: Link? = null
        private set
    /**
     * Set by the first onPageLoaded, so the entrance transition is scheduled only once.
     */
    private var pageLoaded = false
    var bucketLink: String? = null
        private set
    /**
     * When non-null, this selects the PIN flow in onCreate and makes onDestroy clear the elevated
     * tokens.
     */
    private var unlockFormLink: String? = null
    /**
     * Filled by the form load, then given the PIN in onActivityResult before the PIN-check loader
     * posts it.
     */
    private var authForm: AuthIntentForm? = null
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment, and
     * every posted task runs there.
     */
    private val handler = Handler()
    /**
     * Does nothing until a root load has created the query fragment.
     */
    fun invalidate() {
        if (queryFragment != null) {
            queryFragment!!.invalidate()
        }
    }

    override val maxItems: Int
        get() {
            return -1
        }
    /**
     * Each page holds 32 items. ProgramGridFragment sends this value as the page limit.
     */
    override val pageSize: Int
        get() {
            return 32
        }

    /**
     * Receives the PIN dialog's result, which comes back here because the dialog's target fragment
     * is this fragment with REQUEST_LOCK_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_LOCK_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A RESULT_OK with no Intent throws here. The dialog is expected to return
                        // the entered code under "pin".
                        val pin = data!!.getStringExtra("pin")
                        authForm!!.setLockCode(pin)
                        LoaderManager.getInstance(this).initLoader(LOADER_ID_VALIDATE_PIN, null, this)
                    }
                    else -> {
                        // Dialog cancelled by user: close the activity.
                        requireActivity().finish()
                    }
                }
            }
        }
    }

    /**
     * Resets the link and page flag, then starts the unlock-form loader when an unlock link was
     * passed, and the root loader otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaQueryLink = null
        pageLoaded = false
        bucketLink = arguments?.getString(KEY_BUCKET_LINK)
        unlockFormLink = arguments?.getString(KEY_UNLOCK_FORM_LINK)
        if (unlockFormLink == null) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID_XRTV_ROOT, null, this)
        } else {
            LoaderManager.getInstance(this).initLoader(LOADER_ID_AUTH_FORM, null, this)
        }
    }

    /**
     * Builds a loader for one of the three ids. Any other id throws.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): HalLoader {
        val loader: HalLoader
        when (id) {
            LOADER_ID_XRTV_ROOT -> {
                // Fetches the service root without a transform, then opens the link named "xrtv:"
                // followed by the hal_media string. The loader result is the representation behind
                // that link.
                loader = HalRequest.builder<ReadableRepresentation>()
                        .path(HttpClientHelper.getServiceUrl(requireContext()))
                        .transform(Transform.TRANSFORM_NOOP)
                        .then(HalRequest.thenOpenLinkByName(StringBuilder("xrtv:").append(getString(R.string.hal_media)).toString()))
                        .build()
                        .toLoader(activity)
            }
            // Fetches the unlock form and turns it into an AuthIntentForm.
            LOADER_ID_AUTH_FORM -> {
                loader = HalRequest.builder<AuthIntentForm>()
                        .method(HalRequest.Method.GET)
                        .path(unlockFormLink)
                        .transform(GenericTransformFactory(requireActivity()).getTransformForClass(AuthIntentForm::class.java))
                        .build()
                        .toLoader(activity)
            }
            // Posts authForm with the PIN set. This only works after the form load has filled
            // authForm.
            LOADER_ID_VALIDATE_PIN -> {
                loader = HalRequest.builder<ReadableRepresentation>()
                        .method(HalRequest.Method.POST)
                        .body(authForm)
                        .transform(Transform.TRANSFORM_NOOP)
                        .build()
                        .toLoader(activity)
            }
            else -> {
                throw IllegalArgumentException("No loader with id " + id + " specified.")
            }
        }
        return loader
    }

    /**
     * Elevated tokens are cleared only in the PIN flow, and before super.onDestroy.
     */
    override fun onDestroy() {
        if (unlockFormLink != null) {
            HalReader.clearElevatedAuthTokens()
        }
        super.onDestroy()
    }

    override fun onLoadFinished(loader: Loader<HalResponse<*>>, data: HalResponse<*>?) {
        when (loader.id) {
            LOADER_ID_AUTH_FORM -> {
                // With no form, no dialog is shown and the flow stops here.
                if (data == null || data.body == null) {
                    return
                }
                authForm = data.body as AuthIntentForm
                // Showing a dialog is a fragment transaction, and those are not allowed inside
                // onLoadFinished. Posting it runs the dialog after this callback returns.
                handler.post(DelayedTask(DelayedTask.SHOW_LOCK_CODE, this))
            }
            LOADER_ID_VALIDATE_PIN -> {
                if (data == null) {
                    return
                }
                // Any status other than 200 shows the wrong-code toast and closes the activity. No
                // retry is offered.
                if (data.responseCode == HttpURLConnection.HTTP_OK) {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_XRTV_ROOT, null, this)
                } else {
                    Toast.makeText(activity, StringService.getText(activity, R.string.error_wrong_lock_code), Toast.LENGTH_SHORT).show()
                    requireActivity().finish()
                }
            }
            LOADER_ID_XRTV_ROOT -> {
                if (data == null || data.body == null) {
                    // On a failed root load the grid still runs its entrance transition after 500
                    // ms, but no query fragment is created.
                    handler.postDelayed(DelayedTask(DelayedTask.START_ENTRANCE, this), 500)
                    return
                }
                val rep = data.body as ReadableRepresentation?
                mediaQueryLink = rep!!.getLinkByRel(requireContext().getString(R.string.xrtv_query_form))
                if (queryFragment != null) {
                    // Detaches the previous query fragment, so only one stays attached after a
                    // reload.
                    queryFragment!!.removeFrom(this)
                }
                if (mediaQueryLink != null) {
                    queryFragment = PaginatedQueryFragment()
                            .setDelegate(this)
                            .addTo(this)
                    // The grid displays whatever pages the query fragment loads into this adapter.
                    adapter = queryFragment!!.adapter
                    if (queryFragment != null) {
                        queryFragment!!.load()
                    }
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<HalResponse<*>>) {}
    /**
     * Only the first call schedules the transition. Later pages only keep the flag set.
     */
    override fun onPageLoaded(page: Int) {
        if (!pageLoaded) {
            handler.postDelayed({
                // The 500 ms delay can outlive the activity. The null check comes first, because
                // requireActivity throws when the fragment is detached.
                if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) {
                    return@postDelayed
                }
                startEntranceTransition()
            }, 500)
        }
        pageLoaded = true
    }

    override fun onPause() {
        if (queryFragment != null) {
            // The query fragment is kept across ordinary pauses and removed only when the activity
            // is finishing or already gone.
            if (activity == null || requireActivity().isFinishing) {
                queryFragment!!.removeFrom(this)
            }
        }
        super.onPause()
    }

    // Posted to the handler: either starts the entrance transition or shows the lock code dialog.
    class DelayedTask internal constructor(private val kind: Int, private val fragment: PaginatedGridFragment) : Runnable {
        /**
         * Both kinds check the fragment's state again at run time, because it may have changed
         * since the task was posted.
         */
        override fun run() {
            when (kind) {
                START_ENTRANCE -> {
                    if (fragment.activity == null || fragment.requireActivity().isFinishing || fragment.requireActivity().isDestroyed) {
                        return
                    }
                    fragment.startEntranceTransition()
                }
                SHOW_LOCK_CODE -> {
                    // If the fragment is not resumed when this runs, no dialog appears and nothing
                    // posts the task again.
                    if (fragment.isResumed) {
                        // Dismisses any PIN dialog that is still showing, so that at most one is
                        // on screen.
                        val existing = fragment.parentFragmentManager.findFragmentByTag(PIN_DIALOG_TAG) as DialogFragment?
                        existing?.dismiss()
                        val dialog = PinDialogFragment()
                                .setTitle(StringService.getText(fragment.activity, R.string.title_lock_code_dialog))
                                .setDescription(StringService.getText(fragment.activity, R.string.title_sub_lock_code_dialog))
                        // This routes the dialog's result to onActivityResult under
                        // REQUEST_LOCK_CODE.
                        dialog.setTargetFragment(fragment, REQUEST_LOCK_CODE)
                        dialog.show(fragment.parentFragmentManager, PIN_DIALOG_TAG)
                    }
                }
            }
        }

        companion object {
            const val START_ENTRANCE = 0
            const val SHOW_LOCK_CODE = 1
        }
    }

    companion object {
        val TAG: String = PaginatedGridFragment::class.java.simpleName
        private const val PIN_DIALOG_TAG = "pin_dialog"
        private const val REQUEST_LOCK_CODE = 1
        const val KEY_BUCKET_LINK = "bucketLink"
        const val KEY_UNLOCK_FORM_LINK = "unlockFormLink"
        /**
         * These three ids must stay distinct, because onCreateLoader and onLoadFinished branch on
         * them.
         */
        private const val LOADER_ID_XRTV_ROOT = 0
        private const val LOADER_ID_AUTH_FORM = 1
        private const val LOADER_ID_VALIDATE_PIN = 2
    }
}

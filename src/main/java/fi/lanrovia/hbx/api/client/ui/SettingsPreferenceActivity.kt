/*
 * Requests the user's profile once the activity is set up and, when the request finishes, commits
 * a settings fragment that carries the profile's properties. onPostCreate starts the request only
 * for a logged-in user, so otherwise the container stays empty. The HAL task reports back through
 * onAsyncHALContentTaskDone, which is the only place the fragment is created.
 */
package fi.lanrovia.hbx.api.client.ui

import android.os.AsyncTask
import android.os.Bundle

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

/**
 * Hosts SettingsPreferenceFragment. The language list and the other entries come from the user's
 * profile, which the fragment must have before its view is created, so the fragment is added only
 * when the profile request has finished.
 */
class SettingsPreferenceActivity : DataAccessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is later placed into fragment_container, which this layout must provide.
        setContentView(R.layout.activity_live_tv_list)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so the layout is in place before any result can arrive.
        if (isLoggedIn) {
            initData()
        }
    }

    /**
     * Fetches the service root and follows its "xrtv:" + hal_me link to the user's profile.
     */
    override fun initData() {
        // The activity is both a Context and the task's callbacks; the callbacks constructor is
        // named explicitly.
        AsyncHALContentTask(this as AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, TASK_FETCH_PROFILE)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        HttpClientHelper.getServiceUrl(this), getString(R.string.hal_me))
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        // Results of other tasks, or results arriving while the activity is going away, are
        // reported as unhandled and add no fragment.
        if (taskID != TASK_FETCH_PROFILE || isFinishing || isDestroyed) {
            return false
        }
        // Without a profile the fragment shows only the entries of its XML resource.
        val fragment = SettingsPreferenceFragment()
        val profile = response.body
        if (profile != null) {
            fragment.setProperties(profile.properties)
        }
        // Allowing state loss lets the commit go through when the result arrives after the state
        // was saved, where a plain commit would throw.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        return true
    }

    companion object {
        private const val TASK_FETCH_PROFILE = 1
    }
}

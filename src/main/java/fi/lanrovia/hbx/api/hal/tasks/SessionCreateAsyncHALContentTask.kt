package fi.lanrovia.hbx.api.hal.tasks

import android.content.Intent
import android.os.Bundle

import com.umee.tv.R

import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints

/**
 * HAL Client which is used for localising a media stream.
 */
open class SessionCreateAsyncHALContentTask(callbackListener: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, taskID: Int) : AsyncHALContentTask(callbackListener, taskID) {
    /**
     * Null until doInBackground sees a 303 or 201 response; a 201 without a task representation or
     * playback link leaves it null, and any other status keeps the previous value.
     */
    var redirectLocation: String? = null
        private set

    companion object {
        private val TAG = SessionCreateAsyncHALContentTask::class.java.simpleName

        const val ARG_SESSION_BUNDLE = "session_constraint_bundle"

        const val HAL_KEY_CONSTRAINTS = "constraints"

        const val HAL_KEY_SESSION_RESOURCE = "sessionLink"
    }

    fun getSessionProperties(): Map<*, *>? {
        return null
    }

    /**
     * Queries for the content stream location.
     * A 303 response yields the redirect location, a 201 response yields the playback link
     * of the created session. A 500 response complaining about the POST request method
     * is retried once without JSON data.
     */
    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)

        // Checked before the status branches below, so a successful retry replaces the 500 code
        // and can still produce a 303 or 201 result.
        if (lastResponseCode == 500 && mHalReader.errorResponseRR != null) {
            val msg = mHalReader.errorResponseRR?.getValue("message", "") as String
            // Only one retry: after clearing the JSON data a second 500 is not checked again.
            if (msg.matches("Request method.*POST.*".toRegex())) {   // Repeat the call once without JSON data.
                setJsonData(null)
                super.doInBackground(*params)
            }
        }

        if (lastResponseCode == 303) {  //redirect
            redirectLocation = mHalReader.redirectLocation
        } else if (lastResponseCode == 201) { // Session has been created
            val taskRR = taskRR
            if (taskRR != null) {
                // The playback link relation name comes from a string resource, so renaming the
                // resource changes which link is read.
                val playbackLink = taskRR.getLinkByRel(context.getString(R.string.hal_link_playback_uri))
                redirectLocation = if (playbackLink != null) playbackLink.href else null
            } else {
                redirectLocation = null
            }
        }
        return null
    }


    fun populateSessionConstraints(intent: Intent): Bundle {
        val extras = intent.extras
        // The bundle is built from the task representation, so this is only useful after
        // doInBackground has run.
        val constraintBundle = SessionConstraints.populateSessionConstraints(taskRR)
        intent.putExtra(ARG_SESSION_BUNDLE, constraintBundle)
        return constraintBundle
    }
}

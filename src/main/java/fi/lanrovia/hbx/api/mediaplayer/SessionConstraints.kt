/*
 * Holds one playback session's position and seek rules, together with the server forms that
 * bookmark, extend and expire it. A HAL response is flattened by populateSessionConstraints into a
 * Bundle, and initFromBundle reads that Bundle into the fields. checkSessionEnd keeps the session
 * alive by posting the extend form near the end time. clearSession drops everything a new session
 * replaces.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.datastructures.asMapOfType
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.SessionForm
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.mediaplayer.datastructures.SeekLimits
import java.util.Timer
import java.util.TimerTask
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * Contains session constraints/status data.
 */
class SessionConstraints {

    companion object {
        val TAG = SessionConstraints::class.java.simpleName

        /**
         * Puts session data into the session bundle; nested maps go into the same bundle.
         * @param sessionBundle Bundle to put data into.
         * @param resources Map of session data.
         */
        private fun putSessionData(sessionBundle: Bundle, resources: Map<String, *>) {
            // Only String and Boolean values are kept. Nested maps are flattened into the same
            // bundle, so a nested key overwrites an outer one of the same name; for example
            // {"limits": {"skipForwardAllowed": false}} becomes the top-level key
            // skipForwardAllowed.
            for((rel, value) in resources) {
                if (value is String) {
                    sessionBundle.putString(rel, value as String)
                } else if (value is Boolean) {
                    sessionBundle.putBoolean(rel, value as Boolean)
                } else if(value is Map<*,*>) {
                    // Walk nested maps into the same bundle
                    putSessionData(sessionBundle, (value as Map<String, Any?>).asMapOfType<String, Any>())
                }
            }
        }

        /**
         * Parses post form response to session constraints.
         * @param taskRR AsyncHALContentTask's readable representation.
         */
        fun populateSessionConstraints(taskRR: ReadableRepresentation?): Bundle {
            // Each embedded resource is stored under its rel as a SessionForm; initFromBundle
            // reads the bookmark, extend and expire forms by those rels.
            val bundle = Bundle()
            // Session forms come as the response's resources
            if (taskRR != null) {
                for ((rel, value) in taskRR.resources)
                    bundle.putSerializable(rel, SessionForm(value))
            }

            try {

                taskRR?.let {
                    val constraintData = taskRR.getProperties()
                    SessionConstraints.putSessionData(bundle, constraintData)
                }

            } catch (e: RepresentationException) {
                // Properties could not be read; the bundle keeps the forms only
            }

            return bundle
        }
    }


    /**
     * Runs on the Timer's thread and repeats the end check, which schedules the next one.
     */
    inner class ResetSessionExtenderTask(private val activity: Activity, private val taskId: Int) : TimerTask() {

        override fun run() {
            checkSessionEnd(activity, taskId)
        }
    }

    /**
     * Each write raises maxPosition when exceeded: writes of 50000, 120000, then 30000 leave
     * maxPosition at 120000.
     */
    var position: Int = 0
        set(value) {
            field = value
            if (value > maxPosition) {
                maxPosition = value
            }
        }
    /**
     * The furthest position reached. Only clearSession lowers it, and it bounds seeking when
     * forward skipping is disallowed.
     */
    var maxPosition: Int = 0
        private set
    var mediaDuration: Int = 0
    /**
     * Read from "end" and compared as an epoch-millisecond instant by DateTime.isAfter.
     */
    private var endTime: Long = 0
    private var mFiveMinTimer: Timer? = null

    var protectionType: String? = null
    var bookmarkForm: SessionForm? = null
        private set


    var sessionExpireForm: SessionForm? = null
        private set
    var sessionExtendForm: SessionForm? = null
        private set
    var isTimeshifting: Boolean = false
        private set


    var skipForwardAllowed: Boolean = false
        private set


    private var sessionEndTask: PostFormAsyncHalContentTask? = null


    /**
     * Returns while an extend post is still running, and when no extend form exists. Each call
     * cancels the pending check and schedules a new one 3 minutes out, so the timer fires only
     * after 3 minutes without calls. If the end time is within 5 minutes, the form is posted with
     * the configured length, for example "PT30M" for 30.
     */
    fun checkSessionEnd(activity: Activity, taskId: Int) {
        if (sessionEndTask?.status == AsyncTask.Status.RUNNING) {
            return
        }

        val form = sessionExtendForm ?: return

        mFiveMinTimer?.cancel()

        val nextCheck = Timer("SessionEndCheck")
        nextCheck.schedule(ResetSessionExtenderTask(activity, taskId), (3 * 60 * 1000).toLong()) // Scheduler 3 minute from now
        mFiveMinTimer = nextCheck

        if (DateTime.now().plusMinutes(5).isAfter(endTime)) {
            // in 5 minutes the new end time will be reached, extend again

            val duration = Period.minutes(activity.resources.getInteger(R.integer.playback_session_extend_length_minutes))

            form.value = "" + duration.toString()


            sessionEndTask = object : PostFormAsyncHalContentTask(activity, taskId) {
                private var extendedBundle: Bundle? = null

                override fun doInBackground(vararg params: IntentForm): Void? {
                    super.doInBackground(*params)

                    // Only a 200 or 202 response with a representation produces new constraints.
                    if ((mHalReader.responseCode == 200 || mHalReader.responseCode == 202) && taskRR != null) {
                        extendedBundle = SessionConstraints.populateSessionConstraints(taskRR)
                    }

                    return null
                }

                override fun onPostExecute(result: Void?) {
                    super.onPostExecute(result)
                    // Applied on the main thread, and only when the task was not cancelled.
                    val bundle = extendedBundle
                    if (bundle != null && !isCancelled) {
                        // initFromBundle does not clear positions, so maxPosition is kept, while
                        // position takes the response's value or 0.
                        initFromBundle(bundle)
                    }
                }
            }
            sessionEndTask?.execute(form)
        }
    }

    /**
     * Cancels the timer and any extend post, zeroes the positions and duration, and drops the
     * forms. protectionType, isTimeshifting, skipForwardAllowed and endTime are kept until the
     * next initFromBundle.
     */
    fun clearSession() {
        mFiveMinTimer?.cancel()
        mFiveMinTimer = null
        position = 0
        maxPosition = 0
        mediaDuration = 0
        sessionExpireForm = null
        sessionExtendForm = null
        bookmarkForm = null
        sessionEndTask?.cancel(true)
        sessionEndTask = null
    }


    /**
     * When skipping forward is not allowed, seeking is limited to the already played area (max position).
     * Otherwise seeking is limited to the media duration.
     */
    val seekLimits: SeekLimits
        get() {
            // The upper limit is the media duration unless forward skipping is disallowed and the
            // furthest position lies before it. With a duration of 600000 and a furthest position
            // of 120000, the maximum is 120000 and mMaxIsEnd is false.
            val limits = SeekLimits(0, 0,true)
            limits.mMaxPos = mediaDuration

            // Check if skipping forward is not allowed
            if (!skipForwardAllowed) {
                val maxTime = Math.max(maxPosition, position)
                if(maxTime < limits.mMaxPos) {
                    limits.mMaxIsEnd = false
                    limits.mMaxPos = maxTime
                }
            }
            return limits
        }

    /**
     * The fields are reset to permissive defaults first, so a null bundle or missing keys allow
     * forward skipping and timeshifting. "end" and "start" must be numeric strings, since
     * parseLong throws on any other text.
     */
    fun initFromBundle(constraintBundle: Bundle?) {
        sessionExtendForm = null
        sessionExpireForm = null
        bookmarkForm = null
        isTimeshifting = true
        protectionType = null
        skipForwardAllowed = true

        if (constraintBundle == null) {
            return
        }

        skipForwardAllowed = constraintBundle.getBoolean("skipForwardAllowed", true)
        isTimeshifting = constraintBundle.getBoolean("isTimeshifting", true)
        val positionDuration = constraintBundle.getString("position", "")
        protectionType = constraintBundle.getString("type", null)
        endTime = java.lang.Long.parseLong(constraintBundle.getString("end", "0"))
        val startTime = java.lang.Long.parseLong(constraintBundle.getString("start", "0"))


        if (Strings.isNullOrEmpty(positionDuration)) {
            position = 0
        } else {
            // Remove four secs as a buffer
            val position = Period.parse(positionDuration).toStandardDuration()
            // The ISO period is converted to milliseconds minus 4000, but never below 0: "PT1M30S"
            // gives 86000, and "PT2S" gives 0.
            this.position = Math.max(position.millis.toInt() - 4000, 0)
        }

        bookmarkForm = constraintBundle.getSerializable("xrtv:bookmark-form") as SessionForm?
        sessionExtendForm = constraintBundle.getSerializable("xrtv:extend-form") as SessionForm?
        sessionExpireForm = constraintBundle.getSerializable("xrtv:expire-form") as SessionForm?
    }

    /**
     * Clearing first cancels the old timer and extend post and resets the positions before the new
     * values apply.
     */
    fun setSessionConstraintBundle(constraintBundle: Bundle?) {
        clearSession()
        initFromBundle(constraintBundle)
    }




}

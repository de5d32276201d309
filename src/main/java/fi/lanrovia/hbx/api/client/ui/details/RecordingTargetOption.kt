/*
 * Holds the recording state for one program on one record target: what the user selected, the
 * options and forms to send, an error text, and any recording or subscription that already exists.
 * Assigning an existing subscription also changes the selection, and select clears the error.
 */
package fi.lanrovia.hbx.api.client.ui.details

import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordIntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm

import org.joda.time.DateTime

data class RecordingTargetOption(
        val program: ProgramMedia,
        val target: String,
        var type: IntentForm.Option.Type? = null,
) {
    val startTime: DateTime = program.mStartTime

    var selection: Selection = Selection.DO_NOT_RECORD

    var recordingOption: IntentForm.Option? = null

    val hasRecordingOption get() = recordingOption != null || favoriteSubscription != null
    var favoriteSubscription: Subscription? = null
        set(value) {
            // Any assignment, even null, forces RECORD unless SUBSCRIBE is already chosen, so
            // DO_NOT_RECORD and REMOVE_RECORDING are overwritten.
            selection = if (selection != Selection.SUBSCRIBE) Selection.RECORD else Selection.SUBSCRIBE
            field = value
        }
    val isFavoriteRecording get() = favoriteSubscription != null
    /**
     * True only for a favourite recording whose start has passed. A continuous subscription alone
     * never counts.
     */
    val isRecorded get() = isFavoriteRecording && startTime.isBeforeNow

    var subscriptionOption: IntentForm.Option? = null
    val hasSubscriptionOption get() = subscriptionOption != null || continuousSubscription != null
    var continuousSubscription: Subscription? = null
        set(value) {
            // Any assignment, including null, forces SUBSCRIBE regardless of the earlier choice.
            selection = Selection.SUBSCRIBE
            field = value
        }
    val isContinuousRecording get() = continuousSubscription != null

    /**
     * A recording or a subscription already exists for this target.
     */
    val isCreated get() = isFavoriteRecording || isContinuousRecording

    /**
     * The untranslated record location title of the attached subscription, if any.
     */
    val description get() = (favoriteSubscription ?: continuousSubscription)?.readableRecordLocation

    /**
     * && binds tighter than ||, so any continuous subscription counts, while a favourite one
     * counts only if the program starts later.
     */
    val willBeRecorded get() = isFavoriteRecording && startTime.isAfterNow || isContinuousRecording

    fun select(selection: Selection) {
        this.selection = selection
        this.error = null
    }

    var recordForm: RecordIntentForm? = null
    var subscribeForm: RecordSubscribeForm? = null
    var error: String? = null

    enum class Selection {
        DO_NOT_RECORD,
        RECORD,
        SUBSCRIBE,
        REMOVE_RECORDING,
    }
}

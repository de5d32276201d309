/*
 * Maps the Action extra to one guided step fragment and makes it the root step in the content
 * view. The cast requires the extra, so a launch without KEY_ACTION fails in onCreate.
 */
package fi.lanrovia.hbx.api.client.tv.view.step

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

/**
 * Hosts one guided step chosen by [Action]. The step sets the result of this activity itself
 * (OptionsFragment puts the chosen index under "selected-option") and finishes it.
 */
class GuidedStepActivity : TVDataAccessActivity() {

    enum class Action { LOGOUT, OPTIONS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // OPTIONS reads its title, description and options from the KEY_ARGUMENTS bundle of this
        // activity's intent.
        val fragment: GuidedStepSupportFragment = when (intent.getSerializableExtra(KEY_ACTION) as Action) {
            // Takes no arguments, unlike OPTIONS.
            Action.LOGOUT -> LogoutFragment()
            Action.OPTIONS -> OptionsFragment()
        }

        // addAsRoot adds nothing when a guided step is already there, as after recreation.
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content)
    }

    override fun initData() {
    }

    companion object {
        /**
         * Callers put the Action enum value itself under this key.
         */
        const val KEY_ACTION = "action"
    }
}

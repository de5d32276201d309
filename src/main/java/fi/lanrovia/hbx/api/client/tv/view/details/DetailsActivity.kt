/*
 * Hosts one details fragment chosen from the mode extra of the launch intent. Missing extras, or a
 * mode value that is not a Mode enum, fall back to VOD.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.os.Bundle
import com.google.common.base.Optional
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

class DetailsActivity: TVDataAccessActivity() {
    companion object {
        const val MODE = "mode"
        const val MEDIA_ITEM = "mediaItem"
        const val SHARED_ELEMENT_NAME = "hero"
    }

    enum class Mode {
        VOD,
        RECORDING,
        PROGRAM
    }

    /**
     * Left empty: data loading happens inside the chosen fragment.
     */
    override fun initData() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val extras : Optional<Bundle> = Optional.fromNullable(intent.extras)
        var fragment : AbstractDetailsFragment
        var mode : Mode = Mode.VOD

        if (extras.isPresent) {
            // The bundle value is untyped, and the is-check accepts only a Mode instance, so for
            // example the string "RECORDING" still leaves mode as VOD.
            val _mode : Any? = extras.get().get(MODE)

            if (_mode is Mode) {
                mode = _mode
            }
        }

        // The when covers every Mode value, so a fragment is always chosen.
        fragment = when(mode) {
            Mode.VOD -> VodDetailsFragment()
            Mode.RECORDING -> RecordingDetailsFragment()
            Mode.PROGRAM -> ProgramDetailsFragment()
        }

        setContentView(R.layout.activity_details)
        // After a restore, the fragment manager re-creates the existing fragment, and adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.details_container, fragment).commit()
        }
    }
}

/*
 * Chooses one fragment per Mode from the launch intent and adds it to the container once. The when
 * over Mode is exhaustive, so a new Mode needs its own branch here. Extras are copied into the
 * fragment's arguments, and KEY_SELECTED_CHANNEL aliases the fragment's key, so both sides use one
 * name.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg

import android.os.Bundle
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

/**
 * Hosts the EPG view chosen by [Mode]. The layout also holds the logo_dummy image, which
 * CurrentNextEpgFragment uses as the shared element when it opens a programme's details.
 */
class EpgActivity : TVDataAccessActivity() {

    /**
     * Read back from the intent as a Serializable, so callers put the enum value itself under
     * KEY_MODE.
     */
    enum class Mode { CURRENT_NEXT }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_epg)

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // A launch without a Mode falls back to CURRENT_NEXT.
            val mode = intent.getSerializableExtra(KEY_MODE) as? Mode ?: Mode.CURRENT_NEXT

            val args = Bundle()
            val fragment: Fragment = when (mode) {
                Mode.CURRENT_NEXT -> {
                    // The channel to scroll to; a missing extra is stored as null.
                    args.putString(CurrentNextEpgFragment.KEY_SELECTED_CHANNEL, intent.getStringExtra(KEY_SELECTED_CHANNEL))
                    CurrentNextEpgFragment()
                }
            }
            fragment.arguments = args

            supportFragmentManager.beginTransaction().add(R.id.epg_fragment_container, fragment).commit()
        }
    }

    /**
     * Left empty: this activity loads no data of its own.
     */
    override fun initData() {
    }

    companion object {
        const val KEY_MODE = "mode"
        /**
         * Equal to the fragment's key, so the extra and the argument share one name.
         */
        const val KEY_SELECTED_CHANNEL = CurrentNextEpgFragment.KEY_SELECTED_CHANNEL
    }
}

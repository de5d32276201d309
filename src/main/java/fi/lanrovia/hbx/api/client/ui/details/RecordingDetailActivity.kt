/*
 * Places a RecordingDetailFragment into container_frame on first creation and passes the intent
 * extras as its arguments. On initData it asks the fragment already there to load again; when no
 * such fragment is found, nothing happens.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle

import fi.lanrovia.hbx.api.client.R

/**
 * Detail screen of one recording. The recording is loaded and shown by RecordingDetailFragment,
 * which reads the same keys from its arguments that callers put into the intent extras
 * (RecordingDetailFragment.ARG_ITEM_URI and "content_title"); the control clicks come back to
 * MediaDetailActivity.
 */
class RecordingDetailActivity : MediaDetailActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout provides container_frame, which holds the fragment.
        setContentView(R.layout.activity_media_detail)

        // A recreated activity gets its fragment, with its arguments, back from the fragment
        // manager.
        if (savedInstanceState == null) {
            val fragment = RecordingDetailFragment()
            // Every extra the caller set reaches the fragment as an argument.
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container_frame, fragment)
                    .commit()
        }
    }

    /**
     * Reloads the recording, e.g. after a login.
     */
    override fun initData() {
        (supportFragmentManager.findFragmentById(R.id.container_frame) as? RecordingDetailFragment)?.init()
    }
}

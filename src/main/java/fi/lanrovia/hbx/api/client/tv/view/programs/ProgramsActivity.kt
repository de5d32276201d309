/*
 * Hosts a ProgramsFragment and passes it the filter context and title from the launching intent as
 * fragment arguments.
 */
package fi.lanrovia.hbx.api.client.tv.view.programs

import android.os.Bundle
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

class ProgramsActivity : TVDataAccessActivity() {

    /**
     * Left empty; this activity loads no data of its own.
     */
    override fun initData() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_programs)

        val fragment : Fragment = ProgramsFragment()
        // A missing extra is stored as a null argument rather than omitted.
        val args = Bundle().apply { putSerializable(KEY_FILTER_CONTEXT, intent.getSerializableExtra(KEY_FILTER_CONTEXT)) }
        args.putString(KEY_TITLE, intent.getStringExtra(KEY_TITLE))

        fragment.arguments = args

        // Adds the fragment on first creation only; after a configuration change the restored fragment is kept.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.programs_fragment_container, fragment).commit()
    }

    companion object {
        /**
         * These keys name both the intent extras and the fragment arguments.
         */
        const val KEY_FILTER_CONTEXT = "filterContext"
        const val KEY_TITLE = "title"
    }
}

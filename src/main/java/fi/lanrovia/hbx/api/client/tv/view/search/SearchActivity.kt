/*
 * Copies the title and context-list extras from the launch intent into a new SearchFragment's
 * arguments and places it straight in the content view, without a layout of its own. The key
 * constants alias the fragment's keys, so launchers and the fragment read the same names.
 */
package fi.lanrovia.hbx.api.client.tv.view.search

import android.os.Bundle
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

/**
 * Hosts the TV search fragment. The title and the list of filter contexts to search in are passed
 * on from the launch intent as the fragment's arguments.
 */
class SearchActivity : TVDataAccessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putString(SearchFragment.KEY_TITLE, intent.getStringExtra(KEY_TITLE))
            // Copied as a Serializable without a type check; a missing extra is stored as null.
            args.putSerializable(SearchFragment.KEY_CONTEXTS, intent.getSerializableExtra(KEY_CONTEXTS))
            fragment.arguments = args

            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    /**
     * Left empty: this activity loads no data of its own.
     */
    override fun initData() {
    }

    companion object {
        const val KEY_TITLE = SearchFragment.KEY_TITLE
        const val KEY_CONTEXTS = SearchFragment.KEY_CONTEXTS
    }
}

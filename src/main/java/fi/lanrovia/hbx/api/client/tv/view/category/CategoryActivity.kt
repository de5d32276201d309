/*
 * Hosts one category fragment chosen by the `mode` extra, passing the `title` extra on as the
 * fragment's argument.
 */
package fi.lanrovia.hbx.api.client.tv.view.category

import android.os.Bundle
import com.google.common.base.Optional
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

class CategoryActivity : TVDataAccessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_category)

        val extrasOptional = Optional.fromNullable(intent.extras)

        // If the extras are missing, or `KEY_MODE` is absent or not a `Mode`, the mode falls back
        // to CHANNEL.
        val mode: Mode = if (extrasOptional.isPresent) {
            val modeValue = extrasOptional.get()[KEY_MODE]
            if (modeValue is Mode) modeValue else Mode.CHANNEL
        } else Mode.CHANNEL

        val fragmentBundle = Bundle()

        val fragment = when (mode) {
            Mode.CHANNEL -> {
                fragmentBundle.putString(ChannelCategoryFragment.KEY_TITLE, intent.getStringExtra(KEY_TITLE))
                ChannelCategoryFragment()
            }
        }

        fragment.arguments = fragmentBundle

        val fragmentManager = supportFragmentManager
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.category_fragment_container, fragment).commit()
        }
    }

    override fun initData() {

    }

    enum class Mode { CHANNEL }

    companion object {
        const val KEY_MODE = "mode"
        const val KEY_TITLE = "title"
    }
}

package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.common.base.Optional
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

/**
 * Activity hosting the TV grid fragment selected by [Mode].
 */
class GridActivity : TVDataAccessActivity() {

    enum class Mode {
        CHANNEL,
        VOD,
        RECORDING,
        CATEGORY,
        PROVIDER,
        PROGRAM
    }

    companion object {
        const val KEY_MODE = "mode"
        // Whether the channel grid shows the filtered channel list.
        const val KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList"

        // Header title passed down to the grid fragment.
        const val KEY_TITLE = "title"

        /**
         * Key for providing the bucket link for grid.
         */
        const val KEY_BUCKET_LINK = "bucketLink"

        /**
         * Key for providing FilterContext for grid.
         */
        const val KEY_FILTER_CONTEXT = "filterContext"

        /**
         * Key for providing the unlockForm link for vod.
         */
        const val KEY_UNLOCK_FORM_LINK = "unlockFormLink"
    }

    override fun initData() {
        // Not needed, data is loaded by the fragment directly.
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_grid)

        val activityIntent: Intent = intent
        val extras = Optional.fromNullable(activityIntent.extras)
        val modeExtra = if (extras.isPresent) extras.get().get(KEY_MODE) else null
        // Only a Mode enum stored under KEY_MODE is accepted; missing extras or a value of any
        // other type fall back to CHANNEL.
        val mode = if (modeExtra is Mode) {
            modeExtra
        } else {
            // Default to Channel as mode if nothing was defined.
            Mode.CHANNEL
        }

        // Extract also title from the extras.
        val fragmentArguments = Bundle()
        // The title is copied for every mode; a missing extra stores null.
        fragmentArguments.putString(KEY_TITLE, activityIntent.getStringExtra(KEY_TITLE))

        val gridFragment: Fragment
        when (mode) {
            Mode.CHANNEL -> {
                // The channel grid reads this flag under the same key, defaulting to the
                // unfiltered list when absent.
                val filteredChannelList = activityIntent.getBooleanExtra(KEY_FILTERED_CHANNEL_LIST, false)
                fragmentArguments.putBoolean(KEY_FILTERED_CHANNEL_LIST, filteredChannelList)
                gridFragment = ChannelGridFragment()
            }
            Mode.VOD -> {
                // Extras missing from the intent are stored as null, so each fragment has to
                // handle absent values itself.
                fragmentArguments.putSerializable(KEY_FILTER_CONTEXT, activityIntent.getSerializableExtra(KEY_FILTER_CONTEXT))
                fragmentArguments.putString(KEY_BUCKET_LINK, activityIntent.getStringExtra(KEY_BUCKET_LINK))
                fragmentArguments.putString(KEY_UNLOCK_FORM_LINK, activityIntent.getStringExtra(KEY_UNLOCK_FORM_LINK))
                gridFragment = VodGridFragment()
            }
            Mode.RECORDING -> {
                fragmentArguments.putString(KEY_BUCKET_LINK, activityIntent.getStringExtra(KEY_BUCKET_LINK))
                fragmentArguments.putSerializable(KEY_FILTER_CONTEXT, activityIntent.getSerializableExtra(KEY_FILTER_CONTEXT))
                gridFragment = RecordingGridFragment()
            }
            Mode.CATEGORY -> {
                fragmentArguments.putSerializable(KEY_FILTER_CONTEXT, activityIntent.getSerializableExtra(KEY_FILTER_CONTEXT))
                gridFragment = CategoryGridFragment()
            }
            Mode.PROVIDER -> {
                fragmentArguments.putSerializable(KEY_FILTER_CONTEXT, activityIntent.getSerializableExtra(KEY_FILTER_CONTEXT))
                gridFragment = ProviderGridFragment()
            }
            Mode.PROGRAM -> {
                fragmentArguments.putString(KEY_BUCKET_LINK, activityIntent.getStringExtra(KEY_BUCKET_LINK))
                fragmentArguments.putSerializable(KEY_FILTER_CONTEXT, activityIntent.getSerializableExtra(KEY_FILTER_CONTEXT))
                gridFragment = ProgramGridFragment()
            }
            else -> {
                // Every Mode value is handled above, so this branch is reached only if a new Mode
                // is added without a case here.
                throw IllegalArgumentException("Unsupported mode: $mode")
            }
        }

        // Arguments must be set before the fragment is added, because the channel grid calls
        // requireArguments in onCreate.
        gridFragment.arguments = fragmentArguments
        // This fragment is added only on first creation; a recreated activity keeps the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.grid_fragment_container, gridFragment)
                .commit()
        }
        // Run the committed transaction immediately.
        supportFragmentManager.executePendingTransactions()
    }
}

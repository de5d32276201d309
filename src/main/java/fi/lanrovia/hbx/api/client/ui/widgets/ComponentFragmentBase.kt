package fi.lanrovia.hbx.api.client.ui.widgets

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.details.VodMediaDetailFragment
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.api.provider.HbxItem

/**
 * A base class for HBX components. Provides common functionality for all components.
 */
abstract class ComponentFragmentBase : DataAccessFragment(), RRRecyclerViewAdapter.OnItemClickListener {
    /**
     * Request codes checked in onActivityResult: a MEDIA_DETAIL_REQUEST_ID result with RESULT_OK
     * starts playback, and a RECORDING_DETAIL_REQUEST_ID result with code RESULT_DELETED reruns init().
     */
    companion object {
        val TAG = ComponentFragmentBase::class.java.simpleName
        const val MEDIA_DETAIL_REQUEST_ID = 3
        const val RECORDING_DETAIL_REQUEST_ID = 4
    }

    /**
     * Read-only views of the lists that init() fills. They stay empty until init() has run on a
     * layout that has the headline view.
     */
    val mSelectedProviderStrings: List<String>
        get () = selectedProviderStrings
    val mSelectedCategoryStrings: List<String>
        get () = selectedCategoryStrings
    // the view
    lateinit var mView: View
    // the layout information for this component
    lateinit var mComponent: HbxComponent
    // the providers that have been selected for this component
    private val selectedProviderStrings: MutableList<String> = ArrayList()
    // the categories that have been selected for this component
    private val selectedCategoryStrings: MutableList<String> = ArrayList()

    /**
     * Gets all necessary information from the component and relays
     * that onto the view.
     */
    override fun init() {
        super.init()
        // check if the view has the title text view and init it
        val title = mView.findViewById<View>(R.id.component_headline) as TextView?
        if (title != null) {
            // All settings are read inside the headline check. A layout without component_headline
            // gets no providers, no categories and no background color.
            val settings = mComponent.settingsMap
            if (settings.containsKey("headline")) {
                val value = settings["headline"]
                title.text = settings["headline"]
            }
            // collect selected providers if any
            if (settings.containsKey("selectedProviders")) {
                val selectedProviders = settings["selectedProviders"]
                // Providers are parsed with the "pv-" prefix and categories below with "ct-". Each
                // call to init() appends to these lists.
                selectedProviderStrings.addAll(HbxItem.collectionStringToArrayWithOptionalPrefix(selectedProviders, "pv-"))
            }

            // collect selected categories if any
            if (settings.containsKey("selectedCategories")) {
                val selectedCategories = settings["selectedCategories"]
                selectedCategoryStrings.addAll(HbxItem.collectionStringToArrayWithOptionalPrefix(selectedCategories, "ct-"))
            }
            // Backgrounds alternate by component index: 0, 2, 4 get the even color and 1, 3, 5 the
            // odd one.
            val colorId = if (mComponent.index % 2 == 0) R.color.component_background_even else R.color.component_background_odd
            var color: Int
            // getColor(int, Theme) exists only from API 23. Older versions need the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                color = resources.getColor(colorId, null)
            } else {
                color = resources.getColor(colorId)
            }
            mView.setBackgroundColor(color)
        }
    }

    /**
     * Handles a generic item click event.
     */
    override fun onMediaItemClick(v: View,
                                  media: Media,
                                  position: Int) {
        // RecordingProgramMedia is tested before ProgramMedia, so media matching both opens the
        // recording detail. Any other media type is ignored.
        if (media is VodMedia) {
            val detailUri = (media as HalResource).resourceHref
            val intent = Intent(activity, MovieDetailActivity::class.java)
            intent.putExtra("media_item_link", detailUri)
            // The list position is sent as the item id, and the start time in milliseconds is sent
            // as program_index.
            intent.putExtra("media_item_id", position)
            startActivityForResult(intent, MEDIA_DETAIL_REQUEST_ID)
        } else if (media is RecordingProgramMedia) {
            val detailUri = media.resourceHref
            val intent = Intent(activity, RecordingDetailActivity::class.java)
            intent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, detailUri)
            intent.putExtra("content_title", media.title)
            startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
        } else if (media is ProgramMedia) {
            val detailUri = media.resourceHref
            val intent = Intent(activity, ProgramDetailActivity::class.java)
            intent.putExtra("media_resource", detailUri)
            intent.putExtra("stream_id", media.channelId)
            intent.putExtra("program_index", media.mStartTime.getMillis())
            startActivityForResult(intent, MEDIA_DETAIL_REQUEST_ID)
        }
    }

    /**
     * Gets a bucket item as an argument and creates an intent and fires it having the bucket
     * information stored into the intent.
     */
    override  fun onBucketItemClick(v: View,
                                    mediaBucket: MediaBucket<*>,
                                    position: Int) {
        // Only the first top hit decides the target, so topHitList must hold at least one item.
        // Program or recording buckets open the recordings list, and anything else opens the
        // series view.
        if (mediaBucket.topHitList.get(0) is RecordingProgramMedia
                || mediaBucket.topHitList.get(0) is ProgramMedia) {
            createRecordingsIntentWithContentDataLink(mediaBucket.mediaLink, mediaBucket.name)
        } else {
            val intent = Intent(activity, SeriesActivity::class.java)
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            var optionalMediaLink = mediaBucket.optionalSeasonMediaLink
            if (optionalMediaLink == null) {
                optionalMediaLink = mediaBucket.optionalSeasonMediaLink
            }
            // Without a season link nothing is started and only a warning is logged.
            if (optionalMediaLink != null) {
                intent.putExtra("activity_base_url", optionalMediaLink!!.getHref())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                Log.w(VodMediaDetailFragment.TAG, "$mediaBucket has no link to open")
            }
        }
    }

    /**
     * Creates content recording data activity intent with the provided
     * resource link (links address can be a separate HAL resource or
     * the self link of the resource to be opened.
     * @param resourceLink link to the content data resource
     */
    @JvmOverloads
    fun createRecordingsIntentWithContentDataLink(resourceLink: Link?,
                                                  title: String? = null) {
        val intent = Intent(activity, RecordingsListActivity::class.java)
        val bundle = Bundle()
        // A null link gives an intent with no content URI. The title goes into a nested bundle
        // under "activity_settings_array", not into a top-level extra.
        if (resourceLink != null) {
            intent.putExtra(RecordingsListActivity.ARG_CONTENT_DATA_URI, resourceLink!!.getHref())
        }
        if (title != null) {
            bundle.putString("activity_name", title)
        }
        intent.putExtra("activity_settings_array", bundle)
        // Using RECORDING_DETAIL_REQUEST_ID means a RESULT_DELETED result from the list reruns init().
        startActivityForResult(intent, RECORDING_DETAIL_REQUEST_ID)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A detail screen that returns OK hands its extras on to VideoActivity for playback.
        if (requestCode == MEDIA_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            val intent = Intent(activity, VideoActivity::class.java)
            // pass on the returned data to the new intent
            if (data != null) {
                intent.putExtras(data)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else if (requestCode == RECORDING_DETAIL_REQUEST_ID && resultCode == DataAccessActivity.RESULT_DELETED) {
            init()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Sets the component information to this component.
     * @param component the information for this component
     */
    fun setComponent(component: HbxComponent) {
        // Must be called before init(), because mComponent is lateinit and init() reads it.
        mComponent = component
    }
}

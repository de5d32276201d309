/*
 * Shows the details of one recording. onCreate reads the item URI and title from the fragment
 * arguments and builds an image fetcher sized for thumbnails. onCreateView binds the views and
 * shows the title at once, and onStart starts a background HAL fetch with task id 0 whenever a URI
 * is present. When the fetch finishes, the result becomes the current recording and setViewData
 * fills in the text, credits and poster and decides which watch buttons to show. setViewData also
 * subscribes to program updates on the recording's channel, each update runs the fetch again, and
 * onDestroy ends the subscription.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.WebViewHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import org.joda.time.DateTime

/**
 * A fragment representing a single Media detail screen.
 */
class RecordingDetailFragment : MediaDetailFragment<RecordingProgramMedia>(), View.OnClickListener,
    ChannelMedia.ProgramSetChangedListener {
    /**
     * Thumbnail height in pixels, read from a dimension resource in onCreate together with
     * thumbnailWidth, and used to size the poster image fetcher.
     */
    protected var thumbnailHeight = 0
    /**
     * URI of the recording to fetch. It stays null when the argument is missing, and then onStart
     * never starts a fetch.
     */
    protected var itemUri: String? = null
    /**
     * Channel the recording belongs to, looked up in setViewData. This fragment stays registered
     * as its program listener until onDestroy.
     */
    protected var channelMedia: ChannelMedia? = null
    /**
     * Title from the fragment arguments, shown in onCreateView before the fetched name replaces it
     * in setViewData.
     */
    protected var title: String? = null
    protected var titleView: TextView? = null
    /**
     * Holds either a TextView or a WebView, depending on the inflated layout, and both
     * onCreateView and setViewData branch on which one it is.
     */
    protected var descriptionView: View? = null
    protected var actorsLabel: TextView? = null
    protected var directorLabel: TextView? = null
    protected var actorsView: TextView? = null
    protected var directorView: TextView? = null
    protected var logoView: ImageView? = null
    /**
     * Created in onCreate, so onCreate must have run before setViewData loads a poster.
     */
    protected lateinit var mImageFetcherRecordings: ImageFetcher
    protected var thumbnailWidth = 0

    /**
     * Task id 0 marks the main recording fetch, and only results with id 0 become the current
     * item. This runs from onStart and again on every channel program update, so the recording is
     * reloaded each time.
     */
    override fun init() {
        // Fetch Media content from the remote API on a background thread,
        // since network access is not allowed from the main thread
        AsyncHALContentTask(this, 0).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, itemUri
        )
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        super.onAsyncHALContentTaskCanceled(taskID)
    }

    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        response: HalResponse<ReadableRepresentation>
    ): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val content = response.body
        val act: Activity? = activity
        // Without an attached activity no toast or activity result can be shown, so the result is
        // reported as not handled.
        if (act == null) {
            return false
        }
        // Check whether we want to allow null as a response object
        // If so, skip standard response null check
        if (content == null) {
            // A 404 on the main fetch means the recording no longer exists, so the user is told
            // and the host activity closes with result code RESULT_DELETED instead of showing an empty
            // screen.
            if (taskID == 0 && getLastResponseCodeForTask(taskID) == 404) {
                Toast.makeText(
                    act,
                    StringService.getText(act, R.string.general_recording_deleted),
                    Toast.LENGTH_SHORT
                ).show()
                act.setResult(DataAccessActivity.RESULT_DELETED)
                act.finish()
                return false
            }
            // Tasks listed in SKIP_NULL_CHECK_TASKS accept an empty body and continue. Any other
            // task with no body shows an error toast and returns false.
            if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID)) {
                val toast = Toast.makeText(
                    act, StringService.getText(act, R.string.error_server_no_data), Toast.LENGTH_SHORT
                )
                toast.show()
                return false
            }
        }
        // Initialize UI with the data of type Media that was received
        // with the request
        if (taskID == 0) {
            // The parsed recording replaces the current item, and setViewData then redraws every
            // view from it.
            mCurrentItem =
                HalObjectInstantiator.getObjectFromReadableRepresentation(content!!) as RecordingProgramMedia?
            setViewData()
        }
        // A task with an id other than 0 counts as handled without any view being touched.
        return true
    }

    /**
     * Only the recording watch button is handled here: it asks the playback starter to create a
     * playback session tagged with the async task id. Other views go to the parent's handler.
     * Before the recording has loaded, a click only writes a log entry.
     */
    override fun onClick(v: View) {
        val currentItem = mCurrentItem
        if (currentItem == null) {
            Log.e(logTag, "Current item is not set")
            return
        }
        when (v.id) {
            com.umee.tv.R.id.button_recording_watch -> {
                mPlaybackStarter.createPlaybackIntent(
                    currentItem, R.id.async_task_create_playback_session
                )
            }

            else -> super.onClick(v)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Fragment is constructed with an argument that contains the
        // item uri.  This argument identifies the Media item that will
        // be presented in this fragment.
        if (arguments != null) {
            // Either argument may be absent. A missing URI leaves itemUri null, so no fetch ever
            // starts.
            if (arguments!!.containsKey(ARG_ITEM_URI)) {
                itemUri = arguments!!.getString(ARG_ITEM_URI)
            }
            if (arguments!!.containsKey(ARG_ITEM_TITLE)) {
                title = arguments!!.getString(ARG_ITEM_TITLE)
            }
        }

        try {
            // The host activity must implement MediaDetailControlsCallbacks, and a failed cast is
            // rethrown with a message saying so.
            mMediaControlsHandler = activity as MediaDetailControlsCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "Activity must implement MediaDetailControlsCallbacks."
            )
        }

        // Set recording thumbnail to correct aspect ratio
        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)
        thumbnailHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        // The fetcher decodes posters at the recording thumbnail size read just above.
        mImageFetcherRecordings = ImageFetcherHelper.getImageFetcher(
            requireActivity(), thumbnailWidth,
            thumbnailHeight
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // mFragment is assigned before the parent's onCreateView runs, and every view lookup below
        // reads from it.
        mFragment = inflater.inflate(R.layout.fragment_recording_detail, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        titleView = mFragment.findViewById<View>(com.umee.tv.R.id.media_title) as TextView
        titleView?.setText(title)

        descriptionView = mFragment.findViewById(com.umee.tv.R.id.media_description)
        // A text description shows the empty-text string until data arrives, while a WebView
        // description only gets a transparent background.
        if (descriptionView is TextView) {
            (descriptionView as TextView).setText(getString(R.string.empty_text))
        } else if (descriptionView is WebView) {
            WebViewHelper.setWebViewBackgroundTransparent(descriptionView as WebView?, activity)
        }

        actorsLabel = mFragment.findViewById<View>(R.id.media_actors) as TextView
        // The credit labels start hidden, and setViewData shows them only when the recording has
        // actors or a director.
        actorsLabel?.visibility = View.GONE
        actorsView = mFragment.findViewById<View>(R.id.media_actors_value) as TextView
        directorLabel = mFragment.findViewById<View>(R.id.media_director) as TextView
        directorLabel?.visibility = View.GONE
        directorView = mFragment.findViewById<View>(R.id.media_director_value) as TextView

        val clickableButtons = ArrayList<View?>(0)
        for (button in clickableButtons) {
            button?.setOnClickListener(this)
        }

        logoView = mFragment.findViewById<View>(com.umee.tv.R.id.logo) as ImageView

        return mFragment
    }

    /**
     * Stop listening for program data updates on current channel.
     */
    override fun onDestroy() {
        // This pairs with the registration in setViewData, so the channel stops calling into a
        // destroyed fragment.
        if (channelMedia != null) {
            channelMedia!!.unregisterProgramSetChangedListener(this)
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When current channel's program data is updated, refresh the view.
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        // Update the view when the program data of the channel changes
        init()
    }

    override fun onStart() {
        super.onStart()

        // Fetching on every start means that returning to the screen reloads the recording.
        if (itemUri != null) {
            init()
        }
    }

    override fun setViewData() {
        super.setViewData()

        val currentItem = mCurrentItem
        // Nothing is drawn until task 0 has produced an item.
        if (currentItem == null) {
            return
        }

        titleView?.text = currentItem.name
        // A WebView gets the description wrapped in the description_layout template. A TextView
        // renders it as HTML when the uses_html_descriptions flag is set, and as plain text
        // otherwise.
        if (descriptionView is WebView) {

            // Use description layout template
            WebViewHelper.setWebViewContent(
                descriptionView as WebView, context,
                R.string.description_layout, currentItem.description
            )
        } else if (resources.getBoolean(R.bool.uses_html_descriptions)) {
            // From API 24 fromHtml takes a mode flag, and legacy mode is used there. Older devices
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                (descriptionView as TextView).text = Html.fromHtml(
                    currentItem.description,
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                (descriptionView as TextView).text =
                    Html.fromHtml(currentItem.description)
            }
        } else {
            (descriptionView as TextView).text = currentItem.description
        }

        // Each label and its value share one visibility, so a label never shows without its value.
        actorsLabel?.visibility = if (currentItem.hasActors()) View.VISIBLE else View.GONE
        actorsView?.visibility = if (currentItem.hasActors()) View.VISIBLE else View.GONE
        actorsView?.text = currentItem.actors
        directorLabel?.visibility = if (currentItem.hasDirector()) View.VISIBLE else View.GONE
        directorView?.visibility = if (currentItem.hasDirector()) View.VISIBLE else View.GONE
        directorView?.text = currentItem.director
        // No poster is loaded when the recording has no poster link.
        if (logoView != null && currentItem.posterLink != null) {
            mImageFetcherRecordings.loadImage(currentItem.posterLink?.href, logoView)
        }


        // Handle watch button visibility
        val watchChannelButton: View? = mFragment.findViewById<View>(R.id.button_add_channel)
        val watchButton = mFragment.findViewById<View>(com.umee.tv.R.id.button_watch) ?: throw NullPointerException(
            "null cannot be cast to non-null type android.view.View"
        )

        // Register for program updates on the current channel
        val channelId = currentItem.channelId
        // Only a non-empty channel id is looked up, and nothing is registered when the channel
        // holder returns no channel.
        if (!Strings.isNullOrEmpty(channelId)) {
            channelMedia =
                channelMediaHolder.getChannelById(channelId)
            if (channelMedia != null) {
                channelMedia!!.registerProgramSetChangedListener(this)
            }
        }

        // Show watch buttons depending on which channels can be played at the current time
        if (channelMedia != null && watchChannelButton != null) {
            // Every channel sharing this channel id is checked. Both buttons start hidden, and
            // each channel can reveal one of them.
            val channels: List<ChannelMedia> = channelMediaHolder.getChannelsByChannelId(
                channelMedia!!.channelId
            )
            watchChannelButton.visibility = View.GONE
            watchButton.visibility = View.GONE
            // A channel that only has a playback uri counts as watchable strictly between the
            // start and stop times. For a recording from 20:00 to 21:00 viewed at 20:30 it shows
            // Watch, and viewed at 21:30 it shows the add-channel button instead. A channel with a
            // playback link shows Watch at any time.
            val currentTime = DateTime()
            for (ch in channels) {
                // A channel with a playback link, or with a playback uri while the
                // recording is airing, can be watched directly
                if (ch.hasPlaybackLink() || (ch.hasPlaybackUri() && currentItem.mStartTime
                        .isBefore(currentTime) && currentItem.mStopTime
                        .isAfter(currentTime))
                ) {
                    // Show Watch button
                    watchButton.visibility = View.VISIBLE
                } else {
                    // Because the loop only ever sets buttons to visible, both can end up shown
                    // when the channels disagree.
                    watchChannelButton.visibility = View.VISIBLE
                }
            }
        }

        // Set recording watch button visibility
        val button = mFragment.findViewById<View>(com.umee.tv.R.id.button_recording_watch)
        // The recording is playable when it has a playback link, or once its start time has passed
        // and it has a recording link. An upcoming recording with only a recording link keeps the
        // button hidden.
        if (button != null) {
            button.visibility =
                if (currentItem.hasPlaybackLink() ||
                    (currentItem.mStartTime.isBefore(DateTime.now()) && currentItem.hasRecordingLink())
                ) View.VISIBLE else View.GONE
        }
    }

    /**
     * The argument keys read in onCreate must match the keys used when this fragment's arguments
     * are built. ARG_ITEM_URI is this class's package name followed by ".item_uri".
     */
    companion object {
        /**
         * The fragment argument representing the item uri that this fragment
         * represents.
         */
        val ARG_ITEM_URI = RecordingDetailFragment::class.java.`package`?.name + ".item_uri"
        const val ARG_ITEM_TITLE: String = "content_title"

        /**
         * Tag used for LogCat logging
         */
        private val logTag: String = RecordingDetailFragment::class.java.simpleName
    }
}

/*
 * Lists radio channels in a RadioFragment and plays the one the user selects. On creation the
 * channel list is loaded either straight from a URI passed in the intent, or in two steps: task 1
 * fetches the service root, whose query-form link is then loaded with a radio-channel filter as
 * task 0. Both tasks report back through onAsyncHALContentTaskDone, where the first task-0 result
 * becomes the fragment's adapter and later ones only refresh it. Selecting a channel updates the
 * title and logo and starts playback, fetching the full channel resource first when the listed
 * item has no playback URI.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper
import kotlinx.coroutines.async

class RadioActivity: DataAccessActivity(), RadioFragment.Callbacks, View.OnClickListener {

	/**
	 * Pixel height from the channel_image_height dimension, passed to the image fetcher.
	 */
	private var imageHeight = 0

	private var imageFetcher: ImageFetcher? = null

	/**
	 * Root of this hal
	 */
	private var contentDataUri: String? = null

	/**
	 * Query-form link taken from the first task-0 response and kept afterwards.
	 */
	private var queryLink: Link? = null

	private var loadTask: RRAsyncHALContentTask<ChannelMediaRVAdapter>? = null
	/**
	 * Counts task-0 completions; 0 means the adapter is not yet attached to the fragment.
	 */
	private var pageCount = 0
	private var adapter:ChannelMediaRVAdapter? = null

	/**
	 * radio wall and player
	 */
	private var titleView: TextView? = null
	private var logoView: ImageView? = null

	private var playPauseButton: ImageView? = null

	/**
	 * The player is created on first use, by a channel selection or a play/pause click.
	 */
	private val playerLazy = lazy {
		PlayerHelper.createRadioPlayer(this)
	}
	private fun playChannel(media: ChannelMedia) {
		// A channel without a playback link is ignored silently.
		val uri = media.playbackUrl ?: return

		if (uri.href == null) {
			Log.w(TAG, "playbackUri href was null:")
			return
		} else {
			playerLazy.value.setVideoURI(Uri.parse(uri.href))
			// The play/pause button is shown only once a stream URI has been set.
			playPauseButton?.visibility = View.VISIBLE
		}
	}

	fun init() {
		// Task ID 1 with the service URL and the hal_media path; its result is handled by branch 1
		// of onAsyncHALContentTaskDone.
		AsyncHALContentTask(this as Context, 1)
			.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf<String>(
					HttpClientHelper.getServiceUrl(this),
					getString(R.string.hal_media)
				)
			)
	}


	// Toggles playback of the selected channel
	override fun onClick(v: View) {
		val player = playerLazy.value
		if (player.isPlaying) {
			player.suspend()
			playPauseButton?.setImageResource(R.drawable.selector_btn_play)
		} else {
			player.openVideo()
			playPauseButton?.setImageResource(R.drawable.selector_btn_pause)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// An intent extra can replace the default layout.
		var contentViewId = R.layout.activity_radio_view
		val args = getIntent().extras
		if (args != null && args.containsKey(ARG_CONTENT_VIEW)) {
			contentViewId = args.getInt(ARG_CONTENT_VIEW)
		}

		setContentView(contentViewId)

		imageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
		imageFetcher = ImageFetcherHelper.getImageFetcher(this, 0, imageHeight)

		// The fragment is added only on a fresh start; on recreation the fragment manager restores
		// it. Executing pending transactions attaches it at once, so later findFragmentById calls
		// find it.
		if (!isFinishing() && savedInstanceState == null) {
			val fragment = RadioFragment.newInstance(true, R.layout.radio_fragment_list)
			supportFragmentManager
				.beginTransaction()
				.add(R.id.radio_channels_container, fragment)
				.commit()
			supportFragmentManager.executePendingTransactions()
		}

		/*
		 * Player
		 */
		titleView = findViewById<View>(R.id.tv_channel) as TextView?
		logoView = findViewById<View>(R.id.iv_channel_logo) as ImageView?
		playPauseButton = findViewById(R.id.iv_play_pause) ?: ImageView(this)
		playPauseButton?.setOnClickListener(this)
		playPauseButton?.visibility = View.INVISIBLE

		// A URI passed in the intent skips the root lookup and loads the channel list directly.
		if (args != null && args.containsKey(ARG_CONTENT_DATA_URI)) {
			contentDataUri = args.getString(ARG_CONTENT_DATA_URI)
			init(contentDataUri, null)
		} else {
			init()
		}
	}

	/**
	 * Returns null when the item has no resource link or the response has no body; a body that
	 * maps to a type other than ChannelMedia makes the cast throw.
	 */
	private suspend fun fetchChannelMedia(media: ChannelMedia):ChannelMedia? {
		val channelResourceLink = media.resourceLink ?: return null
		val deferredResponse = HalAPI.getHalAsync(this, arrayOf<String>(channelResourceLink.href))
		val response =  deferredResponse.await()
		val rr = response.responseRR

		return if (rr != null) {
			val channelMedia = HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as ChannelMedia?
			channelMedia
		} else {
			null
		}
	}
	/***
	 * Loads the channel list from the given uri
	 */
	@JvmOverloads
	fun init(dataUri: String?, filter: MediaQueryFilter? = null) {
		// Results of this task are handled by the 0 branch of onAsyncHALContentTaskDone.
		loadTask = RRAsyncHALContentTask(
			ChannelMediaRVAdapter::class.java,
			this,
			MediaLayoutSelector(R.layout.channel_item_radio_ref),
			GenericTransformFactory(this).getListTransformForClass(ChannelMedia::class.java),
			0
		).apply {
			this.imageFetcher = this@RadioActivity.imageFetcher
			if (filter != null) {
				setFilter(filter)
			}
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataUri)
		}
	}

	/**
	 * Restarts loading from the service root.
	 */
	override fun initData() {
		// Find root from default config
		init()
	}


	override fun onAsyncHALContentTaskDone(
		taskID: Int,
		result: ReadableRepresentationAdapter?,
		response: HalResponse<ReadableRepresentation>
	): Boolean {
		super.onAsyncHALContentTaskDone(taskID, result, response)

		// Check success
		val rr = response.body

		// An empty body, unless the task ID is listed in SKIP_NULL_CHECK_TASKS, shows an error
		// toast, closes the activity and returns false.
		if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && rr == null) {
			// Something went wrong

			Toast.makeText(
				this,
				StringService.getText(this, R.string.error_server_no_data),
				Toast.LENGTH_SHORT
			).show()
			finish()
			return false
		}

		when (taskID) {
			1 -> if (rr != null) {
				// Set form uri
				val formUri = rr?.getLinkByRel(getString(R.string.xrtv_query_form))
				if (formUri != null) {
					val filter = MediaQueryFilter()
					// Asks for the full view of channel media whose channel type must be radio and
					// whose player term should match this player.
					filter.setView(MediaQueryFilter.MediaView.FULL)
						.addProfile(MediaProfileTerm.CHANNEL)
						.setChannelTypeTerm("radio", "must")
						.setPlayerTerm("__this__", "should")

					init(formUri.getHref(), filter)
				}
			}
			0 -> {

				// Set default view
				val fragment =
					supportFragmentManager.findFragmentById(R.id.radio_channels_container) as RadioFragment
				// The first completion attaches the adapter; each later one refreshes it.
				// pageCount goes 0→1 on the first and reaches 20 on the twentieth, when the
				// fragment's load task is cleared.
				if (pageCount > 0) {
					adapter?.notifyDataSetChanged()
					pageCount++
					if (pageCount >= 20) {
						fragment.setLoadTask(null)
					}
				} else if (pageCount == 0) {
					pageCount++
					adapter = result as ChannelMediaRVAdapter?

					fragment.setContentAdapter(adapter)

					// Set load task to fragment to handle showing load indicator
					val task = getTaskObjectForId(taskID)
					// The safe cast hands the fragment null if the task has another type.
					fragment.setLoadTask(task as? RRAsyncHALContentTask<ChannelMediaRVAdapter?>)

					// Set query link
					if (queryLink == null) {
						queryLink = if (rr != null) rr!!.getLinkByRel(getString(R.string.xrtv_query_form)) else null
					}
				}
			}
		}

		return true
	}

	override fun onItemSelected(itemMedia: Media) {
		// Any selected item that is not a ChannelMedia makes this cast throw.
		val media = itemMedia as ChannelMedia
		titleView?.text = media.name

		imageFetcher?.loadImage(media.channelLogoUri, logoView)

		if (media.hasPlaybackUri()) {
			playChannel(media)
		} else {
			// The fetch runs in the activity's lifecycle scope, so it is cancelled if the activity
			// is destroyed.
			lifecycleScope.async {
				val channelMedia = fetchChannelMedia(media)
				if (channelMedia != null) {
					playChannel(channelMedia)
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()

		// Screen name reported each time the activity resumes.
		setCurrentScreenName("Radio")
	}

	companion object {
		private val TAG = RadioActivity::class.java.simpleName

		/**
		 * Intent extra keys read in onCreate.
		 */
		const val ARG_CONTENT_DATA_URI = "content_data_uri"
		const val ARG_CONTENT_VIEW = "content_view"
	}
}

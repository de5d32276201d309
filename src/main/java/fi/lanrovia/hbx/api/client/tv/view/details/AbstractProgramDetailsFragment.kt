/*
 * Builds a leanback details screen for a program. It loads the program, its channel and its
 * recording, and turns them into playback, record, remove, subscribe and unsubscribe buttons. Each
 * finished load stores its body in programMedia, channelMedia or recordingMedia and calls the
 * matching setup method. setupProgram starts the channel load, and setupChannel starts the
 * recording load, so the data arrives as a chain. Button clicks either start playback or open an
 * option prompt, and the prompt's answer starts a POST or DELETE loader. After a successful
 * change, program data is refetched through EPGService, and ChannelMediaHolder notifications
 * trigger the subclass's reloadData.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import java.net.HttpURLConnection

/**
 * Subclasses supply the row presenter and the initData and reloadData hooks. The fragment listens
 * to ChannelMediaHolder from onCreate until onDestroy.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class AbstractProgramDetailsFragment : AbstractDetailsFragment(),
	LoaderManager.LoaderCallbacks<HalResponse<*>>, ChannelMediaHolder.ProgramSetChangedListener {

    companion object {

		/**
		 * Holds the chosen option index for record and subscribe loads, but holds the href of the
		 * subscription to delete for TASK_DELETE.
		 */
		const val KEY_OPTION : String = "option"
		const val KEY_SESSION : String = "session"
		const val KEY_CHANNEL : String = "channel"
		const val KEY_RECORDING : String = "recording"

		/**
		 * Turns a null option, or an option with a null label, into an empty string so the prompt
		 * keeps one entry per option.
		 */
		fun pluckFromLabel(option: IntentForm.Option?) : String {
			return option?.label ?: ""
		}

		fun pluckSubscriptionLabel(subscription: Subscription?) : String {
			// Prefers readableRecordLocation and falls back to name, then to an empty string. This
			// keeps the prompt list as long as the subscription list it indexes.
			return subscription?.readableRecordLocation ?: subscription?.name ?: ""
		}

		/**
		 * Request codes travel through startActivityForResult, or the direct single-option call,
		 * back into onActivityResult.
		 */
		const val REQUEST_REMOVE = 0
		const val REQUEST_RECORD = 1
		const val REQUEST_SUBSCRIBE = 2
		const val REQUEST_UNSUBSCRIBE = 3

		/**
		 * Ids given to the Action buttons and matched in ProgramActionClickListener.
		 */
		const val ACTION_PLAY_CHANNEL : Long = 0
		const val ACTION_PLAY_RECORDING : Long = 1
		const val ACTION_RECORD : Long = 2
		const val ACTION_REMOVE : Long = 3
		const val ACTION_SUBSCRIBE : Long = 4
		const val ACTION_UNSUBSCRIBE: Long = 5

		/**
		 * Slot keys in actionAdapter. Buttons appear in key order: watch, play, record, remove,
		 * subscribe, unsubscribe.
		 */
		const val SORTING_WATCH : Int = 0
		const val SORTING_PLAY : Int = 1
		const val SORTING_RECORD : Int = 2
		const val SORTING_REMOVE : Int = 3
		const val SORTING_SUBSCRIBE : Int = 4
		const val SORTING_UNSUBSCRIBE : Int = 5

		/**
		 * Loader ids. restartLoader with the same id replaces the earlier request, so at most one
		 * load per task is active.
		 */
		const val TASK_PROGRAM = 0

		const val TASK_CHANNEL = 1

		const val TASK_RECORDING = 2

		const val TASK_SESSION = 3

		const val TASK_RECORD = 4

		const val TASK_DELETE = 5

		const val TASK_SUBSCRIBE = 6

	}

	private var mRow: DetailsOverviewRow? = null

	/**
	 * Holds the single DetailsOverviewRow given through the row setter.
	 */
	private lateinit var adapter: ArrayObjectAdapter

	/**
	 * Buttons keyed by SORTING slot. Setup methods set or clear single slots, so each button's
	 * presence is decided independently.
	 */
	private lateinit var actionAdapter: SparseArrayObjectAdapter

	var programMedia: ProgramMedia? = null
		private set

	var recordingMedia: RecordingProgramMedia? = null
		private set

	var channelMedia: ChannelMedia? = null
		private set

	/**
	 * POST body for TASK_RECORD. It comes from the program's record form, the recording's favorite
	 * form, or the recording's favorite form found in setupRecording.
	 */
	private var recordForm: IntentForm? = null

	private var subscribeForm: IntentForm? = null

	/**
	 * Must stay in the order of the remove prompt's options, because onActivityResult indexes this
	 * list with the chosen option.
	 */
	private var recordingLinks : List<Subscription> = emptyList();

	private var subscriptionLinks : List<Subscription> = emptyList();

	private lateinit var transformFactory: GenericTransformFactory

	private lateinit var halTransformFactory: HalResourceTransformFactory

	/**
	 * Read from a boolean resource in onCreate. When true, setupProgram only sets
	 * recordScheduleEnabled and alwaysSaveEnabled, and the record and subscribe buttons are shown
	 * by setupChannel only for channels with open access.
	 */
	private var allowRecordingOfOnlyOpenChannels = false

	/**
	 * Written by setupProgram and read by setupChannel. It only matters when the open-channel rule
	 * is on.
	 */
	private var recordScheduleEnabled = false

	private var alwaysSaveEnabled = false

	/**
	 * Needs onCreate to have run first, because adapter and actionAdapter are lateinit.
	 */
	var row: DetailsOverviewRow?
		get() = mRow
		set(value) {
			checkNotNull(value)
			// Sharing actionAdapter means later set and clear calls change the buttons of the row
			// currently shown.
			value.actionsAdapter = actionAdapter
			adapter.clear()
			// The adapter is cleared first, so it always holds exactly one row.
			adapter.add(value)
			mRow = value
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The factories must exist before initData, because onCreateLoader uses them.
		transformFactory = GenericTransformFactory(requireActivity())
		halTransformFactory = HalResourceTransformFactory(requireActivity())

		val rowPresenter : FullWidthDetailsOverviewRowPresenter = createPresenter()
		rowPresenter.onActionClickedListener = ProgramActionClickListener(this)
		val detailsHelper = FullWidthDetailsOverviewSharedElementHelper()
		// The shared element named "hero" is animated from the launching screen into the overview
		// row.
		detailsHelper.setSharedElementEnterTransition(activity, "hero")
		rowPresenter.setListener(detailsHelper)
		rowPresenter.isParticipatingEntranceTransition = false
		prepareEntranceTransition()

		val selector = ClassPresenterSelector()
		selector.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
		selector.addClassPresenter(ListRow::class.java, ListRowPresenter())

		// The adapters are built before initData, since the setup methods write to actionAdapter.
		adapter = ArrayObjectAdapter(selector)
		actionAdapter = SparseArrayObjectAdapter()
		setAdapter(adapter)

		initData()

		// This is read after initData, so the flag is still false for anything initData does
		// synchronously.
		allowRecordingOfOnlyOpenChannels = resources.getBoolean(R.bool.hack_allow_recording_of_only_open_channels)

		// Program set changes from the holder then call reloadData. The listener is removed in
		// onDestroy.
		channelMediaHolder.registerProgramSetChangedListener(this)
	}

	abstract fun createPresenter() : FullWidthDetailsOverviewRowPresenter

	abstract fun initData()

	/**
	 * Called whenever ChannelMediaHolder reports deleted or updated programs.
	 */
	abstract fun reloadData()

	// A single option is picked right away, otherwise the user chooses in a guided step
	private fun showOptionsFragment(
		requestCode: Int,
		title: String,
		description: String,
		collection: Collection<String>
	) {

		// The direct call passes result code 0, which onActivityResult ignores. An empty
		// collection takes the else branch and opens the guided step with no options.
		if (collection.size == 1) {
			onActivityResult(requestCode, 0, Intent().putExtra("selected-option", 0))
		}
		else {

			val options: Array<String> = collection.toTypedArray()

			val intent = Intent(activity, GuidedStepActivity::class.java)

			// Requires a host activity. The bundle gives the guided step a scene transition.
			val options_activity = ActivityOptionsCompat.makeSceneTransitionAnimation(activity as Activity).toBundle()
			intent.putExtra("action", GuidedStepActivity.Action.OPTIONS)

			val bundle = Bundle()
			bundle.putString("title", title)
			bundle.putString("description", description)
			bundle.putStringArray("options", options)
			intent.putExtra("arguments", bundle)

			// The answer comes back to onActivityResult as a "selected-option" index into options.
			startActivityForResult(intent, requestCode, options_activity)

		}
	}

	/**
	 * resultCode is never checked. Null data, or a missing extra (read as -1), counts as a cancel.
	 * For example, choosing the second record option gives index 1, which is stored under
	 * KEY_OPTION for TASK_RECORD.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (data != null) {
			val selectedOption = data.getIntExtra("selected-option", -1)
			if (selectedOption < 0) {
				return
			}

			val loadArguments = Bundle()

			val deleteSubscriptions : List<Subscription>

			when (requestCode) {

				REQUEST_RECORD -> {
					loadArguments.putInt(KEY_OPTION, selectedOption)
					// Without a form nothing is sent, because onCreateLoader would throw for
					// TASK_RECORD.
					if (recordForm != null) {
						// onCreateLoader builds the record POST with the chosen option;
						// restartLoader discards any earlier result for that id.
						LoaderManager.getInstance(this)
							.restartLoader(TASK_RECORD, loadArguments, this)
					}
				}
				REQUEST_SUBSCRIBE -> {
					loadArguments.putInt(KEY_OPTION, selectedOption)
					if (subscribeForm != null) {
						LoaderManager.getInstance(this)
							.restartLoader(TASK_SUBSCRIBE, loadArguments, this)
					}
				}
				REQUEST_REMOVE -> {
					deleteSubscriptions = this.recordingLinks
					// The prompt was built from recordingLinks in the same order, so index n picks
					// the n-th subscription's href to delete.
					loadArguments.putString(KEY_OPTION, deleteSubscriptions[selectedOption].resourceHref)
					LoaderManager.getInstance(this)
						.restartLoader(TASK_DELETE, loadArguments, this)
				}
				REQUEST_UNSUBSCRIBE -> {
					// Same mapping as removal, but over subscriptionLinks. Both paths share the
					// TASK_DELETE loader, so starting one replaces the other.
					deleteSubscriptions = this.subscriptionLinks
					loadArguments.putString(KEY_OPTION, deleteSubscriptions[selectedOption].resourceHref)
					LoaderManager.getInstance(this)
						.restartLoader(TASK_DELETE, loadArguments, this)
				}
			}
		}
	}

	/**
	 * Every task needs an args bundle. Each reads its own key: "mediaItem", "channel",
	 * "recording", "session" or KEY_OPTION.
	 */
	override fun onCreateLoader(id: Int, args: Bundle?): HalLoader {
		checkNotNull(args)
		when (id) {
			TASK_PROGRAM ->
				{
					val itemPath = checkNotNull(args.getString("mediaItem"))
				    return HalRequest.builder<ProgramMedia>()
						.method(HalRequest.Method.GET)
						.path(itemPath)
						.transform(halTransformFactory.getTransformForClass(ProgramMedia::class.java))
						.build()
						.toLoader(activity)
				}
			TASK_CHANNEL ->
				{
			        val itemPath = checkNotNull(args.getString("channel"))
					return HalRequest.builder<ChannelMedia>()
						.method(HalRequest.Method.GET)
						.path(itemPath)
						.transform(halTransformFactory.getTransformForClass(ChannelMedia::class.java))
						.build()
						.toLoader(activity)
				}
			TASK_RECORDING ->
				{
			        val itemPath = checkNotNull(args.getString("recording"))
					val loader = HalRequest.builder<RecordingProgramMedia>()
						.method(HalRequest.Method.GET)
						.path(itemPath)
						.transform(halTransformFactory.getTransformForClass(RecordingProgramMedia::class.java))
						.build()
						.toLoader(activity)
			        // Limits repeated loads of this recording to at most one per 3000 ms.
			        loader.setUpdateThrottle(3000)
					return loader
				}
			TASK_SESSION ->
				{
			        val itemPath = checkNotNull(args.getString("session"))
					// The session is created by a POST. It uses the generic transform rather than
					// the HAL one to produce a PlaybackSession.
					return HalRequest.builder<PlaybackSession>()
						.method(HalRequest.Method.POST)
						.path(itemPath)
						.transform(transformFactory.getTransformForClass(PlaybackSession::class.java))
						.build()
						.toLoader(activity)
				}
			TASK_RECORD ->
				{
                    requireNotNull(recordForm)
                    {
                        "Record form option not found."
                    }
				    // Changes the shared form in place just before it becomes the body. A missing
				    // KEY_OPTION reads as 0.
				    recordForm!!.setSelectedOption(args.getInt(KEY_OPTION))

					return HalRequest.builder<ReadableRepresentation>()
						.method(HalRequest.Method.POST)
						.body(recordForm)
						.transform(Transform.TRANSFORM_NOOP)
						.build()
						.toLoader(activity)
				}
			TASK_DELETE ->
				{
			        // The href placed here by onActivityResult for remove or unsubscribe.
			        val itemHref = args.getString(KEY_OPTION)
					return HalRequest.builder<ReadableRepresentation>()
						.method(HalRequest.Method.DELETE)
						.path(itemHref)
						.transform(Transform.TRANSFORM_NOOP)
						.build()
						.toLoader(activity)
				}
			TASK_SUBSCRIBE ->
				{
                    requireNotNull(subscribeForm)
                    {
                        "No subscribe form found."
                    }
			        subscribeForm!!.setSelectedOption(args.getInt(KEY_OPTION))

					return HalRequest.builder<ReadableRepresentation>()
						.method(HalRequest.Method.POST)
						.body(subscribeForm)
						.transform(Transform.TRANSFORM_NOOP)
						.build()
						.toLoader(activity)
				}
		}

		// Reached only for ids outside the TASK constants.
		throw IllegalArgumentException("No loader with id ${id} specified.")
	}

	override fun onDestroy() {
		channelMediaHolder.unregisterProgramSetChangedListener(this)
		// Runs on every destroy, so the host activity always returns RESULT_OK.
		activity?.setResult(Activity.RESULT_OK, Intent())
		super.onDestroy()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Branches that read data return early. Only successful record, subscribe and delete responses
	 * fall through to the EPG refresh at the end.
	 */
	override fun onLoadFinished(loader: Loader<HalResponse<*>>, data: HalResponse<*>?) {
		if (data == null) {
			return
		}

		val toUpdate: ArrayList<String>;

		when (loader.id) {
			TASK_RECORD, TASK_SUBSCRIBE -> {
				// Codes 200, 201 and 204 count as success. A 403 shows the server's message in a
				// toast, and any other code is dropped without notice.
				if (data.responseCode == HttpURLConnection.HTTP_OK
					|| data.responseCode == HttpURLConnection.HTTP_CREATED
					|| data.responseCode == HttpURLConnection.HTTP_NO_CONTENT
				) {
					// Room for the program href and the recording href.
					toUpdate = ArrayList(2)

					if (programMedia != null) {
                        toUpdate.add(programMedia!!.resourceHref)
                    }

					if (recordingMedia != null) {
                        toUpdate.add(recordingMedia!!.resourceHref)
                    }

				} else if (data.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					var message: String? = null

					val error = data.error
					if (error != null) {
						// Uses the error's "message" value only if it is a String. Otherwise the
						// generic text is shown.
						message = error.getValue("message", null) as? String
					}

					Toast.makeText(requireContext(), if (message != null) message else "Unable to complete request", Toast.LENGTH_LONG)
						.show()
					return
				} else {
					return
				}
			}
			TASK_CHANNEL -> {
			    // The body may be null. setupChannel then clears the watch button.
			    channelMedia = data.body as ChannelMedia?
				setupChannel()
				return
			}
			TASK_PROGRAM -> {
			    // After finish the method still stores the body and calls setupProgram, which
			    // clears every button when the body is null.
			    if (data.responseCode == 404) {
                    activity?.finish()
                }
				programMedia = data.body as ProgramMedia?
				setupProgram()
				return
			}
			TASK_RECORDING -> {

				// A missing recording closes the screen only when no program was loaded.
				if (programMedia == null && data.responseCode == 404) {
					activity?.finish()
				}
			    recordingMedia = data.body as RecordingProgramMedia?
			    setupRecording()
				return
			}
			TASK_DELETE -> {
				if (data.responseCode == HttpURLConnection.HTTP_OK
					|| data.responseCode == HttpURLConnection.HTTP_CREATED
					|| data.responseCode == HttpURLConnection.HTTP_NO_CONTENT
				) {
					toUpdate = ArrayList(2)
				} else {
					return
				}
				if (programMedia != null) {
                    toUpdate.add(programMedia!!.resourceHref)
                }
				if (recordingMedia != null) {
                    toUpdate.add(recordingMedia!!.resourceHref)
                    // Also drops the recording from the holder, matched by channel id and start
                    // time.
                    channelMediaHolder.removeRecording(recordingMedia!!.channelId, recordingMedia!!.mStartTime)
                }
			}
			TASK_SESSION -> {
				// Playback starts only when both the session body and the recording are present.
				// Otherwise the response is ignored.
				if (data.body != null && recordingMedia != null) {
					val session = data.body as PlaybackSession
					val playActivity = Intent(activity, PlaybackActivity::class.java)
					playActivity.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
					playActivity.putExtra("stream_uri", session.playbackUri)
					playActivity.putExtra("session_constraint_bundle", session.sessionConstraints)
					playActivity.putExtra("stream_title", recordingMedia!!.title)
					playActivity.putExtra("stream_poster", recordingMedia!!.posterHref)
					playActivity.putExtra("stream_description", recordingMedia!!.description)
					val dateFormat = DateFormatHelper.dateFormat
					// Date and time of the recording start, joined by one space.
					playActivity.putExtra("primary-info", dateFormat.print(recordingMedia!!.mStartTime) + " " + DateFormatHelper.getTimeFormat(activity).print(recordingMedia!!.mStartTime))
					playActivity.putExtra("secondary-info", if (channelMedia != null) channelMedia!!.title else "")
					playActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
					startActivity(playActivity)
				}
				return
			}
			else -> {
			    return
			}
		}

		// toUpdate holds zero to two hrefs, depending on which media are loaded.
		EPGService.runFetchProgramData(requireActivity(), toUpdate)

	}

	override fun onLoaderReset(loader: Loader<HalResponse<*>>) {
	}

	override fun onProgramsDeleted() {
		reloadData()
	}

	override fun onProgramsUpdated() {
		reloadData()
	}

	override fun onSetDetailsOverviewRowStatus(presenter: FullWidthDetailsOverviewRowPresenter, viewHolder: FullWidthDetailsOverviewRowPresenter.ViewHolder, adapterPosition: Int, selectedPosition: Int, selectedSubPosition: Int) {
		// Every status update forces the half-height state.
		presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF)
	}

	override fun onStart() {
		super.onStart()
		// The background is reset with null on each start.
		updateBackground(null)
	}

	/**
	 * fragment is used only to get the LoaderManager for the session load.
	 */
	inner class ProgramActionClickListener(val fragment: Fragment) : OnActionClickedListener {

		override fun onActionClicked(action: Action) {
			val id = action.id
			val recording = recordingMedia
			// Playback actions are checked first. A play-channel click with no channel loaded
			// falls through to the prompt branch, where no id matches, so nothing happens.
			if (id == ACTION_PLAY_CHANNEL && channelMedia != null) {
				val intent = Intent(activity, PlaybackActivity::class.java)
				intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL)
				intent.putExtra("stream_id", channelMedia!!.channelId)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
				startActivity(intent)
			} else if (id == ACTION_PLAY_RECORDING && recording != null && recording.hasPlaybackLink()) {
				val arguments = Bundle()
				arguments.putString(KEY_SESSION, recording.playbackLink!!.href)
				LoaderManager.getInstance(fragment).restartLoader(TASK_SESSION, arguments, this@AbstractProgramDetailsFragment)
			} else {

				// Stays null for unmatched ids, so no prompt is shown.
				var fragmentForPrompt : AbstractProgramDetailsFragment? = null
				var requestCode : Int = -1
				var title : String = ""
				var description : String = ""
				var options : Collection<String> = emptyList()

				if (id == ACTION_RECORD) {
					fragmentForPrompt = this@AbstractProgramDetailsFragment
					requestCode = REQUEST_RECORD
					title = StringService.getText(fragmentForPrompt.activity, R.string.recording_schedule)
					description = StringService.getText(fragmentForPrompt.activity, R.string.general_record_sub)
					// Labels keep the form's option order. The index returned later goes to
					// setSelectedOption on the same form.
					options = recordForm!!.options.map(Companion::pluckFromLabel)
                }
				else if (id == ACTION_REMOVE ) {
					fragmentForPrompt = this@AbstractProgramDetailsFragment
					requestCode = REQUEST_REMOVE
					title = StringService.getText(fragmentForPrompt.activity, R.string.general_remove)
					description = StringService.getText(fragmentForPrompt.activity, R.string.general_record_remove_sub)
					options = recordingLinks.map(Companion::pluckSubscriptionLabel)
				}
				else if (id == ACTION_SUBSCRIBE) {
					fragmentForPrompt = this@AbstractProgramDetailsFragment
					requestCode = REQUEST_SUBSCRIBE
					title = StringService.getText(fragmentForPrompt.activity, R.string.recording_always_save)
					description = StringService.getText(fragmentForPrompt.activity, R.string.general_record_subscribe_sub)
					// With no subscribe form the list is empty, and showOptionsFragment then opens
					// the guided step without options.
					options = subscribeForm?.options?.map(Companion::pluckFromLabel) ?: emptyList()
				}
				else if (id == ACTION_UNSUBSCRIBE) {
					fragmentForPrompt = this@AbstractProgramDetailsFragment
					requestCode = REQUEST_UNSUBSCRIBE
					title = StringService.getText(fragmentForPrompt.activity, R.string.recordings_do_not_always_save)
					description = StringService.getText(fragmentForPrompt.activity, R.string.general_record_subscribe_remove_sub)
					options = subscriptionLinks.map(Companion::pluckSubscriptionLabel)
				}

				if(fragmentForPrompt != null){
					fragmentForPrompt.showOptionsFragment(requestCode, title, description, options)
				}
			}
		}

	}

	/**
	 * Shows the watch button when the channel has a playback URI or link. Under the open-channel
	 * rule, it also decides record and subscribe from the flags and from open access. It ends by
	 * starting the recording load, continuing the program, channel, recording chain.
	 */
	open fun setupChannel() {
	    if (channelMedia != null) {
			if (channelMedia!!.hasPlaybackUri() || channelMedia!!.hasPlaybackLink()) {
				actionAdapter.set(Companion.SORTING_WATCH, Action(ACTION_PLAY_CHANNEL, StringService.getText(activity, R.string.general_watch_live), null))
			} else {
                actionAdapter.clear(Companion.SORTING_WATCH)
            }
		} else {
	        actionAdapter.clear(Companion.SORTING_WATCH)
        }
		// With the rule off, record and subscribe slots are left to setupProgram and
		// setupRecording.
		if (allowRecordingOfOnlyOpenChannels) {
			if (recordScheduleEnabled && channelMedia != null && channelMedia!!.hasOpenAccess()) {
				actionAdapter.set(Companion.SORTING_RECORD, Action(ACTION_RECORD, StringService.getText(activity, R.string.recording_schedule)))
			} else {
			    actionAdapter.clear(Companion.SORTING_RECORD)
			}
			if (alwaysSaveEnabled && channelMedia != null && channelMedia!!.hasOpenAccess()) {
				actionAdapter.set(Companion.SORTING_SUBSCRIBE, Action(ACTION_SUBSCRIBE, StringService.getText(activity, R.string.recording_always_save)))
			} else {
			    actionAdapter.clear(Companion.SORTING_SUBSCRIBE)
			}
		}
	    // restartLoader replaces any recording load still running.
	    if (programMedia != null && programMedia!!.hasRecordingLink()) {
	        val arguments = Bundle()
	        arguments.putString(KEY_RECORDING, programMedia!!.recordingLink!!.href)
	        LoaderManager.getInstance(this).restartLoader(TASK_RECORDING, arguments, this)
	    }
	}

	/**
	 * A null program clears every slot. recordForm, subscribeForm and the link lists keep their
	 * earlier values in that case.
	 */
	open fun setupProgram() {
		if (programMedia == null) {
		    actionAdapter.clear()
			return
		}

        // A recording without its own record form falls back to its favorite form
        val record = programMedia!!.recordForm ?: (programMedia as? RecordingProgramMedia)?.favoriteForm

		// The elvis to null leaves record unchanged.
		recordForm = record ?: null

		if (recordForm != null) {
			// Under the open-channel rule only the flag changes. The button appears later in
			// setupChannel, once the channel's access is known.
			if (allowRecordingOfOnlyOpenChannels) {
				recordScheduleEnabled = true
			} else {
                actionAdapter.set(Companion.SORTING_RECORD, Action(ACTION_RECORD, StringService.getText(activity, R.string.recording_schedule)))
            }
		} else {
			if (allowRecordingOfOnlyOpenChannels) {
				recordScheduleEnabled = false
			} else {
                actionAdapter.clear(Companion.SORTING_RECORD)
            }
		}

		val subscribe = programMedia!!.subscribeForm

		subscribeForm = subscribe ?: null

		if (subscribeForm != null) {
			if (allowRecordingOfOnlyOpenChannels) {
				alwaysSaveEnabled = true
			} else {
                actionAdapter.set(Companion.SORTING_SUBSCRIBE, Action(ACTION_SUBSCRIBE, StringService.getText(activity, R.string.recording_always_save)))
            }
		} else {
			if (allowRecordingOfOnlyOpenChannels) {
				alwaysSaveEnabled = false
			} else {
                actionAdapter.clear(Companion.SORTING_SUBSCRIBE)
            }
		}

		// Fills the list that the remove prompt and onActivityResult index.
		if (programMedia!!.favoriteSubscriptions.isNotEmpty()) {
			recordingLinks = programMedia!!.favoriteSubscriptions;
			actionAdapter.set(Companion.SORTING_REMOVE, Action(ACTION_REMOVE, StringService.getText(activity, R.string.general_remove)))
		} else {
			actionAdapter.clear(Companion.SORTING_REMOVE)
			recordingLinks = emptyList()
		}

		if (programMedia!!.continuousSubscriptions.isNotEmpty()) {
			subscriptionLinks = programMedia!!.continuousSubscriptions;
			actionAdapter.set(Companion.SORTING_UNSUBSCRIBE, Action(ACTION_UNSUBSCRIBE, StringService.getText(activity, R.string.recordings_do_not_always_save)))
		} else {
			actionAdapter.clear(Companion.SORTING_UNSUBSCRIBE)
			subscriptionLinks = emptyList()
		}

		val channelLink = programMedia!!.channelLink
		if (channelLink != null) {
			val arguments = Bundle()
			arguments.putString(KEY_CHANNEL, channelLink.href)
			// Starts the channel load. Its result calls setupChannel, which in turn may load the
			// recording.
			LoaderManager.getInstance(this).restartLoader(TASK_CHANNEL, arguments, this)
		}
	}

	/**
	 * Fills each record, remove, subscribe and unsubscribe slot from the recording only when no
	 * program is loaded or the program left that slot's form or list empty. For example, a program
	 * with its own record form skips the first block and keeps that form.
	 */
	open fun setupRecording() {
	    if (recordingMedia != null && recordingMedia!!.hasPlaybackLink()) {
			actionAdapter.set(Companion.SORTING_PLAY, Action(ACTION_PLAY_RECORDING, StringService.getText(activity, R.string.movie_play), null))
		} else {
	        actionAdapter.clear(Companion.SORTING_PLAY)
	    }

		if (programMedia == null || recordForm == null) {
			// recordingMedia may be null here; with the open-channel rule on, a not yet
			// loaded channel hides the action.
			if (recordingMedia?.favoriteForm != null && (!allowRecordingOfOnlyOpenChannels
				|| (channelMedia != null && channelMedia!!.hasOpenAccess()))) {
                recordForm = recordingMedia!!.favoriteForm
				actionAdapter.set(Companion.SORTING_RECORD, Action(ACTION_RECORD, StringService.getText(activity, R.string.recording_schedule)))
			} else {
				actionAdapter.clear(Companion.SORTING_RECORD)
            }
		}
		// The list from a loaded program takes priority over the recording's favorite
		// subscriptions.
		if (programMedia == null || recordingLinks.isEmpty()) {
			val favoriteSubscriptions = recordingMedia?.favoriteSubscriptions
			if (!favoriteSubscriptions.isNullOrEmpty()) {
				recordingLinks = favoriteSubscriptions
				actionAdapter.set(Companion.SORTING_REMOVE, Action(ACTION_REMOVE, StringService.getText(activity, R.string.general_remove)))
			} else {
				actionAdapter.clear(Companion.SORTING_REMOVE)
			}
		}
		// Applies the same open-channel check as the record block above.
		if (programMedia == null || subscribeForm == null) {
			val subscribe = recordingMedia?.subscribeForm
			if (subscribe != null && (!allowRecordingOfOnlyOpenChannels
				|| (channelMedia != null && channelMedia!!.hasOpenAccess()))) {

				subscribeForm = subscribe
				actionAdapter.set(Companion.SORTING_SUBSCRIBE, Action(ACTION_SUBSCRIBE, StringService.getText(activity, R.string.recording_always_save)))
			} else {
                actionAdapter.clear(Companion.SORTING_SUBSCRIBE)
            }
		}
		// When neither program nor recording has continuous subscriptions, the slot is cleared but
		// subscriptionLinks keeps its last value.
		if (programMedia == null || subscriptionLinks.isEmpty()) {
			val continuousSubscriptions = recordingMedia?.continuousSubscriptions
			if (!continuousSubscriptions.isNullOrEmpty()) {
				subscriptionLinks = continuousSubscriptions
				actionAdapter.set(Companion.SORTING_UNSUBSCRIBE, Action(ACTION_UNSUBSCRIBE, StringService.getText(activity, R.string.recordings_do_not_always_save)))
			} else {
				actionAdapter.clear(Companion.SORTING_UNSUBSCRIBE)
			}
		}
	}
}

/*
 * Shows two horizontal rows of sessions, one for VOD items and one for recordings, and keeps them
 * in step with flows from a view model resolved through Koin. onCreate builds the image fetchers
 * from dimension resources. onCreateView inflates the layout, sets up both RecyclerViews and gives
 * each an empty adapter. Each onResume starts collectors that push new lists into those adapters
 * and show or hide the rows and the whole component. The Android lifecycle runs onCreate and
 * onCreateView before onResume, and the collectors depend on that order.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.models.ContinueWatchingViewModel
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.adapters.PlayButtonClickListener
import fi.lanrovia.hbx.api.hal.data.adapters.SessionsRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Session
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Implementing KoinComponent is what makes the inject() delegate below available outside a
 * Koin-managed class.
 */
class ContinueWatchingListComponent : ComponentFragmentBase(), KoinComponent {

    companion object {
        private val TAG: String = ContinueWatchingListComponent::class.java.simpleName
    }

    private lateinit var mChannelImageFetcher: ImageFetcher
    private lateinit var mVodImageFetcher: ImageFetcher
    private lateinit var mRecordingsImageFetcher: ImageFetcher
    private lateinit var mrvMedia: RecyclerView
    private lateinit var mrvVod: RecyclerView

    /**
     * The view model is resolved lazily on first access, so the settings passed in init reach the
     * same instance whose flows are collected in onResume.
     */
    private val componentViewModel : ContinueWatchingViewModel by inject()

    /**
     * Holds the parent job of the current collectors so that the next onResume can cancel it
     * before starting new ones.
     */
    private var collectorsJob: Job? = null

    @InternalCoroutinesApi
    override fun init() {
        super.init()
        val settings = mComponent.settingsMap
        // The component's settings map is handed to the view model before any of its flows are
        // collected.
        componentViewModel.init(settings)
    }

    /**
     * Called from onCreateView, so the lateinit image fetchers must already be assigned by
     * onCreate; otherwise reading them throws UninitializedPropertyAccessException.
     */
    private fun createSessionsAdapter(list: List<Session>): SessionsRVAdapter {
        val adapter = SessionsRVAdapter(requireContext(), list)
        // recording_program_item is the fallback layout, and VodMedia items get
        // media_item_with_plot instead.
        val layoutSelector = MediaLayoutSelector(R.layout.recording_program_item)
        layoutSelector.addClassView(RecordingProgramMedia::class.java, R.layout.recording_program_item)
        layoutSelector.addClassView(VodMedia::class.java, R.layout.media_item_with_plot)
        adapter.initAdapter(
            layoutSelector,
            mRecordingsImageFetcher,
            mVodImageFetcher
        )
        // Row clicks go to the fragment itself, while play-button clicks go to
        // playButtonClickListener.
        adapter.setOnClickListener(this)
        adapter.setOnPlayClickListener(playButtonClickListener)
        return adapter
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // getDimensionPixelSize converts the resource dimension to whole pixels for the current
        // screen density.
        val recordingThumbnailHeight: Int = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        val recordingThumbnailWidth: Int = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        val channelImageWidth: Int =
            getResources().getDimensionPixelSize(R.dimen.channel_image_width)
        val channelImageHeight: Int =
            getResources().getDimensionPixelSize(R.dimen.channel_image_height)

        mChannelImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), channelImageWidth, channelImageHeight
        )
        mChannelImageFetcher.setUniform(true)


        mRecordingsImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), recordingThumbnailWidth, recordingThumbnailHeight
        )

        val imageThumbnailWidth: Int =
            getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width)

        val imageThumbnailHeight: Int =
            getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height)

        mVodImageFetcher = ImageFetcherHelper.getImageFetcher(
            requireActivity(), imageThumbnailWidth, imageThumbnailHeight
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        val rootView: View = inflater.inflate(R.layout.component_continue_watching, container, false)

        mrvMedia = rootView.findViewById<View>(R.id.hlist_archive) as RecyclerView
        mrvVod = rootView.findViewById<View>(R.id.hlist_vod) as RecyclerView

        val recyclerViews: Array<RecyclerView> = arrayOf<RecyclerView>(
            mrvMedia, mrvVod
        )

        // Each RecyclerView gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        for (rv: RecyclerView in recyclerViews) {
            val layoutManager = LinearLayoutManager(getContext())
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            // The leading spacer and the per-item margin are separate decorations, so their
            // offsets add up on the items they both affect.
            rv.addItemDecoration(
               HorizontalSpacer(getResources().getDimensionPixelSize(R.dimen.horizontal_list_padding_left))
            )
            rv.addItemDecoration(
                SpaceDecoration(getResources().getDimensionPixelSize(R.dimen.list_item_margin))
            )
            rv.layoutManager = layoutManager
        }

        // Hide the "more" link
        for (id: Int in intArrayOf(R.id.ll_component_header_container, R.id.component_more)) {
            rootView.findViewById<View>(id) is View
        }

        rootView.findViewById<View>(R.id.component_more)?.visibility = View.GONE


        // The empty adapters are installed here so that the collectors in onResume can cast
        // adapter to SessionsRVAdapter; a null adapter would make that cast throw.
        mrvVod.adapter = createSessionsAdapter(emptyList<Session>())
        mrvMedia.adapter = createSessionsAdapter(emptyList<Session>())


        // Storing the root in mView lets the hasMedia collector hide the whole component and not
        // just one row.
        this.mView= rootView
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Cancelling the previous job stops an earlier set of collectors from updating the same
        // adapters twice after a pause and resume.
        collectorsJob?.cancel()
        collectorsJob = lifecycleScope.launch {
            // whenResumed runs the block only while the lifecycle is at least RESUMED and suspends
            // it otherwise.
            whenResumed {

                // Each flow is collected in its own child coroutine, because collect suspends for
                // as long as the flow keeps emitting and would block any collection written after
                // it.
                launch {
                    //refresh
                    componentViewModel.moviesList.collect {list ->
                        (mrvVod.adapter as SessionsRVAdapter).set(list)
                        // An empty list hides the row entirely: zero movies gives GONE, and one or
                        // more gives VISIBLE.
                        mrvVod.visibility = if(list.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }

                launch {
                    //refresh
                    componentViewModel.recordingsList.collect {list ->
                        (mrvMedia.adapter as SessionsRVAdapter).set(list)
                        mrvMedia.visibility = if(list.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }

                launch {
                    //refresh
                    componentViewModel.hasMedia.collect {hasMedia ->
                        if(hasMedia)
                            // This collector controls the whole component root, independently of
                            // the two per-row visibility rules.
                            mView.visibility = View.VISIBLE
                        else
                            mView.visibility = View.GONE
                    }
                }
            }
        }
    }


    /**
     * All three play-button callbacks pass the media to mPlaybackStarter.createPlaybackIntent with
     * a second argument of 0.
     */
    private val playButtonClickListener = object: PlayButtonClickListener {

        override fun programButtonClicked(v: View, media: ProgramMedia) {
            mPlaybackStarter.createPlaybackIntent(media,0)
        }

        override fun recordingButtonClicked(v: View, media: RecordingProgramMedia) {
            mPlaybackStarter.createPlaybackIntent(media,0)
        }

        override fun vodButtonClicked(v: View, media: VodMedia) {
            mPlaybackStarter.createPlaybackIntent(media,0)
        }
    }

}

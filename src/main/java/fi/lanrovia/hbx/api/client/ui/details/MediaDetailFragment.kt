/*
 * Shows the details of one media item in a fragment and sends clicks on its action buttons to a
 * callbacks object. Callers set the item and image fetchers first; setViewData then fills the
 * poster or channel logo, the title, the similar-items area and, for program items, the watch and
 * recording controls. onCreateView looks up the views from mFragment, wires the click listeners
 * and hooks the scroll view so that scrolling moves the poster.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.umee.tv.R

import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.view.ServerTextView

/**
 * Generic over the media type it shows; subclasses can override setViewData, fetchSimilar and
 * setIsCurrentFragment.
 */
open class MediaDetailFragment<T : Media> : DataAccessFragment(),
    View.OnClickListener,
    ObservableScrollViewCallbacks {

    /**
     * Root view that every view lookup searches; being lateinit, it must hold the inflated layout
     * before onCreateView or setViewData run.
     */
    lateinit var mFragment: View
    lateinit var mPosterImageView: ImageView
    var mChannelLogoImageView: ImageView? = null
    lateinit var mMediaTitleTextView: TextView
    /**
     * Item whose details are shown; both setCurrentItem and setImageFetcher write it.
     */
    var mCurrentItem: T? = null
    /**
     * Receives button clicks; if it is null, onClick does nothing.
     */
    var mMediaControlsHandler: MediaDetailControlsCallbacks? = null
    /**
     * Used to load channel logos, while mBackdropImageFetcher loads posters.
     */
    var mImageFetcher: ImageFetcher? = null
    var mBackdropImageFetcher: ImageFetcher? = null
    var mScrollView: ObservableScrollView? = null
    /**
     * Replaced on each setViewData pass that enables the push gesture, and then set as the
     * poster's long-click listener.
     */
    var mPushGestureListener: PushGestureListener? = null

    val currentItem: T?
        get() = mCurrentItem

    companion object {
        const val ASYNC_TASK_FETCH_SIMILAR = 1
    }

    /**
     * Forwards a click only when both an item and a handler are set, passing the clicked view so
     * the handler can tell which button was pressed.
     */
    override fun onClick(v: View) {
        if (mCurrentItem != null && mMediaControlsHandler != null) {
            mMediaControlsHandler!!.onMediaControlsClick(v, mCurrentItem!!)
        }
    }

     /**
      * Finds the optional views, such as the channel logo and scroll view, and tolerates their
      * absence, while poster and title must exist.
      */
     override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        mPosterImageView = mFragment.findViewById(R.id.logo)
        mChannelLogoImageView = mFragment.findViewById(R.id.iv_channel_logo)
        mScrollView = mFragment.findViewById<ObservableScrollView>(R.id.detail_scroll_view)
        if (mScrollView != null) {
            mScrollView!!.setScrollViewCallbacks(this)
        }
        mMediaTitleTextView = mFragment.findViewById(R.id.media_title)
        // Any of these ids may be missing from a given layout; the null-safe call below skips
        // those, and a repeated id only sets the same listener again.
        val clickableViews = mutableListOf<View?>(
            mFragment.findViewById<View>(R.id.button_watch),
            mFragment.findViewById<View>(R.id.button_add_channel),
            mFragment.findViewById<View>(R.id.button_recording_watch),
            mFragment.findViewById<View>(R.id.button_buy),
            mFragment.findViewById<View>(R.id.button_recording_remove),
            mFragment.findViewById<View>(R.id.button_recording_schedule),
            mFragment.findViewById(R.id.button_recording_remove)
        )
        for (v in clickableViews) {
            v?.setOnClickListener(this)
        }
        return mFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun setIsCurrentFragment() {}

    /**
     * Integer division truncates before the float conversion; for example, scrollY 101 gives -101
     * / 2 = -50, so the poster shifts up by 50 pixels.
     */
    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        // parallax: the poster moves up at half the scroll speed
        mPosterImageView.setTranslationY(
            (-Math.abs(scrollY) / 2).toFloat()
        )
    }

    override fun onDownMotionEvent() {
        // no op
    }

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {
        // no op
    }

    /**
     * Re-renders at once, so the views must already be found by onCreateView.
     */
    fun setCurrentItem(mediaItem: T?) {
        mCurrentItem = mediaItem
        setViewData()
    }

    /**
     * Called by setViewData when the item has similar content and the layout has rl_similar; here
     * it does nothing.
     */
    open fun fetchSimilar(media: Media) {}

    /**
     * Stores the item without rendering; T is erased at runtime, so a Media of another subtype
     * fails only where it is later used as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun setImageFetcher(
        mediaItem: Media,
        imageFetcher: ImageFetcher,
        backdropImageFetcher: ImageFetcher
    ) {
        mCurrentItem = mediaItem as T
        mImageFetcher = imageFetcher
        mBackdropImageFetcher = backdropImageFetcher
    }

    /**
     * Exits early without an activity or when the fragment is detached or not added, because
     * resources and views are then unavailable.
     */
    open fun setViewData() {
        // pre-conditions
        val activity = activity ?: return
        if (this.isDetached || !this.isAdded) {
            return
        }

        // set all relevant details for the current item
        val currentItem = currentItem
        if (currentItem != null) {
            // Only the presence of posterLink is tested here; the image actually loaded is
            // posterHref, and an empty href skips both the load and the gesture.
            if (currentItem.posterLink != null) {
                val posterLink = currentItem.posterHref
                if (!Strings.isNullOrEmpty(posterLink)) {
                    if (mBackdropImageFetcher != null) {
                        mBackdropImageFetcher!!.loadImage(
                            posterLink,
                            mPosterImageView
                        )
                    }
                    val resources = resources
                    // A bool resource switches the long-press push gesture on or off.
                    if (resources.getBoolean(R.bool.enable_push_gesture)) {
                        mPushGestureListener =
                            PushGestureListener(
                                activity, mPosterImageView, currentItem
                            )
                        mPosterImageView.setOnLongClickListener(mPushGestureListener)
                    }
                }
            } else {
                // Items without a poster show the channel logo when the layout has one and the
                // item is a ProgramMedia; an unknown channel id leaves the logo unset.
                if (mChannelLogoImageView != null && Strings.isNullOrEmpty(null) && currentItem is ProgramMedia) {
                    val channelMedia =
                        channelMediaHolder.getChannelById(currentItem.channelId)
                    if (channelMedia != null && mImageFetcher != null) {
                        mImageFetcher!!.loadImage(
                            channelMedia.channelLogoUri,
                            mChannelLogoImageView
                        )
                    }
                    if (resources.getBoolean(R.bool.enable_push_gesture)) {
                        mPushGestureListener =
                            PushGestureListener(
                                activity,
                                mPosterImageView,
                                currentItem
                            )
                        mPosterImageView.setOnLongClickListener(mPushGestureListener)
                    }
                } else {
                    // Otherwise the padded detail area is hidden, if the layout has it.
                    val detailPadded = mFragment.findViewById<ViewGroup>(R.id.detail_padding)
                    detailPadded?.visibility = View.GONE
                }
            }
            mMediaTitleTextView.text = currentItem.title
            // The similar section is only made visible here, never hidden, so its layout default
            // applies when there is nothing similar.
            if (mFragment.findViewById<View?>(R.id.rl_similar) != null) {
                if (currentItem.hasSimilar()) {
                    val similar = mFragment.findViewById<View>(R.id.rl_similar)
                    similar.visibility = View.VISIBLE
                    fetchSimilar(currentItem)
                }
            }
        }
        // Checked on mCurrentItem rather than the local copy; a null item fails the is-test, so
        // this block runs only for program items.
        if (mCurrentItem is ProgramMedia) {
            val mediaItem = mCurrentItem as ProgramMedia?
            val watchButton = mFragment.findViewById<ServerTextView>(R.id.button_watch)

            // the watch button is shown only when the channel can be played
            if (watchButton != null) {
                val ch = channelMediaHolder.getChannelById(
                    (mCurrentItem as ProgramMedia).channelId
                )
                // If the channel is not found, the watch button keeps its current visibility.
                if (ch != null) {
                    watchButton.visibility =
                        if (ch.hasPlaybackLink() || ch.hasPlaybackUri()) View.VISIBLE else View.GONE
                }
            }

            // Shown if any one flag holds; for example, a program that is not recordable but has
            // continuous subscriptions still gets VISIBLE.
            val visibility =
                if (mediaItem!!.isContinuousRecordable || mediaItem.isRecordable
                    || mediaItem.hasFavoriteSubscriptions() || mediaItem.hasContinuousSubscriptions()
                ) View.VISIBLE else View.GONE

            // custom logic for programmediaitems
            if (mediaItem is RecordingProgramMedia) {
                // Recordings show remove only when they are favourite recordings and show the
                // indicator only with favourite subscriptions.
                val removeRecordingButton =
                    mFragment.findViewById<ServerTextView>(R.id.button_recording_remove)
                removeRecordingButton?.visibility =
                    if (mediaItem.isFavoriteRecording) View.VISIBLE else View.GONE
                val recordingIndicator = mFragment.findViewById<View>(R.id.recording_indicator)
                if (recordingIndicator != null) {
                    val recordProgram: Boolean = mediaItem.hasFavoriteSubscriptions()
                    recordingIndicator.visibility =
                        if (recordProgram) View.VISIBLE else View.GONE
                }

                // Unlike plain programs, this ignores isRecordable and favourite subscriptions.
                val scheduleRecordingButton =
                    mFragment.findViewById<ServerTextView>(R.id.button_recording_schedule)
                scheduleRecordingButton?.visibility =
                    if (mediaItem.isContinuousRecordable || mediaItem.hasContinuousSubscriptions()) View.VISIBLE else View.GONE
            } else {
                // Plain programs use the combined visibility computed above.
                val scheduleRecordingButton =
                    mFragment.findViewById<ServerTextView>(R.id.button_recording_schedule)
                scheduleRecordingButton?.visibility = visibility
                val recordingIndicator = mFragment.findViewById<View>(R.id.recording_indicator)
                if (recordingIndicator != null) {
                    val subscriptionVisibility =
                        if (mediaItem.hasFavoriteSubscriptions() || mediaItem.hasContinuousSubscriptions()) View.VISIBLE else View.GONE
                    // The schedule label tells whether a subscription already exists; it is
                    // updated only when the layout has a recording indicator.
                    if (subscriptionVisibility == View.VISIBLE) {
                        mFragment.findViewById<ServerTextView>(R.id.button_recording_schedule).text =
                            StringService.getText(activity, R.string.recording_scheduled)
                    } else {
                        mFragment.findViewById<ServerTextView>(R.id.button_recording_schedule).text =
                            StringService.getText(activity, R.string.recording_schedule)
                    }
                    recordingIndicator.visibility = subscriptionVisibility
                }
                // Plain programs never offer removal.
                val removeRecordingButton =
                    mFragment.findViewById<ServerTextView>(R.id.button_recording_remove)
                removeRecordingButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Implemented by the owner of this fragment, which gets the clicked view and the current item.
     */
    interface MediaDetailControlsCallbacks {
        fun onMediaControlsClick(v: View, media: Media)
    }
}

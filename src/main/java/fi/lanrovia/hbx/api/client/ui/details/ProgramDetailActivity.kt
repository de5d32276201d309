/*
 * Finds one programme from the intent extras and shows it as the only page of a ViewPager.
 * onCreate stores the channel id, start time and optional resource link in inherited fields, then
 * builds the image fetchers and the adapter. onPostCreate then calls initData, which takes the
 * programme from ChannelMediaHolder or else starts a HAL request that is answered in
 * onAsyncHALContentTaskDone. While resumed, the activity listens for EPG changes and swaps in a
 * newer programme object.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.MediaCollectionPagerAdapter
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

import org.joda.time.DateTime

/**
 * Detail screen of one EPG programme. The programme is named by its channel ("stream_id") and its
 * start time in epoch milliseconds ("program_index"); it is taken from the EPG data held in
 * ChannelMediaHolder, or loaded from "media_resource" when the EPG data does not hold it. It is
 * shown by a ProgramMediaDetailFragment, which MediaCollectionPagerAdapter creates for it.
 */
class ProgramDetailActivity : MediaDetailActivity() {
    private lateinit var mediaAdapter: MediaCollectionPagerAdapter
    private lateinit var mViewPager: ViewPager
    private lateinit var mImageFetcher: ImageFetcher
    private lateinit var mBackdropImageFetcher: ImageFetcher
    private var programResource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)

        // Missing extras give an empty channel id and a start at epoch 0; the holder lookup then
        // decides, and the resource link stays the fallback.
        mediaChannelId = intent.getStringExtra(ARG_ITEM_CHANNEL_ID) ?: ""
        mediaProgramStart = DateTime(intent.getLongExtra(ARG_ITEM_PROGRAM_START_TIME, 0))
        programResource = intent.getStringExtra(ARG_ITEM_MEDIA_RESOURCE)
        // Without a resource extra, mediaResource keeps its inherited value and programResource
        // stays null, which rules out the network request in initData.
        programResource?.let { mediaResource = it }

        // The detail fragment loads the channel logo with this fetcher and the poster with the
        // backdrop fetcher, which gets its width when the pager is measured.
        mImageFetcher = ImageFetcherHelper.getImageFetcher(this,
                resources.getDimensionPixelSize(R.dimen.channel_image_width),
                resources.getDimensionPixelSize(R.dimen.channel_image_height))
        mImageFetcher.setUniform(true)
        // Starts at 0 by 0 until the first measure pass.
        mBackdropImageFetcher = ImageFetcherHelper.getImageFetcher(this, 0, 0)

        mediaAdapter = MediaCollectionPagerAdapter(supportFragmentManager, this, null, mImageFetcher, mBackdropImageFetcher)
        mViewPager = object : ViewPager(this) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Size the pager to its tallest page, as the container may scroll
                var height = 0
                var width = 0
                for (i in 0 until childCount) {
                    val child: View = getChildAt(i)
                    // Each page gets the pager's width spec and an unspecified height, so it
                    // reports its full content height; pages of 800 and 1200 px give an exact
                    // pager height of 1200.
                    child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    if (child.measuredHeight > height) {
                        height = child.measuredHeight
                    }
                    if (child.measuredWidth > width) {
                        width = child.measuredWidth
                    }
                }
                // The widest page's width goes to the poster fetcher, with 0 as the height.
                mBackdropImageFetcher.setImageSize(width, 0)
                // With no pages yet, height stays 0 and the pager is measured at an exact height
                // of 0.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            }
        }
        // The pager needs a fixed id so the fragment manager can restore its fragments.
        mViewPager.id = com.umee.tv.R.id.pager
        mViewPager.adapter = mediaAdapter
        // If the layout lacks container_frame, the pager is never attached and nothing is shown.
        findViewById<ViewGroup>(R.id.container_frame)?.addView(mViewPager)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isLoggedIn) {
            initData()
        }
    }

    override fun onResume() {
        super.onResume()
        // EPG updates (e.g. after a recording was scheduled here) are shown while in front.
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering in the matching onPause keeps the listener active only while the activity
        // is resumed.
        channelMediaHolder.unregisterProgramSetChangedListener(this)
    }

    override fun initData() {
        // The EPG copy is preferred. The request is made only when the holder lacks the programme
        // and a resource link was given; with neither, nothing is shown.
        val program = findProgram()
        if (program != null) {
            showProgram(program)
        } else if (programResource != null) {
            // The activity is both a Context and the task's callbacks; the callbacks constructor
            // is named explicitly.
            AsyncHALContentTask(this as AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, TASK_LOAD_PROGRAM)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, programResource)
        }
    }

    /**
     * Shows the updated programme object when the EPG data replaced the one on screen.
     */
    override fun onProgramsUpdated() {
        // Nothing changes if the programme is no longer in the EPG data.
        val program = findProgram() ?: return
        // Identity comparison: a newly built object replaces page 0 even when it equals the one
        // shown.
        if (program !== mediaAdapter.getItemMedia(0)) {
            showProgram(program)
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        // A request that ended without a body returns false and shows nothing.
        val rr = response.body
        // Results that arrive after the activity is finishing or destroyed are dropped.
        if (rr == null || isFinishing || isDestroyed) return false
        if (taskID == TASK_LOAD_PROGRAM) {
            // The HAL representation is turned into a ProgramMedia and shown the same way as one
            // found in the EPG data.
            showProgram(HalObjectInstantiator.getObjectFromReadableRepresentation<ProgramMedia>(rr))
        }
        // Any result with a body reports true once it passes the checks above, whatever its task
        // id.
        return true
    }

    private fun findProgram(): ProgramMedia? {
        // Null when the channel is unknown or has no programme for mediaProgramStart.
        return channelMediaHolder.getChannelById(mediaChannelId)?.getProgram(mediaProgramStart)
    }

    private fun showProgram(program: ProgramMedia) {
        mediaAdapter.setInitialObject(program, mediaAdapter.count)
        // The pager rereads the adapter only after this notification.
        mediaAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val TASK_LOAD_PROGRAM = 1
    }
}

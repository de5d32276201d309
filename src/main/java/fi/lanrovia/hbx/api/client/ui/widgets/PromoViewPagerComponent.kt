/*
 * Runs a fragment that fills a ViewPager with promoted media items, draws one indicator dot per
 * page and shows a small blurred copy of the selected item's image behind the pager. onCreate
 * sizes the image fetchers, onCreateView binds the pager, and init launches a VOD query, plus
 * program and recording queries when a resource flag is set. Each query goes through loadContent
 * as a background HAL task that fills the shared promoAdapter. Results arrive in
 * onAsyncHALContentTaskDone, which marks a per-query flag in loadedFlags and attaches the adapter
 * and rebuilds the dots only once no flag is false. Page changes then drive onPageSelected, which
 * updates the dots and the background.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.displaybitmaps.util.Utils
import com.google.common.primitives.Ints
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.PromoViewPagerAdapter
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.ListTransform
import fi.lanrovia.hbx.api.provider.HbxItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Registers itself as the pager's page-change listener in onCreateView; of the three listener
 * methods, only onPageSelected does any work.
 */
class PromoViewPagerComponent() : ComponentFragmentBase(), ViewPager.OnPageChangeListener {
    /**
     * Parent job of the coroutines launched in init; they run on the main dispatcher.
     */
    val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    /* Must be initialized in onCreateView() */
    private lateinit var promoViewPager: ViewPager
    private lateinit var backgroundImage: ImageView

    /**
     * Number of pages the dots were built for; onPageSelected walks this many entries of dots.
     */
    private var promoCount = 0
    private lateinit var dots: MutableList<ImageView>

    /**
     * Left and right pager padding in pixels, set by updateSizes and applied in onCreateView and
     * onConfigurationChanged.
     */
    private var horizontalPadding = 0

    private lateinit var promoImageFetcher: ImageFetcher
    private lateinit var promoChannelImageFetcher: ImageFetcher
    private lateinit var promoBackgroundImageFetcher: ImageFetcher
    private lateinit var promoAdapter: PromoViewPagerAdapter
    private var screenHeight = 0
    private var posterHeight = 0
    private var backdropWidth = 0
    private var backdropHeight = 0


    /**
     * Chooses the item layout by media class: VOD and both program types get promo layouts, and
     * any other class falls back to media_item.
     */
    private val mediaLayoutSelector = MediaLayoutSelector(R.layout.media_item)
            .addClassView(VodMedia::class.java, R.layout.promo_vod)
            .addClassView(RecordingProgramMedia::class.java, R.layout.promo_program)
            .addClassView(ProgramMedia::class.java, R.layout.promo_program)


    // One flag per query; the pager is filled once every query has finished
    private var loadedFlags: MutableList<Boolean?>? = ArrayList()

    /**
     * Handles each finished query. It returns false and leaves that query's flag unset when there
     * is no activity, the fragment is being removed or the body is null. Otherwise it returns
     * true, whether or not the pager was filled.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)

        val resource = response.body
        val activity: Activity? = activity

        if (activity === null || isRemoving)
            return false

        if (resource === null) {
            val toast = Toast.makeText(activity,
                    StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_LONG)
            toast.show()
            return false
        }

        when (taskID) {
            // The flag index equals the task ID, so IDs 0 to 2 must stay aligned with the list
            // that init builds.
            TASK_ID -> loadedFlags!![TASK_ID] = true
            PROGRAMS_TASK_ID -> loadedFlags!![PROGRAMS_TASK_ID] = true
            RECORDINGS_TASK_ID -> loadedFlags!![RECORDINGS_TASK_ID] = true
        }

        // Proceeds only when every query has reported; with three queries, the first two
        // completions just set their flags and return true.
        if (!loadedFlags!!.contains(false)) {
            // init gave every task the same promoAdapter, so this result is that shared adapter
            // holding the items from all queries.
            val adapter = result as PromoViewPagerAdapter

            // Attaches the adapter only when it is not already set, so later completions refresh
            // the existing pager instead of replacing its adapter.
            if (promoViewPager.adapter != adapter) {
                promoViewPager.adapter = adapter
            }
            adapter.notifyDataSetChanged()

            // Show the indicator dots.
            promoCount = adapter.count
            dots = ArrayList()

            // Create dots using ImageViews.
            val linearLayout = mView.findViewById<ViewGroup>(R.id.dots) as LinearLayout
            // Clears dots from an earlier pass so that repeated fills do not stack duplicates.
            if (linearLayout.childCount > 0) {
                linearLayout.removeAllViews()
            }
            val ctw: Context = ContextThemeWrapper(activity, R.style.AppTheme)

            for (i in 0 until promoCount) {
                val dot = ImageView(activity)

                // The theme-aware overload is used only on Lollipop and later; older releases take
                // the unthemed call.
                val pressedDrawable = when {
                    Utils.hasLollipop() -> {
                        resources.getDrawable(R.drawable.selector_promo_dot, ctw.theme)
                    }
                    else -> {
                        resources.getDrawable(R.drawable.selector_promo_dot)
                    }
                }
                dot.setImageDrawable(pressedDrawable)

                // Layout params
                val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // These margins are raw pixels, not dp.
                params.setMargins(5, 5, 5, 5)

                // Add dot
                linearLayout.addView(dot, params)
                dots.add(dot)
            }

            // Activate the first dot
            if (promoCount > 0) onPageSelected(0)
        }
        return true
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Marks the dot at position as selected, then loads a blurred background from one of that
     * item's images.
     */
    override fun onPageSelected(position: Int) {
        for (i in 0 until promoCount) {
            // Mark current selected dot
            dots!![i].isSelected = i == position
        }
        val pagerAdapter = promoViewPager.adapter as PromoViewPagerAdapter?
        val images = pagerAdapter!!.getMediaItem(position).images

        // The first image is the default, each poster or poster v2 image overrides it, and the
        // first backdrop wins and ends the loop. For [thumb, poster, posterV2] the pick is
        // posterV2; for [thumb, backdrop, poster] it is backdrop.
        var chosenImage: ImageMedia? = null
        for (image in images) {
            if (null == chosenImage
                    || image.profileString == ImageMedia.PROFILE_STRING_POSTER
                    || image.profileString == ImageMedia.PROFILE_STRING_POSTER_V2
            ) {
                chosenImage = image
            }
            if (image.profileString == ImageMedia.PROFILE_STRING_BACKDROP) {
                chosenImage = image
                break
            }
        }
        if (null != chosenImage) {
            try {
                // Appends width 120, height 120, uniform false and blur 75 to the image link, so
                // the fetcher asks for a small blurred version.
                val thumbnailUrl = Uri.parse(chosenImage.imageLinkHref).buildUpon()
                        .appendQueryParameter(WIDTH_PARAM, THUMB_WIDTH.toString())
                        .appendQueryParameter(HEIGHT_PARAM, THUMB_HEIGHT.toString())
                        .appendQueryParameter(UNIFORM_PARAM, false.toString())
                        .appendQueryParameter(BLUR_PARAM, BLUR_AMOUNT.toString())
                        .build().toString()
                promoBackgroundImageFetcher.loadImage(thumbnailUrl, backgroundImage, false)
            } catch (e: Exception) {
                Log.e(TAG, "Exception while building URI ( image href was " + chosenImage.imageLinkHref + " ).", e)
                // When the link cannot be parsed, the background is cleared rather than left
                // showing the previous page's image.
                backgroundImage.setImageResource(android.R.color.transparent)
            }
        } else backgroundImage.setImageResource(android.R.color.transparent)
    }

    /**
     * Starts one background HAL query; the callback receives the result under taskID, and the
     * adapter and transform are handed to the task.
     */
    fun loadContent(callback: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks?,
                    filter: MediaQueryFilter?,
                    adapter: PromoViewPagerAdapter?,
                    taskID: Int,
                    transform: ListTransform<out HalResource>?) {
        val task = RRAsyncHALContentTask(callback, taskID, transform, adapter)

        task.imageFetcher = promoImageFetcher

        // In this mode the filter must be non-null, because it is dereferenced with !!.
        if(resources.getBoolean(R.bool.show_only_playable_vod))
            filter!!.setAccessTerm("open service", "should")

        filter?.let { task.setFilter(it) }
        // Runs on the shared thread pool, so several queries can be in flight at once, against the
        // URL returned by HttpClientHelper.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                HttpClientHelper.getMediaQueryUrl(requireContext()))
    }

    /**
     * Requires onCreate to have run first, since the adapter is given promoImageFetcher and
     * promoChannelImageFetcher.
     */
    override fun init() {
        super.init()
        val uiComponent = this
        // Set up promo adapter
        promoAdapter = PromoViewPagerAdapter(requireContext())
        promoAdapter.initAdapter(mediaLayoutSelector, promoImageFetcher)
        promoAdapter.channelImageFetcher = promoChannelImageFetcher

        scope.launch {
            //Filter VOD
            var vodFilter = MediaQueryFilter()

            vodFilter.setView(MediaQueryFilter.MediaView.FULL)
            vodFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)

            // The stored category string is turned into an array using the "ct-" prefix option and
            // providers use "pv-"; only the VOD query applies providers.
            if(mComponent.settingsMap.containsKey("selectedCategories")){
                vodFilter.addTerm(CategoryTerm.of(HbxItem.collectionStringToArrayWithOptionalPrefix(mComponent.settingsMap["selectedCategories"]
                        as String, "ct-")))
            }
            if(mComponent.settingsMap.containsKey("selectedProviders")){
                vodFilter.addTerm(ProviderTerm.of(HbxItem.collectionStringToArrayWithOptionalPrefix(mComponent.settingsMap["selectedProviders"]
                        as String, "pv-")))
            }

            uiComponent.loadContent(uiComponent, vodFilter, promoAdapter,
                    TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(VodMedia::class.java))
        }

        // Program and recording queries run only when this resource flag is true; they share the
        // adapter and the category filter with the VOD query.
        if (resources.getBoolean(R.bool.uses_demo_filters_in_promo_view_pager)) {
            /* Fetch data for programs and recordings (currently just for demo purposes) */
            /* Filter programs */
            scope.launch {
                //Filter Program
                var programFilter = MediaQueryFilter()

                programFilter.setView(MediaQueryFilter.MediaView.FULL)
                programFilter.setProfile(MediaProfileTerm.PROGRAM)
                // Programs are ordered by the OLDEST term and recordings by the literal "LATEST",
                // each capped at 10 items.
                programFilter.setOrderByTerm(OrderTerm.OLDEST.term)
                programFilter.setLimit(10)

                if(mComponent.settingsMap.containsKey("selectedCategories")){
                    programFilter.addTerm(CategoryTerm.of(HbxItem.collectionStringToArrayWithOptionalPrefix(mComponent.settingsMap["selectedCategories"]
                            as String, "ct-")))
                }

                uiComponent.loadContent(uiComponent, programFilter, promoAdapter,
                        PROGRAMS_TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(ProgramMedia::class.java)
                )
            }
            scope.launch {
                //Filter Recordings
                var recordingFilter = MediaQueryFilter()

                recordingFilter.setView(MediaQueryFilter.MediaView.FULL)
                recordingFilter.setProfile(MediaProfileTerm.RECORDING)
                recordingFilter.setOrderByTerm("LATEST")
                recordingFilter.setLimit(10)

                if(mComponent.settingsMap.containsKey("selectedCategories")){
                    recordingFilter.addTerm(CategoryTerm.of(HbxItem.collectionStringToArrayWithOptionalPrefix(mComponent.settingsMap["selectedCategories"]
                            as String, "ct-")))
                }

                uiComponent.loadContent(uiComponent, recordingFilter, promoAdapter,
                        RECORDINGS_TASK_ID, mHalResourceTransformFactory!!.getListTransformForClass(RecordingProgramMedia::class.java)
                )
            }

            // Sized to the number of queries launched, three here and one in the else branch, so
            // index i tracks task ID i.
            loadedFlags = mutableListOf(
                    false,
                    false,
                    false
            )
        } else {
            loadedFlags = mutableListOf(false)
        }
    }

    /**
     * Recomputes the pager padding and poster height from the current display; it does nothing
     * when there is no activity.
     */
    private fun updateSizes() {
        val activity = activity
        if (activity != null) {
            var paddingBasedOnDisplay: Int = getPaddingBasedOnDisplay(activity)
            // Takes the larger of the fixed padding dimension and the centring padding from
            // getPaddingBasedOnDisplay.
            horizontalPadding = Ints.max(resources.getDimensionPixelSize(R.dimen.promo_pager_padding), paddingBasedOnDisplay)
            val displayMetrics = DisplayMetrics()
            val windowManager = activity.windowManager
            if (windowManager != null) {
                val defaultDisplay = windowManager.defaultDisplay
                if (defaultDisplay != null) {
                    defaultDisplay.getMetrics(displayMetrics)
                }
            }
            // Uses the display height in portrait and the width in landscape.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenHeight = displayMetrics.heightPixels
            } else {
                screenHeight = displayMetrics.widthPixels
            }
            // Integer math, so 1920 gives 1080; onCreate uses this as the poster fetcher's target
            // height.
            posterHeight = screenHeight * 9 / 16
        }
    }

    /**
     * Report back when onConfigurationChanged occurs for fixing the width of ViewPager.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSizes()
        // updateSizes changes only the field, so the new padding has to be pushed to the view
        // here; notifying the adapter lets the pages lay out again.
        promoViewPager.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        promoViewPager.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the fetchers are set up, because promoImageFetcher is sized from
        // posterHeight.
        updateSizes()
        backdropWidth = resources.getDimensionPixelSize(R.dimen.promo_backdrop_width)
        backdropHeight = resources.getDimensionPixelSize(R.dimen.promo_backdrop_height)
        val channelLogoWidth = resources.getDimensionPixelSize(R.dimen.channel_default_cubic)
        val channelLogoHeight = resources.getDimensionPixelSize(R.dimen.channel_default_cubic)
        promoBackgroundImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), backdropWidth, backdropHeight)
        // Posters are requested with width 0 and posterHeight, while the background fetcher uses
        // the fixed backdrop dimensions.
        promoImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), 0, posterHeight)
        promoImageFetcher.setLoadingImage(R.drawable.transparent_background)
        promoChannelImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), channelLogoWidth, channelLogoHeight)
        promoChannelImageFetcher.setLoadingImage(R.drawable.transparent_background)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mView = inflater.inflate(R.layout.component_promo, container, false)
        promoViewPager = mView.findViewById<ViewPager>(R.id.promo_content_view_pager)
        // The pager's own state is not saved or restored.
        promoViewPager.isSaveEnabled = false
        // With clipping turned off, neighbouring pages are drawn inside the side padding.
        promoViewPager.clipToPadding = false
        promoViewPager.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        promoViewPager.addOnPageChangeListener(this)
        backgroundImage = mView.findViewById<ImageView>(R.id.iv_promo_fragment_bg)
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = "PromoViewPagerComponent"

        // Task ids of the promo queries
        private const val TASK_ID = 0
        /**
         * Task IDs also serve as indices into loadedFlags.
         */
        private const val PROGRAMS_TASK_ID = 1
        private const val RECORDINGS_TASK_ID = 2

        /**
         * Query parameter names and values that onPageSelected appends to the background image
         * link.
         */
        private const val BLUR_PARAM = "blur"
        private const val BLUR_AMOUNT = 75
        private const val WIDTH_PARAM = "width"
        private const val THUMB_WIDTH = 120
        private const val HEIGHT_PARAM = "height"
        private const val THUMB_HEIGHT = 120
        private const val UNIFORM_PARAM = "uniform"
        /**
         * Horizontal padding that centres the promo pages on the display.
         * @param activity
         * @return padding in pixels, never negative
         */
        private fun getPaddingBasedOnDisplay(activity: Activity): Int {
            val beforePadding: Int
            val afterPadding: Int
            val smallestWidthPixelsOfTwoDisplays: Int
            val heightBasedPaddingMatcher: Int
            val displayMetrics = DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            beforePadding = 0
            // Caps the usable width at the promo_pager_max_width dimension.
            smallestWidthPixelsOfTwoDisplays = Ints.min(displayMetrics.widthPixels,
                    activity.resources.getDimension(R.dimen.promo_pager_max_width).toInt())
            // Subtracts the padding on both sides, then scales by 9/16 and back by 16/9 with
            // integer division, which can lose a pixel: width 1080 and padding 40 give 1000, then
            // 562, then 999.
            heightBasedPaddingMatcher = (smallestWidthPixelsOfTwoDisplays - activity.resources.
                getDimensionPixelSize(R.dimen.promo_pager_padding) * 2) * 9 / 16 * 16 / 9
            // Half of the leftover width goes to each side: (1080 - 999) / 2 = 40, while a 2000 px
            // display capped at 1200 gives 1120 and a padding of 440.
            afterPadding = (displayMetrics.widthPixels - heightBasedPaddingMatcher) / 2

            // Clamped at zero, so a content width larger than the display never yields negative
            // padding.
            return Ints.max(
                    beforePadding,
                    afterPadding
            )
        }
    }
}

/*
 * Shows one promoted media item as a clickable card and reports taps to a listener chosen by the
 * item's runtime type. The companion's newInstance creates the fragment and calls the setters for
 * layout, item and image fetchers, all of which must run before onCreateView reads them.
 * onCreateView inflates the view once and caches it in promoView. On each later call it fills that
 * view from promoItem: title, year, a selected promo image, and either a description or a start
 * time with a channel logo. Only the layout resource is saved in the instance state; the item and
 * fetchers live only in fields.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.primitives.Ints
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import org.joda.time.format.DateTimeFormatter

/**
 * Hosts a single promo card whose content comes from fields set before the view is created.
 */
class PromoFragment : DataAccessFragment(), View.OnClickListener {

    /**
     * Not saved in the bundle, so after recreation this is null and onCreateView returns an
     * inflated but unfilled view.
     */
    private var promoItem: Media? = null
    private var imageFetcher: ImageFetcher? = null
    private var channelImageFetcher: ImageFetcher? = null

    private var promoView: View? = null

    private lateinit var mDateFormatTime: DateTimeFormatter
    private lateinit var mFormatTime: DateTimeFormatter

    /**
     * Zero means no layout was set; onCreateView then tries the saved bundle and gives up with a
     * null view if that has none.
     */
    private var layoutResource: Int = 0

    private var onClickListener: OnPromoItemClickListener? = null

    interface OnPromoItemClickListener {
        fun onVodMediaItemClick(media: VodMedia)
        fun onRecordingMediaItemClick(media: RecordingProgramMedia)
        fun onProgramMediaItemClick(media: ProgramMedia)
    }

    /**
     * The first matching branch wins, so the order of these branches decides which callback a
     * media matching more than one type gets. Other media types and a null item are ignored.
     */
    override fun onClick(v: View) {
        if(onClickListener == null) return

        when(promoItem) {
            is VodMedia -> onClickListener!!.onVodMediaItemClick(promoItem as VodMedia)
            is RecordingProgramMedia -> onClickListener!!.onRecordingMediaItemClick(promoItem as RecordingProgramMedia)
            is ProgramMedia -> onClickListener!!.onProgramMediaItemClick(promoItem as ProgramMedia)
        }
    }

    /**
     * Both formatters are lateinit and read in onCreateView, which the fragment lifecycle runs
     * after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mDateFormatTime = DateFormatHelper.getDateTimeFormatterShort(requireContext())
        mFormatTime = DateFormatHelper.getTimeFormat(context)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if(layoutResource == 0) {
            // get bundled resource if it exists, if not, return null view
            layoutResource = savedInstanceState?.get("layout_resource") as? Int ?: return null
        }

        // Reuses the view inflated on an earlier call, so repeated calls refill the same View
        // instead of inflating a new one.
        val view = promoView ?: inflater.inflate(layoutResource, container, false)

        // The height comes from heightBasedOnDisplay, the same value given to the image view's
        // layout params below, so fetched bitmaps match the view.
        imageFetcher?.setImageSize(0, heightBasedOnDisplay(requireActivity()))

        val m = promoItem
        if(m != null) {
            view.setOnClickListener(this)

            view.findViewById<TextView>(R.id.movie_poster_title)?.text = m.name
            view.findViewById<TextView>(R.id.movie_poster_year)?.text = m.yearString

            view.findViewById<ImageView>(R.id.iv_promo_image)?.let {
                val lp = it.layoutParams
                lp?.height = heightBasedOnDisplay(requireActivity())
            }

            context?.resources?.let { res ->
                if(res.getBoolean(R.bool.enable_push_gesture)) {
                    view.setOnLongClickListener(PushGestureListener(requireActivity(), view, m))
                }
            }

            // Picks the image. The first image is taken as a default, and any later poster or
            // poster v2 replaces it, so the last poster wins. A backdrop replaces it at once,
            // switches to FIT_XY and stops the loop. For example, [thumb, poster] gives the poster
            // with CENTER_CROP, and [thumb, backdrop, poster] gives the backdrop with FIT_XY.
            var selectedImageMedia: ImageMedia? = null
            var scaleType = ImageView.ScaleType.CENTER_CROP
            for(imageMedia: ImageMedia in m.images) {
                if(selectedImageMedia == null
                    || imageMedia.profileString == ImageMedia.PROFILE_STRING_POSTER
                    || imageMedia.profileString == ImageMedia.PROFILE_STRING_POSTER_V2) {
                    selectedImageMedia = imageMedia
                }

                if(imageMedia.profileString == ImageMedia.PROFILE_STRING_BACKDROP) {
                    scaleType = ImageView.ScaleType.FIT_XY
                    selectedImageMedia = imageMedia
                    break
                }
            }

            when(m) {
                is VodMedia -> {
                    view.findViewById<TextView>(R.id.movie_poster_description)?.text = m.getShortDescription(true)
                }
                is RecordingProgramMedia -> {
                    view.findViewById<TextView>(R.id.program_start)?.let {
                        it.text = StringBuilder().apply {
                            append(mDateFormatTime.print(m.mStartTime))
                            append(' ')
                            append(mFormatTime.print(m.mStartTime))
                        }.toString()
                    }
                    // Prefers channelLogoUri and falls back to channelLogoLargeUri. The logo is
                    // made visible once a URL is found, even if no channel fetcher was set.
                    view.findViewById<ImageView>(R.id.channel_logo)?.let { imageView ->
                        channelMediaHolder.getChannelById(m.channelId)?.let { channelMedia ->
                            listOf(channelMedia.channelLogoUri, channelMedia.channelLogoLargeUri).filterNotNull().firstOrNull()?.let { imageUrl ->
                                channelImageFetcher?.loadImage(imageUrl, imageView)
                                imageView.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                is ProgramMedia -> {
                    view.findViewById<TextView>(R.id.program_start)?.let {
                        it.text = StringBuilder().apply {
                            append(mDateFormatTime.print(m.mStartTime))
                            append(' ')
                            append(mFormatTime.print(m.mStartTime))
                        }.toString()
                    }
                    view.findViewById<ImageView>(R.id.channel_logo)?.let { imageView ->
                        channelMediaHolder.getChannelById(m.channelId)?.let { channelMedia ->
                            listOf(channelMedia.channelLogoUri, channelMedia.channelLogoLargeUri).filterNotNull().firstOrNull()?.let { imageUrl ->
                                channelImageFetcher?.loadImage(imageUrl, imageView)
                                imageView.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                else -> {
                    // Reached for any media that is not one of the three handled types. No view is
                    // returned and promoView is not updated.
                    Log.w(TAG, "Promo item was null")
                    return null
                }
            }

            var loadingDone = false

            if(selectedImageMedia != null) {
                view.findViewById<ImageView>(R.id.iv_promo_image)?.scaleType = scaleType
                val fetcher = imageFetcher
                if(fetcher != null) {
                    fetcher.loadImage(selectedImageMedia.imageLinkHref, view.findViewById(R.id.iv_promo_image))
                    loadingDone = true
                }
            }

            // With no selected image or no fetcher, the image view is set to transparent so it
            // shows nothing rather than whatever it held before.
            if(!loadingDone) {
                view.findViewById<ImageView>(R.id.iv_promo_image)?.setImageResource(android.R.color.transparent)
            }
        }

        // Cached only when a view is returned, including when promoItem is null.
        promoView = view

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // restored in onCreateView when the fragment is recreated
        outState.putInt("layout_resource", layoutResource)
    }

    fun setChannelImageFetcher(imageFetcher: ImageFetcher) {
        channelImageFetcher = imageFetcher
    }

    fun setImageFetcher(imageFetcher: ImageFetcher) {
        this.imageFetcher = imageFetcher
    }

    fun setLayoutResource(layoutResource: Int) {
        this.layoutResource = layoutResource
    }

    fun setOnClickListener(mOnClickListener: OnPromoItemClickListener) {
        onClickListener = mOnClickListener
    }

    fun setPromoItem(promoItem: Media?) {
        this.promoItem = promoItem
    }

    companion object {
        val TAG = PromoFragment::class.java.simpleName

        /**
         * Width is the display width capped at promo_pager_max_width. The padding on both sides is
         * subtracted and a 16:9 height is taken from the rest. For example, a 1080 px display with
         * an 800 px cap and 16 px padding gives (800 - 32) * 9 / 16 = 432. Multiplying before
         * dividing keeps the integer math from truncating early.
         */
        private fun heightBasedOnDisplay(activity: Activity): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            // getDimension returns pixels as a float, and toInt drops the fraction before the
            // comparison.
            val calcWidth: Int = Ints.min(displayMetrics.widthPixels, activity.resources.getDimension(R.dimen.promo_pager_max_width).toInt())
            val calcHeight = ((calcWidth
                    - activity.resources.getDimensionPixelSize(R.dimen.promo_pager_padding) * 2)
                    * 9 / 16)
            return calcHeight
        }

        /**
         * @param vodMedia media item to promote
         * @param viewResource layout resource; may contain "movie_poster_title", "movie_poster_year", "movie_poster_description", "iv_promo_image" views
         */
        fun newInstance(vodMedia: Media?, imageFetcher: ImageFetcher?, channelImageFetcher: ImageFetcher?, viewResource: Int): PromoFragment {
            val promoFragment = PromoFragment()

            promoFragment.setLayoutResource(viewResource)

            promoFragment.setPromoItem(vodMedia)

            // Null fetchers are skipped, which leaves the fields null. onCreateView then skips
            // sizing and loading and falls back to a transparent promo image.
            imageFetcher?.let { promoFragment.setImageFetcher(it) }
            channelImageFetcher?.let { promoFragment.setChannelImageFetcher(it) }

            return promoFragment
        }
    }
}

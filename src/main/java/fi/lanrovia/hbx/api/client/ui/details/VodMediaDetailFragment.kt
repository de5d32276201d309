/*
 * Shows the detail screen for one video-on-demand item. onCreateView inflates a data-bound layout
 * and fills it from mCurrentItem: text fields, star and age ratings, price and rent button,
 * provider image and backdrop. It also prepares a horizontal list of similar items. fetchSimilar
 * starts an asynchronous HAL task with ID 1, and onAsyncHALContentTaskDone installs that task's
 * adapter and this fragment as click listener. Scroll callbacks shift the backdrop by half the
 * scroll offset, and clicks in the similar list open a movie detail or series activity.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBinding
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.StarRating
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.regex.Pattern

/**
 * Serves as its own scroll listener for the backdrop parallax and as the click listener for items
 * in the similar list.
 */
class VodMediaDetailFragment : MediaDetailFragment<VodMedia>(), ObservableScrollViewCallbacks,
    RRRecyclerViewAdapter.OnItemClickListener {
    /**
     * Looked up in the activity's views in onCreate, not in this fragment's layout; only an
     * ObservableScrollView gets scroll callbacks.
     */
    private var scrollContainer: View? = null
    private var similarList: RecyclerView? = null
    private var backdropView: ImageView? = null
    /**
     * Set in onCreateView; fetchSimilar reads it for BucketListTransform, so calling fetchSimilar
     * before onCreateView would throw on the uninitialised lateinit.
     */
    private lateinit var hostContext: Context
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentVodDetailBinding>(
            inflater,
            R.layout.fragment_vod_detail, container, false
        )
        // The root is stored before super.onCreateView runs, and every findViewById below reads
        // from it.
        mFragment = binding.getRoot()
        super.onCreateView(inflater, container, savedInstanceState)
        hostContext = inflater.getContext()
        // The host activity must implement MediaDetailControlsCallbacks; otherwise the cast
        // failure is rethrown with a message naming the interface.
        try {
            mMediaControlsHandler =
                activity as MediaDetailFragment.MediaDetailControlsCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement MediaDetailControlsCallbacks.")
        }

        val actors =
            mFragment!!.findViewById<TextView>(R.id.media_actors_value)
        val director =
            mFragment!!.findViewById<TextView>(R.id.media_director_value)
        val year =
            mFragment!!.findViewById<TextView>(R.id.media_year)
        val genre =
            mFragment!!.findViewById<TextView>(R.id.media_genre)
        val rating =
            mFragment!!.findViewById<TextView>(R.id.media_rating)
        val description =
            mFragment!!.findViewById<TextView>(R.id.media_description)
        val duration =
            mFragment!!.findViewById<TextView>(R.id.media_duration_value)
        val price =
            mFragment!!.findViewById<TextView>(R.id.media_price_value)
        val trailerButton =
            mFragment!!.findViewById(R.id.button_watch_trailer) as View
        val playbackButton =
            mFragment!!.findViewById(R.id.button_watch) as View
        var rentButton = mFragment!!.findViewById<View>(R.id.button_buy)
        // When the layout has no button_buy, an unattached View takes its place, so the visibility
        // write further down needs no null check; rentTime below is handled the same way.
        if (rentButton == null) rentButton = View(hostContext)
        val customImage =
            mFragment!!.findViewById(R.id.vod_custom_image) as ImageView
        val ratingStar =
            mFragment!!.findViewById(R.id.ratingBar) as RatingBar
        val providerGroup =
            mFragment!!.findViewById<View>(R.id.provider_group)
        var rentTime = mFragment!!.findViewById<TextView>(R.id.media_rent_time_value)
        if (rentTime == null) rentTime = TextView(hostContext)
        backdropView =
            mFragment!!.findViewById(R.id.backdrop) as ImageView
        // With no current item, the inflated root is returned with none of its views filled in.
        val vodMedia: VodMedia = mCurrentItem
            ?: return mFragment!!
        binding.vodMedia = vodMedia
        year?.text = vodMedia.yearString
        year?.visibility = if (Strings.isNullOrEmpty(vodMedia.yearString)) View.GONE else View.VISIBLE
        genre?.text = vodMedia.mediaCategoriesString
        // Only the first star rating is used. The maximum is rounded to 12 significant digits and
        // then truncated by toInt, so a max of 4.5 gives 4 stars. A value of exactly zero hides
        // the bar.
        if (!vodMedia.starRatings.isEmpty()) {
            val starRating: StarRating = vodMedia.starRatings[0]
            ratingStar.numStars = starRating.max.round(RATING_MATH_CONTEXT).toInt()
            ratingStar.stepSize = starRating.step.toFloat()
            ratingStar.rating = starRating.value.toFloat()
            val visibility = if (BigDecimal.ZERO == starRating.value) View.GONE else View.VISIBLE
            mFragment!!.findViewById<View>(R.id.ratingBar).visibility = visibility
        }
        // The regex comes from a string resource and only its first match is shown; no match hides
        // the age-rating view. A null ageRating leaves that view unchanged.
        val ageRating = vodMedia.ageRating
        if (ageRating != null) {
            val pattern =
                Pattern.compile(getString(R.string.regex_age_rating_pattern))
            val matcher = pattern.matcher(ageRating)
            val ageRatingText = if (matcher.find()) matcher.group() else null
            val visibility = if (ageRatingText == null) View.GONE else View.VISIBLE
            mFragment!!.findViewById<View>(R.id.media_rating).visibility = visibility
            rating?.text = ageRatingText
        }
        // A boolean resource decides which text getShortDescription returns.
        description?.text = vodMedia.getShortDescription(
            resources.getBoolean(R.bool.vod_show_only_description)
        )
        if (null != vodMedia.actors) {
            setActorsVisibility(View.VISIBLE)
            actors?.text = vodMedia.actors
        } else {
            setActorsVisibility(View.GONE)
        }
        if (null != vodMedia.director) {
            setDirectorVisibility(View.VISIBLE)
            director?.text = vodMedia.director
        } else {
            setDirectorVisibility(View.GONE)
        }
        duration?.text =
            vodMedia.duration.toString(
                DateFormatHelper.getPeriodShortStringFormatter(
                    hostContext
                )
            )
        // Only the first product is shown. Its price is formatted into the general_price string,
        // and rent time is written only while the fragment has a context.
        if (vodMedia.products.isNotEmpty()) {
            setPriceVisibility(View.VISIBLE)
            val p = vodMedia.products.get(0)
            price?.text =
                String.format(getString(R.string.general_price), p.getFormattedPrice())
            if (context != null) {
                rentTime.text = String.format(
                    getString(R.string.media_rent_time_tag),
                    p.getFormattedDuration(context!!)
                )
            }
        } else {
            setPriceVisibility(View.GONE)
        }
        // The rent button follows the purchase-form link alone. Its label is set only when
        // products also exist and the button is a TextView.
        rentButton.visibility =
            if (vodMedia.hasPurchaseFormLink()) View.VISIBLE else View.GONE
        if (vodMedia.hasPurchaseFormLink() && vodMedia.products.isNotEmpty()) {
            val p = vodMedia.products.get(0)
            if (context != null) (rentButton as? TextView)?.text = p.getProductName(
                context!!, R.string.general_rent_vod
            ) + ", " + p.getFormattedPrice()
        }
        trailerButton.visibility = if (vodMedia.hasTrailer()) View.VISIBLE else View.GONE
        playbackButton.visibility = if (vodMedia.hasVideo()) View.VISIBLE else View.GONE
        trailerButton.setOnClickListener(this)
        val purchase =
            mFragment!!.findViewById<TextView>(R.id.media_purchase)
        // INVISIBLE keeps the purchase view's space when video exists; GONE removes it otherwise.
        purchase?.visibility = if (vodMedia.hasVideo()) View.INVISIBLE else View.GONE
        if (purchase != null) {
            purchase.movementMethod =
                LinkMovementMethod.getInstance()
        }
        // Keys and typed-array values are parallel, so the key at index i selects the drawable at
        // index i. If their lengths differ, the whole mapping is skipped. The first provider whose
        // datalistTerm is a key wins. getResourceId returns -1 when that entry is not a resource.
        val providerMapKeys =
            resources.getStringArray(R.array.vod_custom_image_map_keys).toList()
        val providerMapTypedArray =
            resources.obtainTypedArray(R.array.vod_custom_image_map_values)
        providerGroup?.visibility = if (vodMedia.providerString != null) View.VISIBLE else View.GONE
        // A provider with its own image replaces the provider text group.
        if (providerMapKeys.size == providerMapTypedArray.length()) {
            val providerKey = vodMedia.providers
                .map { it -> it.datalistTerm }
                .find { it -> providerMapKeys.contains(it) }
            providerKey?.let {
                customImage.visibility = View.VISIBLE
                customImage.setImageResource(
                    providerMapTypedArray.getResourceId(
                        providerMapKeys.indexOf(
                            it
                        ), -1
                    )
                )
                providerGroup?.visibility = View.GONE
            }
        }
        // The typed array is recycled once reading is done and must not be touched afterwards.
        providerMapTypedArray.recycle()
        similarList =
            mFragment!!.findViewById(R.id.hlist_similar) as RecyclerView
        val horizontalLayout =
            LinearLayoutManager(activity)
        horizontalLayout.orientation = LinearLayoutManager.HORIZONTAL
        // The gap between items comes from the horizontal_list_padding_left dimension.
        val spacingHorizontal =
            similarList!!.resources
                .getDimensionPixelSize(R.dimen.horizontal_list_padding_left)
        similarList!!.addItemDecoration(
            HorizontalSpacer(spacingHorizontal)
        )
        similarList!!.layoutManager = horizontalLayout

        // Image choice starts from the first image. A poster-profile image replaces it, and a
        // backdrop-profile image replaces it and stops the loop. So [other, poster, backdrop]
        // gives backdrop, [other, poster] gives poster, and [other] gives other. Without a
        // posterLink, the backdrop is cleared to transparent instead.
        if (backdropView != null) {
            if (vodMedia.posterLink != null) {
                var poster: ImageMedia? = null
                for (image in vodMedia.images) {
                    if (poster == null) {
                        poster = image
                    }
                    if (image.profileString == ImageMedia.PROFILE_STRING_POSTER || image.profileString == ImageMedia.PROFILE_STRING_POSTER_V2) {
                        poster = image
                    } else if (image.profileString == ImageMedia.PROFILE_STRING_BACKDROP) {
                        poster = image
                        break
                    }
                }
                if (poster != null) {
                    mBackdropImageFetcher?.loadImage(poster.imageLinkHref, backdropView!!)
                }
            } else {
                backdropView!!.setImageResource(android.R.color.transparent)
            }
        }
        return mFragment!!
    }

    fun setActorsVisibility(visibility: Int) {
        (mFragment!!.findViewById(R.id.media_actors) as View).visibility = visibility
    }

    fun setDirectorVisibility(visibility: Int) {
        (mFragment!!.findViewById(R.id.media_director) as View).visibility = visibility
    }

    /**
     * Shows or hides the price value and its label together; either one may be missing from the
     * layout.
     */
    fun setPriceVisibility(visibility: Int) {
        val price = mFragment!!.findViewById<View>(R.id.media_price_value)
        val label = mFragment!!.findViewById<View>(R.id.media_price_label)
        price?.visibility = visibility
        label?.visibility = visibility
    }

    /**
     * Clearing the adapter after the base class runs lets the early return in fetchSimilar pass,
     * so the next fetch builds a fresh list.
     */
    override fun setViewData() {
        super.setViewData()
        similarList?.adapter = null
    }

    override fun fetchSimilar(media: Media) {
        super.fetchSimilar(media)
        // An installed adapter means the similar items are already loaded, so no second task is
        // started.
        if (similarList?.adapter != null) return
        // Task ID 1 must match the check in onAsyncHALContentTaskDone. The selector maps VodMedia
        // items to the plot layout and MediaBucket items to the bucket layout.
        val task =
            RRAsyncHALContentTask(
                VodMediaRVAdapter::class.java, this,
                MediaLayoutSelector().addClassView(
                    VodMedia::class.java, R.layout.media_item_with_plot
                ).addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
                BucketListTransform(hostContext), 1
            )
        task.imageFetcher = mImageFetcher
        // Runs on the shared thread pool with the similar link's href as the single argument,
        // which is null when the media has no similar link.
        task.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf<String?>(media.similarLink?.href)
        )
    }

    /**
     * Returns false only when the response has no body, and true otherwise, even for task IDs
     * other than 1. The adapter is installed and the list made visible only for ID 1 with a
     * non-null adapter.
     */
    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        response: HalResponse<ReadableRepresentation>
    ): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        if (response.body != null) {
            if (taskID == 1) {
                val similarAdapter =
                    result as VodMediaRVAdapter?
                similarAdapter?.let {
                    similarList?.adapter = similarAdapter
                    similarAdapter.setOnClickListener(this)
                    similarList?.visibility = View.VISIBLE
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * The list position travels as media_item_id and the item's resource href as media_item_link;
     * clicks on items that are not VodMedia are ignored.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        if (media is VodMedia) {
            val intent: Intent = Intent(activity, MovieDetailActivity::class.java).apply {
                putExtra("media_item_id", position)
                putExtra("media_item_link", media.resourceHref)
            }
            startActivity(intent)
        }
    }

    /**
     * The optional season link is preferred over the bucket's media link. When neither exists,
     * nothing opens and only a warning is logged.
     */
    override fun onBucketItemClick(
        v: View,
        mediaBucket: MediaBucket<*>,
        position: Int
    ) {
        var link = mediaBucket.optionalSeasonMediaLink
        if (link == null) link = mediaBucket.mediaLink
        val i = Intent(activity, SeriesActivity::class.java)
        i.action = "android.intent.action.OPEN_DOCUMENT"
        if (link != null) {
            i.putExtra("activity_base_url", link.href)
            startActivity(i)
        } else {
            Log.w(TAG, "\$(mediaBucket) has no link to open")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scrollContainer =
            activity?.findViewById<View>(R.id.container_frame_parent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The view-item event is sent only when an item is already set at attach time and the activity
     * is a DataAccessActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCurrentItem?.let {
            (activity as? DataAccessActivity)?.sendViewItemEvent(it)
        }
    }

    /**
     * Registers this fragment for scroll callbacks, then aligns the backdrop with the current
     * scroll position at once instead of waiting for the next scroll event.
     */
    override fun setIsCurrentFragment() {
        if (scrollContainer is ObservableScrollView) {
            (scrollContainer as ObservableScrollView?)!!.setScrollViewCallbacks(this)
        }
        if (scrollContainer != null) {
            // Parallax: the backdrop moves at half the scroll speed.
            backdropView?.setTranslationY(
                (scrollContainer!!.scrollY / 2).toFloat()
            )
        }
    }

    override fun onDownMotionEvent() {}
    /**
     * Integer division halves the offset before conversion, so scrollY 101 moves the backdrop by
     * 50 pixels.
     */
    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        backdropView?.translationY = (scrollY / 2).toFloat()
    }

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {}

    /**
     * View data is set only once the base class has finished creating the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViewData()
    }

    companion object {
        val TAG: String = VodMediaDetailFragment::class.java.simpleName
        /**
         * Used only for the star count: 12 significant digits with half-up rounding, applied
         * before toInt truncates the value.
         */
        private val RATING_MATH_CONTEXT = MathContext(12, RoundingMode.HALF_UP)
    }
}

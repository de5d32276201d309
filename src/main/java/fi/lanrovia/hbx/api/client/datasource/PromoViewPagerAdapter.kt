/*
 * Pages promo media items in a ViewPager with one PromoFragment per item, and opens the matching
 * detail screen when a promo is tapped. Items arrive through set or add, which interleave them by
 * kind, or through addFromReadableRepresentation, which keeps their order; each call replaces the
 * whole list. initAdapter must run before any page is built, because instantiateItem reads the
 * lateinit layout selector. The context must be an AppCompatActivity, since the constructor casts
 * it to reach the fragment manager.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.content.Intent
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.widgets.PromoFragment
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

class PromoViewPagerAdapter(mContext: Context) :
	FragmentStatePagerAdapter(
		(mContext as AppCompatActivity).supportFragmentManager,
		BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
	), ReadableRepresentationAdapter, PromoFragment.OnPromoItemClickListener {
	/**
	 * Indexed by pager position and filled only by instantiateItem, which is the source that
	 * getItem reads from.
	 */
	private val fragments: MutableList<PromoFragment>
	private var mediaItems: List<Media>
	private val context: Context
	private var imageFetcher: ImageFetcher? = null
	private lateinit var layoutSelector: MediaLayoutSelector
	/**
	 * Starts null and is passed to each new PromoFragment together with imageFetcher.
	 */
	internal var channelImageFetcher: ImageFetcher?

	fun getMediaItem(position: Int): Media {
		return mediaItems[position]
	}

	override fun getItem(position: Int): Fragment {
		return fragments[position]
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val customLayout = layoutSelector.getLayout(mediaItems[position].javaClass)
		val item = PromoFragment.newInstance(mediaItems[position], imageFetcher, channelImageFetcher, customLayout).apply {
			setOnClickListener(this@PromoViewPagerAdapter)
		}
		// The fragment is stored before super.instantiateItem runs, because
		// FragmentStatePagerAdapter calls getItem when it has no saved fragment for the position.
		if (position >= fragments.size) {
			fragments.add(item)
		} else {
			fragments.set(position, item)
		}
		return super.instantiateItem(container, position)
	}


	/**
	 * Takes one item of each kind per round, in the order vod, recording, program. For example,
	 * [V1, V2, R1, P1, P2, P3] becomes [V1, R1, P1, V2, P2, P3]. Items of any other Media kind are
	 * left out, and because of the partition order a recording never reaches the program bucket.
	 */
	fun interleaveMedia(mediaItems: List<Media>): List<Media> {
		val (vodMediaList, remainder1) = mediaItems.partition { it is VodMedia }
		val (recordingMediaList, remainder2) = remainder1.partition { it is RecordingProgramMedia }
		val (programMediaList, _) = remainder2.partition { it is ProgramMedia }

		// Determine the maximum length among the three lists
		val maxLength = maxOf(vodMediaList.size, recordingMediaList.size, programMediaList.size)

		// Create an interleaved list
		val interleavedList = mutableListOf<Media>()
		val listOfAvailableLists = listOf(vodMediaList, recordingMediaList, programMediaList)
		// The range includes maxLength, but that last round finds no list long enough and adds
		// nothing.
		for (i in 0..maxLength) {
			val listsWithEnoughItems = listOfAvailableLists.filter { it.size > i }
			listsWithEnoughItems.forEach { interleavedList.add(it[i]) }
		}
		return interleavedList.toList()
	}

	override fun set(halResources: List<HalResource>) {
		// Every resource must be a Media, or the cast throws.
		val convertedList = halResources.map { it as Media }
		mediaItems = convertedList
		mediaItems = interleaveMedia(convertedList)
	}

	override fun add(halResources: List<HalResource>?) {
		// A null input gives an empty list, which leaves the pager with no pages.
		val convertedList = halResources?.map { it as Media } ?: emptyList()
		mediaItems = convertedList
		mediaItems = interleaveMedia(convertedList)
	}

	/**
	 * Every page is reported as changed, so the pager rebuilds its pages when the data set changes.
	 */
	override fun getItemPosition(media: Any): Int {
		return POSITION_NONE
	}

	override fun getCount(): Int {
		return mediaItems.size
	}

	// --------------------------------------------------------------------------------------------
	// interface OnPromoItemClickListener
	override fun onRecordingMediaItemClick(media: RecordingProgramMedia) {
		// A recording opens with its resource link, title, start time in milliseconds and channel
		// id.
		val intent = Intent(context, RecordingDetailActivity::class.java).apply {
			putExtra(RecordingDetailFragment.ARG_ITEM_URI, media.resourceHref)
			putExtra("content_title", media.title)
			putExtra("program_index", media.mStartTime.millis)
			putExtra("stream_id", media.channelId)
		}
		context.startActivity(intent)
	}

	override fun onVodMediaItemClick(media: VodMedia) {
		// A vod item opens the movie detail screen and passes only its resource link.
		val intent = Intent(context, MovieDetailActivity::class.java).apply {
			putExtra("media_item_link", media.resourceHref)
		}
		context.startActivity(intent)
	}

	override fun onProgramMediaItemClick(media: ProgramMedia) {
		// A program opens with its resource link, start time in milliseconds and channel id.
		val intent = Intent(context, ProgramDetailActivity::class.java).apply {
			putExtra("media_resource", media.resourceHref)
			putExtra("program_index", media.mStartTime.millis)
			putExtra("stream_id", media.channelId)
		}
		context.startActivity(intent)
	}

	// --------------------------------------------------------------------------------------------
	// interface ReadableRepresentationAdapter
	override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>?) {
		// Unlike set and add, this keeps the order the representations arrive in. Each one must
		// become a Media, or the cast throws.
		val convertedList = readableRepresentations?.map {
			HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Media
		} ?: emptyList()
		mediaItems = convertedList
	}

	override fun initAdapter(
		mediaLayoutSelector: MediaLayoutSelector,
		imageFetcher: ImageFetcher,
	) {
		this.imageFetcher = imageFetcher
		this.layoutSelector = mediaLayoutSelector
	}


	/**
	 * Assigns the fields that have no initializer, and keeps the context for starting detail
	 * activities.
	 */
	init {
		fragments = ArrayList()
		mediaItems = emptyList()
		channelImageFetcher = null
		this.context = mContext
	}

	companion object {
		private val TAG: String = PromoViewPagerAdapter::class.java.simpleName
	}
}

/*
 * Pages through media as detail fragments, building a program or VOD detail fragment for each
 * item. setInitialObject seeds the pager with one media before the full list arrives.
 * setMediaItems then replaces the list from HAL representations and returns the index whose link
 * matches that initial media, so the caller can jump to it. getItemPosition returns POSITION_NONE
 * for every item, so each change notification makes the pager rebuild its fragments from the
 * current list.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.details.MediaDetailFragment
import fi.lanrovia.hbx.api.client.ui.details.ProgramMediaDetailFragment
import fi.lanrovia.hbx.api.client.ui.details.VodMediaDetailFragment
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

class MediaCollectionPagerAdapter(
    fm: FragmentManager,
    private val context: Context,
    initialObject: Media?,
    private val imageFetcher: ImageFetcher,
    private val backdropImageFetcher: ImageFetcher
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var initialMedia: Media? = initialObject
    private var mediaList: List<Media> = ArrayList()
    private var selectedIndex: Int = 0

    fun setInitialObject(initialObject: Media, totalCount: Int) {
        initialMedia = initialObject
        // Both branches leave a one-element list holding initialObject, and the index is reset to
        // match it.
        mediaList = if (!mediaList.isEmpty()) {
            listOf(initialObject)
        } else {
            mediaList.plus(initialObject)
        }
        selectedIndex = 0
    }

    override fun getCount(): Int {
        return mediaList.size
    }

    override fun getItem(position: Int): Fragment {
        val currentMedia = mediaList[position]
        // Any Media that is neither a ProgramMedia nor a VodMedia throws here.
        val f: MediaDetailFragment<*> = when (currentMedia) {
            is ProgramMedia -> ProgramMediaDetailFragment()
            is VodMedia -> VodMediaDetailFragment()
            else -> throw IllegalStateException()
        }

        f.setImageFetcher(currentMedia, imageFetcher, backdropImageFetcher)

        return f
    }

    fun getItemMedia(position: Int): Media? {
        // Returns null past the end, while a negative position still throws.
        return if (mediaList.size <= position) {
            null
        } else {
            mediaList[position]
        }
    }

    override fun getItemPosition(item: Any): Int {
        val index = mediaList.indexOf(item)
        return if (index == -1) {
            POSITION_NONE
        } else {
            val oldIndex = selectedIndex
            POSITION_NONE
        }
    }

    fun setMediaItems(mediaItems: List<ReadableRepresentation>): Int {
        val newMediaList: MutableList<Media> = ArrayList()
        val currentLink = initialMedia?.resourceLink?.href ?: ""
        // i serves both as the insert index and as the index reported on a match.
        var i = 0
        for (media in mediaItems) {
            // Prefer the top hit's link when matching against the initial media
            val tempItem =
                if (media.getResourcesByRel(context.getString(R.string.xrtv_top_hit))
                        .size > 0
                ) {
                    media.getResourcesByRel(context.getString(R.string.xrtv_top_hit))[0]
                } else {
                    media
                }
            val link = tempItem.resourceLink
            // If several items match, the last one wins. If none match, selectedIndex keeps its
            // previous value, which is 0 after setInitialObject. For example, with items A, B (top
            // hit X) and C and an initial link of X, the method returns 1.
            if (currentLink == link.href) {
                selectedIndex = i
            }

            // The stored object is the one used for matching: a bucket is no Media, its top hit is.
            newMediaList.add(i++, HalObjectInstantiator.getObjectFromReadableRepresentation(tempItem) as Media)
        }
        // Replaces the list with a read-only copy; nothing here notifies the pager.
        mediaList = newMediaList.toList()
        return selectedIndex
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        if (`object` is VodMediaDetailFragment) {
            // Runs on every setPrimaryItem call for the VOD fragment being shown; program
            // fragments get no such call.
            `object`.setIsCurrentFragment()
        }
    }
}

/*
 * Builds the fixed set of search-result tabs when the adapter is constructed. Each tab is a pair
 * of a title string resource and a fragment. A movies tab is added first only when the
 * enable_vod_search resource is true, followed by recordings and programs tabs. Every tab's query
 * filter includes the same search string. The fragment state pager reads tabs through getCount,
 * getItem and getPageTitle, so list order is tab order and the list holds two or three entries.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler

import java.util.LinkedList

import org.joda.time.DateTime

class SearchPagerAdapter(fm: FragmentManager,
                         private val mContext: Context,
                         private val mQueryUrl: String,
                         private val mSearchString: String,
                         mProgramCallbackHandler: ProgramCallbacksHandler.ProgramCallbacks,
                         mMediaGridCallbackHandler: MediaGridFragment.Callbacks) : FragmentStatePagerAdapter(fm) {
    /**
     * Each pair holds the title string resource id first and the ready-made fragment second, and
     * the list is filled only in init.
     */
    private val tabFragments: MutableList<Pair<Int, Fragment>> = LinkedList()

    init {

        if (mContext.resources.getBoolean(R.bool.enable_vod_search)) {

            // This movie query carries its own link to mQueryUrl and marks the search term as
            // MUST, unlike the recordings and programs filters.
            val vodGridQueryFilter = MediaQueryFilter()
                .setQueryLink(Link(null, null, mQueryUrl))
                .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                .addTerm(SearchTerm.of(mSearchString), Logic.MUST)
                .setView(MediaQueryFilter.MediaView.PARTIAL)

            tabFragments.add(Pair(R.string.general_movies,
                MediaGridFragment.newInstance(
                    R.layout.fragment_movie_search_grid,
                    mQueryUrl,
                    vodGridQueryFilter,
                    MediaCategoryLevelTerm.GENERAL.term)))
        }

        // Recordings are grouped by title, newest first, and restricted to TV channels. The list
        // fragment is given the media query URL from the helper rather than mQueryUrl.
        val recordingGridQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(SearchTerm.of(mSearchString))
            .addTerm(GroupingTerm.TITLE)
            .addTerm(OrderTerm.LATEST)
            .addTerm(ChannelTypeTerm.TV)
            .setView(MediaQueryFilter.MediaView.PARTIAL)

        tabFragments.add(
            Pair(
                R.string.general_recordings,
                RecordingsListFragment.newInstance(
                    HttpClientHelper.getMediaQueryUrl(mContext),
                    recordingGridQueryFilter,
                    false,
                    R.layout.recordings_fragment_list,
                    true,
                    false
                )
            )
        )


        // Programs are grouped by title, oldest first, on TV channels, within a window from
        // midnight today to midnight thirty days later. For example, a search at 15:20 starts the
        // window at 00:00 today.
        val programGridQueryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.PROGRAM)
            .addTerm(GroupingTerm.TITLE)
            .addTerm(OrderTerm.OLDEST)
            .addTerm(SearchTerm.of(mSearchString))
            .addTerm(ChannelTypeTerm.TV)
            .addTerm(IntervalTerm.of(DateTime.now().withTimeAtStartOfDay(), DateTime.now().withTimeAtStartOfDay().plusDays(30)))
            .setView(MediaQueryFilter.MediaView.PARTIAL)

        tabFragments.add(
            Pair(
                R.string.general_programs,
                RecordingsListFragment.newInstance(
                    HttpClientHelper.getMediaQueryUrl(mContext),
                    programGridQueryFilter,
                    false,
                    R.layout.recordings_fragment_list,
                    true,
                    false
                )
            )
        )

        Log.i(TAG, "setupFragments: $mSearchString")
    }

    override fun getCount() = tabFragments.size
    /**
     * Returns the fragment built in init, so the pager gets the same instance each time it asks
     * for a position.
     */
    override fun getItem(position: Int) = tabFragments[position].second
    /**
     * The title is looked up from the pair's string resource id through StringService with this
     * adapter's context.
     */
    override fun getPageTitle(position: Int) = StringService.getText(mContext, tabFragments[position].first)

    override fun getItemPosition(obj: Any): Int {
        for (item in tabFragments) {
            if (item.second == obj) return item.first
        }
        return super.getItemPosition(obj)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The container tag is overwritten on every call, so it holds the position most recently
        // instantiated before the superclass attaches the fragment.
        container.tag = position
        return super.instantiateItem(container, position)
    }

    companion object {
        private val TAG = SearchPagerAdapter::class.java.simpleName
    }
}

/*
 * Shows channel categories from the injected ChannelMediaHolder in a RecyclerView whose layout and
 * category filter are fixed by arguments that newInstance writes and onCreate reads back.
 * onCreateView inflates the RecyclerView and picks its layout manager. onStart then builds the
 * adapter and scrolls to the first checked category. While attached, the fragment listens for
 * category and channel updates and rebuilds or refreshes the adapter. The adapter is only built
 * when the uses_channel_category_filters resource is true, so channelCategoryAdapter can stay
 * uninitialized, and the listeners check isInitialized first.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelCategoryRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import org.koin.android.ext.android.inject

/**
 * A fragment which implements the channel categories list using a recyclerview.
 * It listens for category list updates and updates according to them.
 */
class CategoryFilterFragment : androidx.fragment.app.Fragment(), ChannelMediaHolder.CategorySetChangedListener,
    ChannelMediaHolder.ChannelSetChangedListener {
    /**
     * Koin's inject() resolves lazily on first access. This holder supplies the category lists and
     * the checked category set that the adapter shows.
     */
    internal val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Ui elements.
     */
    lateinit var mRecyclerView: RecyclerView

    /**
     * Adapters for the views.
     *
     */
    lateinit var channelCategoryAdapter: ChannelCategoryRVAdapter

    /**
     * Set in onCreateView and dereferenced with !! in scrollToCheckedCategory, so scrolling must
     * not happen before the view exists. A GridLayoutManager is also a LinearLayoutManager, so
     * this field holds either kind.
     */
    var layoutManager: LinearLayoutManager? = null
    /**
     * Layout resource id inflated in onCreateView; its root must be a RecyclerView or the cast
     * there fails.
     */
    var itemLayout = 0
    /**
     * These flags choose the list in setupCategoryAdapter. onlySelectedCategories overrides both
     * filters, and the catch-up filter wins over the re-TV filter if both are set.
     */
    var onlySelectedCategories = false
    var filterEmptyAndNonCatchup = false
    var filterEmptyAndNonRetv = false
    var useGridLayoutManager = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the fields would keep their defaults, and itemLayout 0 could not be
        // inflated, so a fragment not built through newInstance fails here instead.
        val args = arguments ?: throw IllegalStateException("Fragment should be initialized through the newInstance method")

        with(args) {
            // getBoolean returns false for absent keys. newInstance writes the filter keys only
            // for mode 1 or 2, so any other mode leaves both filters false.
            useGridLayoutManager = this.getBoolean(ARG_USE_GRID_LAYOUT_MANAGER)
            itemLayout = this.getInt(ARG_ITEM_LAYOUT)
            onlySelectedCategories = this.getBoolean(ARG_CONTAINS_ONLY_SELECTED_CATEGORIES)
            filterEmptyAndNonCatchup = this.getBoolean(ARG_FILTER_EMPTY_AND_NON_CATCHUP)
            filterEmptyAndNonRetv = this.getBoolean(ARG_FILTER_EMPTY_AND_NON_RETV)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mRecyclerView = inflater.inflate(itemLayout, container, false) as RecyclerView
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        mRecyclerView.addItemDecoration(
            SpaceDecoration(
                resources.getDimensionPixelSize(R.dimen.list_item_margin)
            )
        )

        if (useGridLayoutManager)
            // The grid takes its column count from the tabloid_columns integer resource and
            // scrolls vertically by default. The other branch gives a single horizontal row.
            layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.tabloid_columns))
        else
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                activity,
                androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL,
                false
            )

        mRecyclerView.layoutManager = layoutManager
        return mRecyclerView
    }

    /**
     *  sets adapter, if applicable to the view
     */
    fun setupCategoryAdapter(notifyDataSetChanged: Boolean) {
        // When this flag is false nothing is built, so channelCategoryAdapter stays uninitialized
        // and the inflated RecyclerView has no adapter.
        if (resources.getBoolean(R.bool.uses_channel_category_filters)) {
            // A new adapter is created on every call, so anything held by the previous adapter is
            // discarded. The selector maps ChannelCategory items to the check box layout.
            channelCategoryAdapter = ChannelCategoryRVAdapter(requireActivity()).apply {
                initAdapter(MediaLayoutSelector().addClassView(
                    ChannelCategory::class.java,
                    R.layout.channel_category_check_box
                ), null)
            }

            // For example, onlySelectedCategories true shows the checked categories whatever the
            // filter flags say. Otherwise the catch-up list, then the re-TV list, then
            // channelCategoryListFilterEmpty is used.
            val categoryList = if (onlySelectedCategories) {
                channelMediaHolder.checkedChannelCategoriesList
            } else {
                if (filterEmptyAndNonCatchup) {
                    channelMediaHolder.channelCategoryContainingCatchupChannels
                } else if (filterEmptyAndNonRetv) {
                    channelMediaHolder.channelCategoryContainingRetvChannels
                } else {
                    channelMediaHolder.channelCategoryListFilterEmpty
                }
            }

            channelCategoryAdapter.setCategoryList(categoryList)

            // The flag is passed as removeAndRecycleExistingViews. Listener updates pass true,
            // which drops the old item views. onStart passes false, which lets the RecyclerView
            // reuse them.
            mRecyclerView.swapAdapter(channelCategoryAdapter, notifyDataSetChanged)
            // A list with zero or one category is hidden; for example itemCount 1 gives GONE and 2
            // gives VISIBLE.
            mRecyclerView.visibility = if (channelCategoryAdapter.itemCount <= 1) View.GONE else View.VISIBLE
        }
    }

    /**
     * Scroll to the first category which is selected
     */
    fun scrollToCheckedCategory() {
        // Scans in adapter order, scrolls to the first item found in checkedChannelCategorySet and
        // stops. With nothing checked, no scroll happens. This needs both the adapter and
        // layoutManager to be set.
        for (i in 0 until channelCategoryAdapter.itemCount) {
            val channelCategory = channelCategoryAdapter.getItem(i)
            if (channelMediaHolder.checkedChannelCategorySet.contains(channelCategory)) {
                layoutManager!!.scrollToPosition(i)
                break
            }
        }
    }

    fun notifyDataSetChanged() {
        channelCategoryAdapter.notifyDataSetChanged()
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        // Registered in onAttach and unregistered in onDetach, so callbacks arrive only while
        // attached and may come before the view or adapter exists.
        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    override fun onCategoriesUpdated() {
        // Update channel category list whenever new categories are received.
        if (::channelCategoryAdapter.isInitialized && channelCategoryAdapter.itemCount != channelMediaHolder.channelCategoryList.size) {
            setupCategoryAdapter(true)
        }
    }

    override fun onChannelsUpdated() {
        if (!::channelCategoryAdapter.isInitialized) return
        // In the unfiltered modes, an equal count refreshes the adapter in place and a different
        // count rebuilds it. The selected-only mode always rebuilds. Either way the list then
        // scrolls back to the first checked category.
        if (!onlySelectedCategories) {
            if (channelCategoryAdapter.itemCount == channelMediaHolder.channelCategoryList.size)
                channelCategoryAdapter.notifyDataSetChanged()
            else {
                setupCategoryAdapter(true)
            }
        } else {
            setupCategoryAdapter(true)
        }

        scrollToCheckedCategory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterCategorySetChangedListener(this)

        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // Set up the channel category list when the fragment starts.
        setupCategoryAdapter(false)

        super.onStart()

        scrollToCheckedCategory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        savedInstanceState?.containsKey("activated_position")
    }

    fun setContentAdapter(halContent: ChannelCategoryRVAdapter, swap: Boolean) {
        channelCategoryAdapter = halContent
    }

    companion object {

        private val TAG = CategoryFilterFragment::class.java.simpleName

        private const val ARG_ITEM_LAYOUT = "item_layout"
        private const val ARG_USE_GRID_LAYOUT_MANAGER = "use_grid_layout_manager"
        private const val ARG_CONTAINS_ONLY_SELECTED_CATEGORIES = "contains_only_selected_categories"
        private const val ARG_FILTER_EMPTY_AND_NON_CATCHUP = "filter_empty_and_non_catchup"
        private const val ARG_FILTER_EMPTY_AND_NON_RETV = "filter_empty_and_non_retv"

        /**
         * [mode] 1 keeps only categories with catch-up channels, 2 only categories with re-TV channels.
         */
        fun newInstance(
            useGridLayoutManager: Boolean,
            itemLayout: Int,
            onlySelectedCategories: Boolean,
            mode: Int
        ): CategoryFilterFragment {
            val fragment = CategoryFilterFragment()

            Bundle().apply {
                putBoolean(ARG_USE_GRID_LAYOUT_MANAGER, useGridLayoutManager)
                putInt(ARG_ITEM_LAYOUT, itemLayout)
                putBoolean(ARG_CONTAINS_ONLY_SELECTED_CATEGORIES, onlySelectedCategories)
                // For example, mode 1 stores the catch-up flag and mode 2 the re-TV flag. Mode 0
                // or any other value stores neither, which shows the unfiltered list.
                if (mode == 1) putBoolean(
                    ARG_FILTER_EMPTY_AND_NON_CATCHUP,
                    true
                )
                if (mode == 2) putBoolean(
                    ARG_FILTER_EMPTY_AND_NON_RETV,
                    true
                )
                fragment.arguments = this
            }

            return fragment
        }

    }

}

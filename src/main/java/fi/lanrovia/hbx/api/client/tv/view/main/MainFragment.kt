/*
 * Builds a Leanback browse screen whose rows come from a chain of HAL loads. The service root
 * gives the device, media and menu links, the media document gives the query form link, and an
 * explicit-provider query runs before the menu items are fetched and turned into rows. Each row is
 * backed by a headless child AbstractAdapterFragment whose adapter becomes a ListRow at a fixed
 * index. Clicks are routed through a map keyed by row adapter, and selections are stored for
 * background updates. The entrance transition starts when every row fragment reports through
 * onLoad, or when a 3000 ms handler timeout fires first; initData, called after onCreate, starts
 * both.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.RecommendedVodMediaPresenter
import fi.lanrovia.hbx.api.client.tv.view.main.listeners.SearchButtonClickListener
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.RatingTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.GenericConstructorTransform
import fi.lanrovia.hbx.api.hal.transform.GenericListTransform
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import java.lang.ref.WeakReference

/**
 * Serves as loader callbacks for its own four HAL loaders and as the OnLoadListener of every row
 * fragment it adds as a child.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MainFragment : BrowseSupportFragment(),
        LoaderManager.LoaderCallbacks<HalResponse<*>>,
        AbstractAdapterFragment.OnLoadListener {

    /**
     * Created and attached in onActivityCreated and released in onStop; the handler sets or clears
     * its bitmap as the selection changes.
     */
    private var backgroundManager: BackgroundManager? = null
    /**
     * Holds the default display size, which is used both as the requested poster width and as the
     * Glide target size.
     */
    private var displayMetrics: DisplayMetrics? = null
    /**
     * Raised once per addFragmentRow and lowered once per onLoad; when it drops back to zero,
     * finishEntrance may run.
     */
    private var pendingTaskCount = 0
    /**
     * Checked by both the onLoad path and the timeout path before calling finishEntrance.
     */
    private var entranceCompleted = false
    /**
     * Keyed by each row's ObjectAdapter, so ItemClickListener can find the selector of the row
     * fragment that owns the clicked row.
     */
    private var adapterClickListeners: MutableMap<ObjectAdapter, ClickListenerSelector>? = null
    /**
     * Becomes true only when the explicit query returns at least one MediaProvider; together with
     * the enable_vod_search flag it decides whether the explicit-providers link is shown.
     */
    private var hasExplicitProviders = false
    /**
     * Keyed by row index rather than arrival order, so rows keep the menu's order and an index can
     * stay empty.
     */
    private var rowsAdapter: SparseArrayObjectAdapter? = null
    /**
     * Passed to every row fragment as its "rowItems" argument.
     */
    private var rowItemCount = 0
    /**
     * Created in onCreate; initData dereferences it with !!, so it must run after onCreate.
     */
    private var handler: Handler? = null

    /**
     * Read from the media document; the explicit query and every row argument bundle use it with
     * !!, so rows can only be built after it is set.
     */
    private var queryFormLink: Link? = null
    /**
     * When present this link is preferred over menusLink and is parsed with a node-based list
     * transform.
     */
    private var menuLink: Link? = null
    private var menusLink: Link? = null
    private var mediaLink: Link? = null
    /**
     * When set, a confirmed logout also unassigns the device through it.
     */
    private var deviceLink: Link? = null
    /**
     * Updated on every selection; the background code compares it by identity to drop stale image
     * loads.
     */
    private var selectedItem: Any? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a fresh start prepares the entrance transition; finishEntrance holds the matching
        // startEntranceTransition.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }
        // The theme drawable is shown whenever no bitmap is set, including after setBitmap(null).
        backgroundManager = BackgroundManager.getInstance(activity).also {
            it.setThemeDrawableResourceId(R.drawable.tv_default_background)
            it.attach(requireActivity().window)
        }
        displayMetrics = DisplayMetrics().also {
            (requireActivity().windowManager.defaultDisplay).getMetrics(it)
        }
    }

    /**
     * Resets all row and entrance state; initData relies on the handler created here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = WeakHandler(WeakReference(this))
        adapterClickListeners = HashMap()
        hasExplicitProviders = false
        rowItemCount = resources.getInteger(R.integer.tv_category_row_items)

        setBrandColor(ContextCompat.getColor(requireActivity(), R.color.tv_browse_header))
        setSearchAffordanceColor(ContextCompat.getColor(requireActivity(), R.color.tv_search_icon))
        setBadgeDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.tv_badge))
        title = StringService.getText(activity, R.string.app_name)

        // ListRowPresenter renders each ListRow, and assigning the adapter here makes the browse
        // fragment show whatever rows are later put into it.
        rowsAdapter = SparseArrayObjectAdapter(ListRowPresenter())
        adapter = rowsAdapter
        setOnItemViewClickedListener(ItemClickListener())
        setOnItemViewSelectedListener(ItemSelectedListener())

        pendingTaskCount = 0
        entranceCompleted = false
    }

    /**
     * The host activity must be a TVDataAccessActivity, or the cast throws; without a device link
     * from the root document, the user is only signed out.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGOUT && resultCode == Activity.RESULT_OK) {
            val dataAccessActivity = requireActivity() as TVDataAccessActivity
            val link = deviceLink
            if (link != null) {
                dataAccessActivity.signOutAndUnassignDevice(link)
            } else {
                dataAccessActivity.signOut()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // Pending background and timeout messages are dropped so they cannot act after the
        // fragment stops.
        handler?.removeMessages(WHAT_UPDATE_BACKGROUND)
        handler?.removeMessages(WHAT_ENTRANCE_TIMEOUT)
        backgroundManager?.release()
    }

    /**
     * Every row added here is a ListRow; a row whose adapter has no registered selector ignores
     * clicks because of the null-safe call.
     */
    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder,
                row: Row
        ) {
            val listRow = row as ListRow
            val selector = adapterClickListeners!![listRow.adapter]
            selector?.onItemClicked(itemViewHolder, item, rowViewHolder, row)
        }
    }

    /**
     * Only stores the item; a null item clears the stored selection.
     */
    private inner class ItemSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder,
                row: Row
        ) {
            selectedItem = item
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse<*>> {
        return when (id) {
            LOADER_BASE, LOADER_MEDIA -> {
                // Base call reads the service links, media call reads the query form link
                val href = when (id) {
                    // The root request and the media request both keep the raw
                    // ReadableRepresentation through the no-op transform, so onLoadFinished can
                    // read links from it.
                    LOADER_BASE -> HttpClientHelper.getServiceUrl(requireActivity())
                    else -> mediaLink!!.href
                }
                HalRequest.builder<ReadableRepresentation>()
                        .method(HalRequest.Method.GET)
                        .path(href)
                        .transform(Transform.TRANSFORM_NOOP)
                        .build()
                        .toLoader(activity) as Loader<HalResponse<*>>
            }
            LOADER_EXPLICIT, LOADER_MENU_ITEMS -> {
                val req = when (id) {
                    // Asks for the first page, at most 10 content providers in full view, with the
                    // explicit rating term required; only whether the result is empty is used
                    // later.
                    LOADER_EXPLICIT -> {
                        // Explicit provider query
                        val filter = MediaQueryFilter()
                                .addProfile(MediaProfileTerm.CONTENT_PROVIDER)
                                .setPage(1)
                                .setLimit(10)
                                .setView(MediaQueryFilter.MediaView.FULL)
                                .addTerm(RatingTerm.EXPLICIT, Logic.MUST)

                        HalRequest.builder<List<MediaProvider>>()
                                .method(HalRequest.Method.POST)
                                .path(queryFormLink!!.href)
                                .body(filter)
                                .transform(HalResourceTransformFactory(requireActivity())
                                        .getListTransformForClass(MediaProvider::class.java))
                    }
                    else -> {
                        // Menu items call to get UI menu items
                        val br = HalRequest.builder<List<HbxMenuItem>>()
                                .method(HalRequest.Method.GET)
                                .path((menuLink ?: menusLink)!!.href)
                        when {
                            // Use fixed control hyperlink that points to the menu directly instead of main menus
                            menuLink != null -> {
                                // A direct menu link is read as a list under the node named by
                                // xrtv_menu_node, with each entry built through the HbxMenuItem
                                // constructor.
                                val listTransform = GenericListTransform(getString(R.string.xrtv_menu_node),
                                        GenericConstructorTransform<HbxMenuItem>(HbxMenuItem::class.java))
                                br.transform(listTransform)
                            }
                            // Main menus
                            else -> {
                                br.transform(GenericTransformFactory(requireActivity())
                                        .getListTransformForClass(HbxMenuItem::class.java))
                            }
                        }
                    }
                }
                // The cast gives all four loaders the single loader type that LoaderManager
                // expects.
                req.build().toLoader(activity) as Loader<HalResponse<*>>
            }
            else -> throw IllegalStateException("Loader id is not handled")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onLoadFinished(loader: Loader<HalResponse<*>>, response: HalResponse<*>?) {
        // A null response ends the chain, so later loaders are never started.
        if (response == null) {
            return
        }

        when (loader.id) {
            LOADER_BASE -> {
                // A missing body also ends the chain here; the four links are re-read from the
                // root document each time it arrives.
                val repr = (response.body ?: return) as ReadableRepresentation
                deviceLink = repr.getLinkByRel(getString(R.string.xrtv_device))
                mediaLink = repr.getLinkByRel(getString(R.string.xrtv_media))
                menuLink = repr.getLinkByRel(getString(R.string.xrtv_menu))
                menusLink = repr.getLinkByRel(getString(R.string.xrtv_menus))
                if (mediaLink != null) {
                    // initLoader reuses an existing loader with the same id instead of creating a
                    // new one.
                    LoaderManager.getInstance(this).initLoader(LOADER_MEDIA, null, this)
                }
            }
            LOADER_MEDIA -> {
                val repr = (response.body ?: return) as ReadableRepresentation
                queryFormLink = repr.getLinkByRel(requireActivity().getString(R.string.xrtv_query_form))
                if (queryFormLink != null) {
                    LoaderManager.getInstance(this).initLoader(LOADER_EXPLICIT, null, this)
                }
            }
            LOADER_EXPLICIT -> {
                // A null body (a failed query) leaves hasExplicitProviders false; the menu loads
                // either way.
                if (response.body != null) {
                    val body = response.body
                    // Takes the list as is when every element is a MediaProvider and otherwise
                    // keeps only the matching ones; a body that is not a list counts as no
                    // providers.
                    val arr: List<MediaProvider> = if (body is List<*>) {
                        if (body.all { element -> element is MediaProvider }) {
                            body as List<MediaProvider>
                        } else {
                            body.filterIsInstance<MediaProvider>()
                        }
                    } else {
                        emptyList()
                    }
                    hasExplicitProviders = arr.isNotEmpty()
                }
                LoaderManager.getInstance(this).initLoader(LOADER_MENU_ITEMS, null, this)
            }
            LOADER_MENU_ITEMS -> {
                // A 404 or a null body gives an empty list, which yields no category rows, no
                // purchased row and no movie search; the settings row still goes in at index 0.
                val arr: List<HbxMenuItem> = if (response.responseCode != RESPONSE_NOT_FOUND && response.body != null) {
                    val body = response.body
                    if (body is List<*>) {
                        if (body.all { element -> element is HbxMenuItem }) {
                            body as List<HbxMenuItem>
                        } else {
                            body.filterIsInstance<HbxMenuItem>()
                        }
                    } else {
                        emptyList()
                    }
                } else {
                    ArrayList(0)
                }

                // Example: menu [TV, unknown type, MOVIES] puts TV at 0, leaves index 1 empty,
                // puts Movies at 2, Purchased at 3 and the settings row at 4.
                var index = 0
                var hasPurchased = false
                // Removes any rows from an earlier delivery before rebuilding them.
                rowsAdapter!!.clear()
                arr.forEach {
                    val categoryName = it.getName(requireActivity())
                    when (it.type) {
                        // Either movie type marks hasPurchased and adds a VOD row that is not
                        // limited to purchases, using the item's settings.
                        HbxMenuItem.MainMenuType.MENU_MOVIES, HbxMenuItem.MainMenuType.MENU_MOVIES_BY_CATEGORY -> {
                            hasPurchased = true
                            addVodRow(index, categoryName, it.settingsBundle, false)
                        }
                        HbxMenuItem.MainMenuType.MENU_TV ->
                            addFragmentRow(index, categoryName, ChannelAdapterFragment(), null)
                        HbxMenuItem.MainMenuType.MENU_RECORDINGS -> {
                            // Recordings get a favorites-only recording context and a single
                            // RECORDING_GRID link.
                            val links: MutableList<TVLink> = ArrayList()
                            val context = FilterContext.builder()
                                    .type(FilterContext.Profile.RECORDING)
                                    .title(categoryName)
                                    .favoritesOnly(true)
                                    .build()
                            links.add(TVLink.builder()
                                    .type(TVLink.Type.RECORDING_GRID)
                                    .title(categoryName)
                                    .subtitle(StringService.getText(activity, R.string.menu_sub_recordings))
                                    .image(R.drawable.tv_recordings)
                                    .filterContext(context)
                                    .build())

                            val bundle = Bundle()
                            bundle.putSerializable("filterContext", context)
                            bundle.putParcelableArrayList("links", links as ArrayList<out Parcelable>)
                            addFragmentRow(index, categoryName, RecordingAdapterFragment(), bundle)
                        }
                        HbxMenuItem.MainMenuType.MENU_PROGRAM -> {
                            val bundle = Bundle()
                            // Program rows carry the item's settings in their context but get an
                            // empty link list.
                            val filterContext = FilterContext.builder()
                                    .type(FilterContext.Profile.PROGRAM)
                                    .title(categoryName)
                                    .settingsBundle(it.settingsBundle)
                                    .build()
                            bundle.putSerializable("filterContext", filterContext)
                            bundle.putParcelableArrayList("links", ArrayList<Parcelable>())
                            addFragmentRow(index, categoryName, ProgramAdapterFragment(), bundle)
                        }
                        HbxMenuItem.MainMenuType.MENU_CATCHUP -> addCatchupRow(index, categoryName, FilterContext.ChannelType.CATCHUP)
                        HbxMenuItem.MainMenuType.MENU_RETV -> addCatchupRow(index, categoryName, FilterContext.ChannelType.RETV)
                        else -> {}
                    }
                    // Every menu item reserves its row index, also those that get no row
                    index++
                }

                // Aggregated index needed here to track the index of any additional rows
                if (hasPurchased) {
                    // Only one purchased-only VOD row is added after all menu rows, however many
                    // movie items there are; the post-increment moves the settings row one index
                    // further down.
                    addVodRow(index++, getString(R.string.general_purchased), null, true)
                }

                // Builds the search scopes in this order: movies first when there is a movies
                // menu, then recordings and programs, which are always added.
                val filterContext: ArrayList<FilterContext> = ArrayList();

                // Also grab the fact whether we have dedicated catalogue rows and include movies in the search options, or not
                if (hasPurchased) {
                    filterContext.add(FilterContext.builder()
                            .title(StringService.getText(activity, R.string.general_movies))
                            .type(FilterContext.Profile.VOD)
                            .build())
                }
                filterContext.add(FilterContext.builder()
                        .title(StringService.getText(activity, R.string.general_recordings))
                        .type(FilterContext.Profile.RECORDING)
                        .build())
                filterContext.add(FilterContext.builder()
                        .title(StringService.getText(activity, R.string.general_programs))
                        .type(FilterContext.Profile.PROGRAM)
                        .build())
                setOnSearchClickedListener(SearchButtonClickListener(this, filterContext))

                // Bottom menu items - we use a common adapter/fragment for links in these
                val settingsTitle = getString(R.string.menu_settings)
                val categoryLinkBundle = Bundle()
                val linkList: MutableList<TVLink> = ArrayList()
                linkList.add(TVLink.builder()
                        .type(TVLink.Type.LOGOUT)
                        .title(StringService.getText(activity, R.string.login_logout))
                        .subtitle(StringService.getText(activity, R.string.login_sub_logout))
                        .image(R.drawable.tv_logout)
                        .build())
                linkList.add(TVLink.builder()
                        .type(TVLink.Type.SYSTEM_INFO)
                        .title(StringService.getText(activity, R.string.general_about))
                        .subtitle(StringService.getText(activity, R.string.general_sub_about))
                        .image(R.drawable.tv_info)
                        .build())
                if (hasExplicitProviders && resources.getBoolean(R.bool.enable_vod_search)) {
                    linkList.add(TVLink.builder()
                            .type(TVLink.Type.EXPLICIT_PROVIDERS)
                            .title(StringService.getText(activity, R.string.general_explicit_provider))
                            .subtitle(StringService.getText(activity, R.string.general_explicit_provider_sub))
                            .image(R.drawable.tv_explicit)
                            .build())
                }
                categoryLinkBundle.putParcelableArrayList("links", linkList as ArrayList<out Parcelable>)
                // The settings row always sits at the next free index after every other row.
                addFragmentRow(index, settingsTitle, LinkAdapterFragment(), categoryLinkBundle)
            }
        }
    }

    /**
     * Catch-up and replay rows both use the recording profile with the given channel type and one
     * PROGRAMS_GRID link, shown through a RecordingAdapterFragment.
     */
    private fun addCatchupRow(index: Int, categoryName: String, channelType: FilterContext.ChannelType) {
        val links: MutableList<TVLink> = ArrayList()
        val context = FilterContext.builder()
                .type(FilterContext.Profile.RECORDING)
                .title(categoryName)
                .channelType(channelType)
                .build()
        links.add(TVLink.builder()
                .type(TVLink.Type.PROGRAMS_GRID)
                .title(categoryName)
                .subtitle(StringService.getText(activity, R.string.menu_sub_catchup))
                .image(R.drawable.tv_catchup)
                .filterContext(context)
                .build())

        val bundle = Bundle()
        bundle.putSerializable("filterContext", context)
        bundle.putParcelableArrayList("links", links as ArrayList<out Parcelable>)
        addFragmentRow(index, categoryName, RecordingAdapterFragment(), bundle)
    }

    /**
     * With purchased true, the context limits the grid to purchased titles; menu items pass their
     * settings, and the purchased row passes null.
     */
    private fun addVodRow(index: Int, categoryName: String, settings: Bundle?, purchased: Boolean) {
        val bundle = Bundle()
        val context = FilterContext.builder()
                .title(categoryName)
                .type(FilterContext.Profile.VOD)
                .settingsBundle(settings)
                .purchasedOnly(purchased)
                .build()
        bundle.putSerializable("filterContext", context)
        val vodLinks: MutableList<TVLink> = ArrayList()
        vodLinks.add(TVLink.builder()
                .type(TVLink.Type.VOD_GRID)
                .title(categoryName)
                .subtitle(StringService.getText(activity, R.string.menu_sub_movies))
                .image(R.drawable.tv_vod)
                .filterContext(context)
                .build())
        bundle.putParcelableArrayList("links", vodLinks as ArrayList<out Parcelable>)
        addFragmentRow(index, categoryName, VodAdapterFragment(), bundle)
    }

    /**
     * The caller's args are merged first, so "rowItems" and "mediaQueryLink" always win;
     * queryFormLink must already be set, or the !! throws.
     */
    private fun addFragmentRow(index: Int, categoryName: String, fragment: AbstractAdapterFragment, args: Bundle?) {
        val bundle = Bundle()
        if (args != null) {
            bundle.putAll(args)
        }
        bundle.putInt("rowItems", rowItemCount)
        bundle.putString("mediaQueryLink", queryFormLink!!.href)
        fragment.arguments = bundle
        fragment.setOnLoadListener(this)
        // The counter is raised before the fragment is committed, so a load reported during the
        // commit cannot take the count below its final value.
        pendingTaskCount++
        childFragmentManager.beginTransaction().add(fragment, null).commit()
        // The transaction runs at once, so the headless fragment is created and its adapter exists
        // on the next line.
        childFragmentManager.executePendingTransactions()
        val adapter = fragment.adapter
        adapterClickListeners!![adapter] = fragment.getClickListenerSelector()
        // Replaces any row already stored at this index.
        rowsAdapter!![index] = ListRow(HeaderItem(categoryName), adapter)
    }

    /**
     * Arms the 3000 ms fallback, then starts the root load that begins the chain.
     */
    fun initData() {
        handler!!.sendEmptyMessageDelayed(WHAT_ENTRANCE_TIMEOUT, ENTRANCE_TIMEOUT.toLong())
        LoaderManager.getInstance(this).initLoader(LOADER_BASE, null, this)
    }

    override fun onLoaderReset(loader: Loader<HalResponse<*>>) {}

    /**
     * Shared by the all-loaded path and the timeout path. If nothing is selected yet, it seeds the
     * selection with the first item of the first present row.
     */
    private fun finishEntrance() {
        // Data transition done
        handler!!.removeMessages(WHAT_ENTRANCE_TIMEOUT)
        startEntranceTransition()
        if (selectedItem == null && adapter.size() > 0) {
            // SparseArrayObjectAdapter.get works by position, so this is the first row that exists
            // even when index 0 was left empty.
            val firstRow = adapter.get(0) as ListRow
            val firstRowAdapter = firstRow.adapter
            if (firstRowAdapter.size() > 0) {
                selectedItem = firstRowAdapter.get(0)
            }
        }
    }

    /**
     * Waits for all row fragments to be loaded before finishing the entrance transition.
     */
    override fun onLoad(fragment: AbstractAdapterFragment) {
        // Detaching the listener means a fragment that loads again cannot lower the counter a
        // second time.
        fragment.setOnLoadListener(null)
        pendingTaskCount--
        if (pendingTaskCount == 0) {
            Log.i(TAG, "All tasks completed")
            if (!entranceCompleted) {
                finishEntrance()
            }
        }
    }

    /**
     * Holds the fragment only weakly; the !! dereferences below throw if the fragment has already
     * been collected.
     */
    private class WeakHandler(private val fragmentRef: WeakReference<MainFragment>) : Handler() {
        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()
            when (msg.what) {
                WHAT_UPDATE_BACKGROUND -> {
                    // Only a selected VodMedia can supply a poster; any other item, or none,
                    // clears the background bitmap.
                    val item = fragment!!.selectedItem
                    val vod: VodMedia? =
                            when (item) {
                                is VodMedia -> item
                                else -> null
                            }

                    val metrics  = fragment.displayMetrics!!
                    val width = metrics.widthPixels
                    val height = metrics.heightPixels
                    val defaultBackground = ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.tv_default_background)
                    val blurAmount = fragment.resources.getInteger(R.integer.tv_background_blur)
                    // The shared image selector of RecommendedVodMediaPresenter picks the poster
                    // URI; a null URI also clears the bitmap.
                    val poster = vod?.let { RecommendedVodMediaPresenter.IMAGE_SELECTOR.apply(it) }

                    when (poster) {
                        null -> fragment.backgroundManager!!.setBitmap(null)
                        else -> {
                            // Asks the server for an image as wide as the screen, with the blur
                            // amount from resources; for example, a 1920-pixel-wide display sends
                            // width=1920.
                            val builder = poster.buildUpon()
                                    .appendQueryParameter("width", width.toString())
                                    .appendQueryParameter("blur", blurAmount.toString())
                            Glide.with(fragment.context)
                                    .load(builder.build())
                                    .asBitmap()
                                    .centerCrop()
                                    .fallback(defaultBackground)
                                    .error(defaultBackground)
                                    .into(object: SimpleTarget<Bitmap>(width, height) {
                                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                            // The selection may change while the image loads, so
                                            // the bitmap is applied only if the same item is still
                                            // selected.
                                            if (fragment.selectedItem === item) { // Make sure still the same
                                                fragment.backgroundManager?.setBitmap(resource)
                                            }
                                        }
                                    })
                        }
                    }
                }
                WHAT_ENTRANCE_TIMEOUT -> {
                    val target = fragment!!
                    // Finishes the entrance even while some row fragments have not reported yet.
                    if (!target.entranceCompleted) {
                        Log.i(TAG, String.format("All tasks not completed after initial delay of %d ms", ENTRANCE_TIMEOUT))
                        target.finishEntrance()
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = MainFragment::class.java.simpleName

        // Loader identifiers
        private const val LOADER_BASE = 0
        /**
         * Each id selects one step of the load chain in onCreateLoader and onLoadFinished.
         */
        private const val LOADER_MEDIA = 1
        private const val LOADER_MENU_ITEMS = 2
        private const val LOADER_EXPLICIT = 3

        // Fixed HTTP codes relevant for internal usage
        private const val RESPONSE_NOT_FOUND = 404

        // REST activity markers
        const val REQUEST_LOGOUT = 0

        // Handler message types
        private const val WHAT_UPDATE_BACKGROUND = 0
        /**
         * Posted by initData and removed by finishEntrance and onStop.
         */
        private const val WHAT_ENTRANCE_TIMEOUT = 1

        // Milliseconds to wait for entrance data loading before proceeding
        private const val ENTRANCE_TIMEOUT = 3000
    }
}

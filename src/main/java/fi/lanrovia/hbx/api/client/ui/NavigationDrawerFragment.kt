/*
 * Hosts a navigation drawer whose list shows menu items and reports taps to the host activity. The
 * host must implement NavigationDrawerCallbacks and be a DataAccessActivity, which onAttach
 * checks. The host must also call setUp to wire in the DrawerLayout and action bar toggle. Reading
 * the menu property starts an asynchronous fetch whose result, or a static fallback, goes through
 * setListViewAdapter into menuAdapter. menuAdapter is the shared state that getMenuItemAt,
 * redrawMenu and a later onCreateView all read. A shared-preferences flag records whether the user
 * has opened the drawer, so the drawer opens by itself only until the user has opened it once.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.MenuItemArrayAdapter
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncTask
import fi.lanrovia.hbx.api.hal.transform.GenericListTransform
import fi.lanrovia.hbx.api.hal.transform.Transform
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import fi.lanrovia.hbx.api.provider.MainMenu

class NavigationDrawerFragment : DataAccessFragment() {

    private var callbacks: NavigationDrawerCallbacks? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var drawerLayout: DrawerLayout? = null
    private var listView: ListView? = null
    /**
     * Assigned only in setUp. isDrawerOpen and selectItem reach it through drawerLayout?. calls,
     * so they never read it before setUp, because setUp assigns drawerLayout after this view.
     */
    private lateinit var mFragmentContainerView: View

    /**
     * Check if drawer is open.
     *
     * @return True if open otherwise false.
     */
    val isDrawerOpen: Boolean
        get() = drawerLayout?.isDrawerOpen(mFragmentContainerView) ?: false

    /**
     * Enable/disable navigation drawer button in actionbar.
     *
     * @param enable True/false.
     */
    var drawerIndicatorEnabled : Boolean = true
    set(enable) {
        // Forwards to the toggle only when setUp has already created one; the backing field keeps
        // the value either way.
        mDrawerToggle?.isDrawerIndicatorEnabled = enable
        field = enable
    }

    /**
     * Loaded from preferences in onCreate and set to true the first time the drawer opens; while
     * it is false, setUp may open the drawer automatically.
     */
    private var drawerLearned: Boolean = false
    /**
     * Set when the fragment is recreated from a saved bundle, so setUp does not open the drawer
     * automatically again after rotation or process restore.
     */
    private var restoredFromState: Boolean = false

    private var imageMenuIconSize: Int = 0
    var mImageFetcher: ImageFetcher? = null
    private var menuAdapter: MenuItemArrayAdapter? = null
    private lateinit var mDataAccessActivity : DataAccessActivity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read in the flag indicating whether or not the user has demonstrated awareness of the drawer.
        val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity())
        drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false)

        if (savedInstanceState != null) {
            restoredFromState = true
        }
        // Reusable image fetcher.
        imageMenuIconSize = resources.getDimensionPixelSize(R.dimen.image_menu_icon_size)

        // The same dimension is used for width and height, so menu icons are fetched as squares of
        // image_menu_icon_size pixels.
        this.mImageFetcher = ImageFetcherHelper.getImageFetcher(
                requireActivity(), imageMenuIconSize, imageMenuIconSize)

        val activity = requireActivity() as DataAccessActivity
        // The activity receives the fetcher created just above, so the non-null assertion cannot
        // fail here.
        activity.registerImageFetcher(mImageFetcher!!)
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        try {
            // The parameter is a Context, and the cast fails unless the host implements the
            // callbacks. The original exception is replaced by one with a clearer message.
            callbacks = activity as NavigationDrawerCallbacks
        }
        catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement NavigationDrawerCallbacks.")
        }

        try {
            // A second hard requirement: setUp's toggle listener and the menu fetch both use
            // mDataAccessActivity.
            mDataAccessActivity = activity as DataAccessActivity
        }
        catch (e: ClassCastException) {
            throw ClassCastException("Activity must be of type DataAccessActivity")
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a click arriving after detach reaches no activity.
        callbacks = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always writes 0. onCreate decides restoration only from whether the bundle is non-null,
        // not from this value.
        outState.putInt(STATE_SELECTED_POSITION, 0)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)

        if (resources.getBoolean(R.bool.enable_menu)) {
            // Forwarded only when the menu is enabled; when setUp skipped creating the toggle,
            // mDrawerToggle is null and the safe call does nothing.
            mDrawerToggle?.onConfigurationChanged(newConfig)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container, false)

        val lv = v.findViewById<ListView>(R.id.navigation_drawer_list)
        // Only the row position is used; it is passed to selectItem and on to the host.
        lv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            selectItem(position)
        }

        listView = lv

        // Statusbar layouing
        val placeholder = v.findViewById<FrameLayout>(R.id.statusBarSpacer)
        val params = placeholder.layoutParams

        var statusBarHeight: Int
        // getIdentifier returns 0 when the platform has no such dimension, which selects the
        // fallback branch.
        val statusBarResourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarResourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(statusBarResourceId)
        }
        else {
            val rect = Rect()
            val window = requireActivity().window
            window.decorView.getWindowVisibleDisplayFrame(rect)
            // Falls back to the top edge of the window's visible frame, which is where content
            // begins below the status bar.
            statusBarHeight = rect.top
        }

        // The spacer at the top of the drawer takes the status bar's height so the list starts
        // below it.
        params.height = statusBarHeight
        placeholder.layoutParams = params

        // Applies any adapter stored before this view existed, for example when the menu fetch
        // finished first.
        setListViewAdapter(this.menuAdapter)

        return v
   }

    /**
     * Unchecks the clicked item, closes the drawer and notifies the callbacks.
     */
    private fun selectItem(position: Int) {
        // Unchecking keeps the list from showing a lasting selection after navigation.
        listView?.setItemChecked(position, false)
        drawerLayout?.closeDrawer(mFragmentContainerView)
        // The host gets the raw list position; getMenuItemAt maps it to the adapter's item.
        callbacks?.onNavigationDrawerItemSelected(position)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // The global menu and title appear only while the drawer is open. The drawer listener
        // calls invalidateOptionsMenu on open and close to rerun this method.
        if (drawerLayout != null && isDrawerOpen) {

            inflater.inflate(R.menu.global, menu)
            val actionBar = (activity as AppCompatActivity).supportActionBar

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true)
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Lets the toggle handle the home/up tap that opens or closes the drawer; other items fall
        // through to the default handling.
        return if (mDrawerToggle != null && mDrawerToggle!!.onOptionsItemSelected(item)) {
            true

        } else super.onOptionsItemSelected(item)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        fun onNavigationDrawerItemSelected(position: Int)
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar The Toolbar of this drawer.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout?, toolbar: Toolbar?) {

        // Setup runs when the menu is enabled or the activity's identifier is null or empty.
        // drawerLayout must then be non-null, or the assertion below throws.
        if (resources.getBoolean(R.bool.enable_menu) || Strings.isNullOrEmpty((requireActivity() as DataAccessActivity).identifier)) {
            mFragmentContainerView = this.requireActivity().findViewById(fragmentId)
            this.drawerLayout = drawerLayout

            // Set up the drawer.
            this.drawerLayout!!.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)

            // ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
            val actionBar = (activity as AppCompatActivity).supportActionBar

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
            }

            if (resources.getBoolean(R.bool.enable_menu) || Strings.isNullOrEmpty((requireActivity() as DataAccessActivity).identifier)) {

                mDrawerToggle = object : ActionBarDrawerToggle(
                        activity,                    /* host Activity */
                        this.drawerLayout,           /* DrawerLayout object */
                        toolbar,                     /* ToolBar */
                        R.string.android_navigation_drawer_open,    /* "open drawer" description for accessibility */
                        R.string.android_navigation_drawer_close    /* "close drawer" description for accessibility */
                ) {
                    override fun onDrawerClosed(drawerView: View) {
                        super.onDrawerClosed(drawerView)

                        // Guard because requireActivity throws when the fragment is no longer
                        // attached.
                        if (!isAdded) {
                            return
                        }

                        requireActivity().invalidateOptionsMenu() // calls onPrepareOptionsMenu()

                        // The closed drawer restores the action bar's normal background, while
                        // onDrawerOpened makes it solid.
                        val actionBar = mDataAccessActivity.customActionBar
                        actionBar?.resetActionbarBackground()
                    }

                    override fun onDrawerOpened(drawerView: View) {
                        super.onDrawerOpened(drawerView)

                        if (!isAdded) {
                            return
                        }

                        // Writes the flag only once; apply saves it asynchronously, and the field
                        // is updated first so later opens skip this block.
                        if (!drawerLearned) {
                            drawerLearned = true
                            androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity())
                                    .edit()
                                    .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                                    .apply()
                        }

                        requireActivity().invalidateOptionsMenu() // calls onPrepareOptionsMenu()

                        val actionBar = mDataAccessActivity.customActionBar
                        actionBar?.setSolidActionbar()
                    }
                }

                // Example: on first launch with enable_learn_drawer true, drawerLearned is false
                // and there is no saved state, so the drawer opens once to show the user it
                // exists.
                if (resources.getBoolean(R.bool.enable_learn_drawer) && !drawerLearned && !restoredFromState) {
                    this.drawerLayout?.openDrawer(mFragmentContainerView)
                }

                // Posting runs syncState after the pending layout work, so the toggle's indicator
                // matches whether the drawer is open.
                this.drawerLayout?.post {
                    mDrawerToggle?.syncState()
                }

                // Registers the toggle as a listener, which makes its onDrawerOpened and
                // onDrawerClosed overrides run.
                mDrawerToggle?.let { this.drawerLayout?.addDrawerListener(it) }
            }
        }
    }

    /**
     * Each read of this Unit-typed property builds and starts a new fetch task; it returns no
     * value.
     */
    val menu: Unit
        get() {

            val mediaLayoutSelector = MediaLayoutSelector(R.layout.menu_item)

            val listTransform = GenericListTransform(
                    getString(R.string.xrtv_menu_node),
                    Transform.TRANSFORM_NOOP
            )

            val fetchMenu = object : RRAsyncTask<MenuItemArrayAdapter>(
                    MenuItemArrayAdapter::class.java,
                    mDataAccessActivity,
                    mediaLayoutSelector,
                    listTransform,
                    R.id.async_task_fetch_menu) {
                override fun onCancelled() {
                    super.onCancelled()
                }

                override fun onPostExecute(aVoid: Void?) {
                    super.onPostExecute(aVoid)
                    var dataAdapter = dataAdapter

                    // When the fetch produced no adapter, the static MainMenu items are shown with
                    // this fragment's image fetcher.
                    if (dataAdapter == null) {

                        // Fall back to the static menu using the task's image fetcher.
                        dataAdapter = MenuItemArrayAdapter(
                            context,
                                MediaLayoutSelector(R.layout.menu_item),
                                MainMenu.staticMainMenu.toList(),
                                mImageFetcher
                        )
                        setListViewAdapter(dataAdapter)
                    }
                    else {
                        // A result with zero items keeps whatever adapter is already installed, so
                        // an empty response does not blank an existing menu.
                        if (dataAdapter.count > 0) {
                            setListViewAdapter(dataAdapter)
                        }
                    }
                }
            }.also { it.setImageFetcher(mImageFetcher) }

            // Uses the thread pool executor, so this fetch can run alongside other AsyncTasks
            // instead of queuing behind them; the service URL and the hal_menu string are its
            // parameters.
            fetchMenu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , HttpClientHelper.getServiceUrl(mDataAccessActivity)
                    , getString(R.string.hal_menu)
            )
        }

    fun getMenuItemAt(position: Int): HbxMenuItem? {
        // A negative position returns null before menuAdapter is touched. Otherwise an adapter
        // must already be set, or the assertion throws. Example: with 3 items, position 3 fails 3
        // > 3 and returns null.
        return if (position >= 0 && menuAdapter!!.getCount() > position) {
            menuAdapter!!.getItem(position)
        }
        else null
    }

    fun setListViewAdapter(dataAdapter: MenuItemArrayAdapter?) {
        // Before onCreateView there is no list view, so only the field is stored and onCreateView
        // applies it later; passing null clears both.
        if (this.listView != null) {
            this.listView!!.adapter = dataAdapter
        }

        menuAdapter = dataAdapter
    }


    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // Refreshes the rows whenever menu visibility changes.
        redrawMenu()
    }

    fun redrawMenu() {
        // Does nothing until some adapter has been set.
        this.menuAdapter?.notifyDataSetChanged()
    }


    companion object {

        private val TAG = NavigationDrawerFragment::class.java.simpleName

        private const val STATE_SELECTED_POSITION = "selected_navigation_drawer_position"

        /**
         * Shared by onCreate, which reads the learned flag, and onDrawerOpened, which writes it.
         */
        private const val PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned"
    }
}

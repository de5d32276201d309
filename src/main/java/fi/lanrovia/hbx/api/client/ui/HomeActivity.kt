/*
 * Home screen that, when the user is logged in, asks the service for the media endpoint and builds
 * its content once that request succeeds. onCreate chooses the layout. It uses a finishing layout
 * when casting is enabled but there is no cast context. Otherwise it shows a component widget
 * container if components exist, or a list menu fragment if not. The chosen fragment is kept in a
 * field so the async task callback and swipe refresh can reach it. Loading starts in onPostCreate
 * and starts again after a successful login result.
 */
package fi.lanrovia.hbx.api.client.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment

class HomeActivity : DataAccessActivity() {

    /**
     * Replaced by each initData call; every run uses task ID 0, which is the ID
     * onAsyncHALContentTaskDone matches.
     */
    private var halContentTask: AsyncHALContentTask? = null
    /**
     * onCreate sets at most one of these two fields; on the finishing layout path both stay null,
     * so the task callback initializes neither.
     */
    private var menuFragment : Fragment? = null
    private var mWidgetContainerFragment : Fragment? = null

    override fun handleIntent(intent: Intent) {
         // The title is cleared before the base class handles the intent.
         title = ""
         super.handleIntent(intent)
    }

    override fun initData() {
        // The ID 0 here must match the branch in onAsyncHALContentTaskDone, or the fragments are
        // never initialized.
        halContentTask = AsyncHALContentTask(this as Context, 0)
        // Start by querying service for media endpoint
        halContentTask?.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code LOGIN_REQUEST_ID with RESULT_OK restarts the data load from the media endpoint.
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            initData()
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
            // The base class result decides success; when it is false, the EPG fetch and fragment
            // init below are skipped.
            val doInit = super.onAsyncHALContentTaskDone(taskID, result, response)
            val content = response.body
            when(taskID) {
                0 -> {
                    if(!doInit) {
                        // Something went wrong
                        return doInit
                    }
                    EPGService.runFetchProgramsNowData(this)
                    if(menuFragment is DataAccessFragment)
                        (menuFragment as DataAccessFragment).init()
                    if(mWidgetContainerFragment is ComponentFragment)
                        (mWidgetContainerFragment as ComponentFragment).init()
                }
            }
            return doInit
        }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        if (resources.getBoolean(R.bool.uses_fadein_actionbar)) {
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)
        }

        super.onCreate(savedInstanceState)

        // Cast is enabled but no cast context exists, so a finishing layout is shown and no
        // fragments are added.
        if (resources.getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing)
        } else {
            this.showWaitSpinner = true;

            setContentView(R.layout.activity_main)

            val components = mComponents;
            if (components != null) {
                // Set up widget container
                val widgetFragment = ComponentFragment.newInstance(components);
                supportFragmentManager.beginTransaction().replace(R.id.fragment_widget_container, widgetFragment).commitAllowingStateLoss()
                mWidgetContainerFragment = widgetFragment
            } else {
                // Set up menu item fragment
                val listMenuFragment = HListMenuFragment.newInstance()
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, listMenuFragment).commitAllowingStateLoss()
                menuFragment = listMenuFragment
            }
            // Execute pending actions
            supportFragmentManager.executePendingTransactions();
        }

        // Each setup step runs only if the chosen layout contains that view.
        val actionbar = customActionBar
        if (actionbar != null) {
            if (findViewById<View>(R.id.observableScrollView) != null) {
                actionbar.setUpScrollFade(findViewById(R.id.observableScrollView), R.id.observableScrollView)
            }
            if (findViewById<View>(R.id.refresh_layout) != null) {
                actionbar.setUpSwipeRefresh(findViewById(R.id.refresh_layout), R.id.refresh_layout)
            }
        }

        // Setup swipe refresh
        swipeRefreshLayout = findViewById<View>(R.id.refresh_layout) as? SwipeRefreshLayout
        swipeRefreshLayout?.let {
            // Refresh starts disabled and is not enabled here. When it runs, it only refreshes the
            // widget container, so on the menu fragment path a refresh does nothing.
            it.isEnabled = false
            it.setOnRefreshListener {
                Log.i(simpleClassName, "Refreshing")
                val fragment = mWidgetContainerFragment
                if(fragment != null)
                    customActionBar?.refreshView(fragment)
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        // setup search
        SearchUtil.SetupSearch(this, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Start fetching data
        if(isLoggedIn)
            // If the user is not logged in, no load starts here; onActivityResult restarts it
            // after LOGIN_REQUEST_ID returns RESULT_OK.
            initData()
    }

    override fun onResume() {
        super.onResume()
        setCurrentScreenName("Home")
    }

    companion object {
        /**
         * Used as the log tag.
         */
        internal val simpleClassName = HomeActivity::class.java.simpleName
    }
}

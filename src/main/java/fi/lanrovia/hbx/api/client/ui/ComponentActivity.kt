/*
 * Shows a ComponentFragment for mComponents and loads content through AsyncHALContentTask.
 * onCreate picks the layout: if cast is enabled but mCastContext is null, a finishing layout is
 * shown with no fragment; otherwise a wait spinner is enabled and the fragment is placed. initData
 * starts a new task and reinitializes the fragment. It runs from onPostCreate for logged-in users,
 * after a successful login result, and on every new intent.
 */
package fi.lanrovia.hbx.api.client.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import androidx.fragment.app.Fragment

class ComponentActivity : DataAccessActivity() {

    /**
     * Replaced by a new task on each initData call.
     */
    private var contentTask: AsyncHALContentTask? = null
    /**
     * Set only when showComponentFragment commits a fragment, so it stays null until components
     * are non-empty.
     */
    private var fragment: Fragment? = null

    override fun initData() {
        val t = AsyncHALContentTask(this as Context, 0)
        this.contentTask = t
        // The task receives the service URL and the hal_media string as its parameters.
        t.execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))
        val f = fragment
        // The type check also skips the call while no fragment has been shown.
        if (f is ComponentFragment) {
            f.init()
        }
    }

    override fun onActivityResult(requestCode:kotlin.Int, resultCode:kotlin.Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request LOGIN_REQUEST_ID reloads data only on RESULT_OK; any other result or request code does
            // nothing.
            LOGIN_REQUEST_ID -> if (resultCode == Activity.RESULT_OK) {
                initData()
            }
            else -> {}
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        if (resources.getBoolean(R.bool.uses_fadein_actionbar)) {
            supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState)
        // Cast enabled without a cast context means no wait spinner and no fragment.
        if (resources.getBoolean(R.bool.enable_cast) && mCastContext == null) {
            setContentView(R.layout.activity_main_finishing)
        } else {
            showWaitSpinner = true
            setContentView(R.layout.activity_main)
            showComponentFragment()
        }

        val customActionBar = customActionBar
        // The scroll fade is set up only when both the action bar and the scroll view exist in the
        // chosen layout.
        if (customActionBar != null && findViewById<View?>(R.id.observableScrollView) != null) {
            val observableScrollView = findViewById<View>(R.id.observableScrollView)
            // Actually only used for fading:
            customActionBar.setUpScrollFade(observableScrollView, R.id.observableScrollView)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.search_menu, menu)
        // Runs after inflation so the search menu items already exist.
        SearchUtil.SetupSearch(this, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled before the fragment is rebuilt; data is then reloaded without
        // a login check.
        handleIntent(intent)
        showComponentFragment()
        initData()
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Data is loaded after creation only for logged-in users; otherwise it waits for another
        // trigger such as request LOGIN_REQUEST_ID.
        if (isLoggedIn) initData()
    }

    public override fun onResume() {
        super.onResume()
        // The screen name is reported again on every resume.
        setCurrentScreenName("Component")
    }

    private fun showComponentFragment() {
        // Null components return before flushing transactions; an empty list skips the replace but
        // still flushes.
        val components = mComponents ?: return
        if (!components.isEmpty()) {
            val f = ComponentFragment.newInstance(components)
            // commitAllowingStateLoss lets the replace run even after state was saved, such as
            // from onNewIntent, at the risk of the change being lost on restore.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_widget_container, f).commitAllowingStateLoss()
            fragment = f
        }
        // Runs the commit synchronously so the fragment is attached before initData calls init on
        // it.
        supportFragmentManager.executePendingTransactions()
    }

    companion object {
        private val TAG = ComponentActivity::class.java.simpleName
    }
}

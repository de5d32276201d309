/*
 * Base activity for screens that load HAL content through async tasks. It keeps track of those
 * tasks, reacts to their results, and gates every screen behind a login flag kept in default
 * shared preferences. onCreate builds the wait dialog, the cast listener and the analytics
 * delegate, reads the intent's settings bundle, and checks Play services before it touches the
 * Cast framework. onPostCreate wires the navigation drawer and starts login when the flag is off.
 * Tasks join mAsyncTasks through registerOnFinishedListener, report back through
 * onAsyncHALContentTaskDone, and are cancelled in onStop. signOut clears the flag and caches, then
 * relaunches the app.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Adapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.ui.BaseAppCompatActivity
import fi.lanrovia.hbx.api.client.ui.CustomActionBar
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.ui.NavigationDrawerFragment
import fi.lanrovia.hbx.api.client.ui.PushIntentFragment
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.koin.android.ext.android.inject
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Abstract base that each subclass must complete with initData. It also serves as the task,
 * navigation drawer and dialog-cancel callback, so tasks and fragments report straight to the
 * activity that owns them.
 */
abstract class DataAccessActivity : BaseAppCompatActivity(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, NavigationDrawerFragment.NavigationDrawerCallbacks, DialogInterface.OnCancelListener {
    var mTitle: CharSequence? = null
    var mActivityRR: ReadableRepresentation? = null
    private var mNavigationDrawerFragment: NavigationDrawerFragment? = null
    var mDataSource: Adapter? = null
    var waitDialog: ProgressDialog? = null
    var showWaitSpinner: Boolean = false
    /**
     * Filled by handleIntent from the activity_widgets entry of the settings bundle. It stays null
     * when the bundle or that key is absent, and becomes an empty list when the entry is not a
     * list.
     */
    var mComponents: List<HbxComponent>? = null
    var mCastContext: CastContext? = null
    /**
     * Declared with a star projection, so onResume and onPause cast it to
     * SessionManagerListener<Session> before adding or removing it. It is assigned in onCreate
     * before super.onCreate runs.
     */
    var mSessionManagerListener: SessionManagerListener<*>? = null
    /**
     * Preference key for the login flag, set in onCreate from getLoggedInKey. isLoggedIn and
     * setLoggedIn both read it, so neither may run before onCreate.
     */
    private var loggedInKey: String? = null
    /**
     * Stops doLogin from launching the login screen twice. It is cleared in onCreate and when a
     * login result arrives.
     */
    private var loginPending = false
    /**
     * Only created when the theme defines customActionbarLayout. Otherwise it stays null, and
     * applyActionBarStyle styles the stock action bar instead.
     */
    var customActionBar: CustomActionBarBase? = null
        private set
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var observableScrollView: CustomActionBarBase? = null
    /**
     * Refreshed in onResume and by CastSessionListener, and cleared in onPause.
     */
    private var castSession: CastSession? = null
    /**
     * Stays null when Play services are unavailable, when cast is disabled, or when the Cast
     * lookup throws. In those cases every listener registration in onResume and onPause is
     * skipped.
     */
    private var sessionManager: SessionManager? = null
    /**
     * Assigned in onCreate before super.onCreate. Any send* method called before that throws
     * because the lateinit property is uninitialized.
     */
    private lateinit var mFCMAnalyticsSenderDelegate: FCMAnalyticsSenderDelegate

    /**
     * Resolved through Koin on first access, not at construction.
     */
    internal val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * This list stores all pending HTTP requests of this Activity; they are cancelled in onStop().
     */
    var mAsyncTasks = CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>()

    /**
     * This list stores all image fetchers used by this Activity.
     */
    var mImageFetcherList: MutableList<ImageFetcher> = mutableListOf()

    /**
     * Cast availability state of this Activity.
     */
    var isCastSupported = 3

    /**
     * Built on first access, with this activity serving as both its context and its callbacks.
     */
    val playbackStarter: PlaybackStarterDelegate by lazy { PlaybackStarterDelegate(callbackContext, this) }

    /**
     * Starts empty and is reset to empty in onCreate and onNewIntent before the intent is read. A
     * bundle lookup can make it null, and shouldShowNavigationMenu treats null and blank the same
     * way.
     */
    var identifier: String? = ""
        private set

    val context: Context
        get() = this

    /**
     * Returns the activity itself, the same object that context returns, to satisfy the task
     * callback interface.
     */
    override val callbackContext: Context
        get() = this@DataAccessActivity

    /**
     * Manually enable drawer menu indicator.
     */
    fun setDrawerIndicatorEnabled(value: Boolean) {
        // Does nothing when there is no drawer fragment, which is the case whenever
        // shouldShowNavigationMenu was false in onPostCreate.
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment!!.drawerIndicatorEnabled = value
        }
    }

    /**
     * Reports false when no drawer fragment exists, rather than a stored value.
     */
    fun getDrawerIndicatorEnabled(): Boolean {
        return if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment!!.drawerIndicatorEnabled
        } else false
    }

    /**
     * Only the login request code is handled. Every other request code just goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOGIN_REQUEST_ID -> {
                loginPending = false
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        run {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                            // Restores the stored language when there is one, otherwise the system
                            // locale. signOut removes this same key, so the first login after a
                            // sign-out uses the system locale.
                            val localePref = prefs.getString("SETTING_LANGUAGE_VALUE", null)
                            LocaleHelper.currentLocale = if (localePref != null) Locale(localePref) else LocaleHelper.getSystemLocale()
                        }
                        // initData runs only when the stored flag actually flips. For example, a
                        // stored false plus RESULT_OK makes setLoggedIn return true, isLoggedIn
                        // then reads true, and initData runs. If the flag was already true,
                        // setLoggedIn returns false and initData is skipped.
                        if (setLoggedIn(true)) {
                            if (isLoggedIn) {
                                initData()
                                mNavigationDrawerFragment?.menu
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        setLoggedIn(false)
                        finish()
                    }
                }
                // Whatever the result code was, the activity closes if the flag is still false
                // afterwards. An example is a code other than OK or CANCELED with no stored login.
                if (!isLoggedIn) {
                    finish()
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Built before super.onCreate but not shown here. onAsyncHALContentTaskDone and onDestroy
        // dismiss it when it is showing.
        waitDialog = ProgressDialog(this, R.style.AuraProgressDialog)
        mSessionManagerListener = CastSessionListener()
        mFCMAnalyticsSenderDelegate = FCMAnalyticsSenderDelegate(this)

        super.onCreate(savedInstanceState)

        identifier = ""
        loginPending = false
        // The key has to exist before onPostCreate reads isLoggedIn to decide whether to start
        // login.
        loggedInKey = getLoggedInKey(this)

        applyActionBarStyle()

        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.customActionbarLayout, typedValue, true)
        // A resourceId of 0 means the theme does not define the attribute, so no custom bar is
        // created.
        if (typedValue.resourceId != 0) {
            customActionBar = CustomActionBar(this)
            customActionBar?.setupActionBar()
        }

        handleIntent(intent)
        // A separate activity_widgets bundle extra can override the identifier, but only when that
        // bundle itself also holds an activity_widgets key.
        val bundle = intent.getBundleExtra("activity_widgets")
        if (bundle != null && bundle.containsKey("activity_widgets")) {
            identifier = bundle.getString("activity_identifier")
        }
        val thisContext = this
        val dataFactory = HalResourceTransformFactory(thisContext)
        val gms = GoogleApiAvailability.getInstance()
        val GMSStatus = gms.isGooglePlayServicesAvailable(thisContext)
        // On any status other than SUCCESS, the user gets a notification and a resolution dialog
        // whose cancel callback finishes the activity. Cast setup is skipped entirely, so
        // sessionManager stays null.
        if (GMSStatus != ConnectionResult.SUCCESS) {
            gms.showErrorNotification(this, GMSStatus)
            gms.getErrorDialog(this, GMSStatus, GMS_AVAILABILITY_REQUEST_ID) { finish() }?.show()
        } else {
            // Any RuntimeException thrown by the Cast lookup is printed, and the cast fields keep
            // their null values.
            try {
                if (resources.getBoolean(R.bool.enable_cast)) {
                    val cc = CastContext.getSharedInstance(this)
                    sessionManager = cc.sessionManager
                    // Look up the current session here as well
                    mCastContext = CastContext.getSharedInstance(this)
                    if (mCastContext != null) {
                        // Reads a session that may already be connected, so the state is known
                        // before any listener callback arrives.
                        castSession = mCastContext!!.sessionManager.currentCastSession
                    }
                }
            } catch (rte: RuntimeException) {
                rte.printStackTrace()
            }
        }
    }

    /**
     * Records the session when one starts or resumes, and invalidates the options menu on start,
     * resume, end and failures so that onCreateOptionsMenu runs again. It is registered only
     * between onResume and onPause.
     */
    inner class CastSessionListener : SessionManagerListener<CastSession> {
        override fun onSessionStarted(castSession: CastSession, s: String) {
            this@DataAccessActivity.castSession = castSession
            invalidateOptionsMenu()
        }

        override fun onSessionEnding(castSession: CastSession) {
        }

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
            this@DataAccessActivity.castSession = castSession
            invalidateOptionsMenu()
        }

        override fun onSessionResumeFailed(castSession: CastSession, i: Int) {
            invalidateOptionsMenu()
        }
        override fun onSessionSuspended(castSession: CastSession, i: Int) {
        }
        override fun onSessionStarting(castSession: CastSession) {
        }
        override fun onSessionEnded(castSession: CastSession, i: Int) {
            invalidateOptionsMenu()
        }
        override fun onSessionStartFailed(castSession: CastSession, i: Int) {
            invalidateOptionsMenu()
        }
        override fun onSessionResuming(castSession: CastSession, s: String) {
        }
    }

    /**
     * Returns the message of the first task with this ID. registerOnFinishedListener keeps at most
     * one task per ID, so normally there is at most one match. When no task matches, it logs an
     * error and returns null.
     */
    fun getLastErrorMessageForTask(taskID: Int): String? {
        val tasks = mAsyncTasks.filter { element -> element.taskID == taskID }
        for (task in tasks) {
            return task.lastErrorMessage
        }
        Log.e(TAG, "Task with id '$taskID' was not found")
        return null
    }

    /**
     * Returns -1 when no task matches. That value equals none of the codes
     * onAsyncHALContentTaskDone checks, so a missing task triggers neither login nor the error
     * dialog.
     */
    fun getLastResponseCodeForTask(taskID: Int): Int {
        val tasks = mAsyncTasks.filter { element -> element.taskID == taskID }
        for (task in tasks) {
            return task.lastResponseCode
        }
        Log.e(TAG, "Task with id '$taskID' was not found")
        return -1
    }

    /**
     * Like the getters above, but it returns the task itself and does not log when nothing is
     * found.
     */
    fun getTaskObjectForId(taskID: Int): AsyncHALContentTaskBase<*>? {
        for (task in mAsyncTasks) {
            if (task.taskID == taskID) {
                return task
            }
        }
        return null
    }

    /**
     * Returns a new list, so adding or removing entries in it leaves mAsyncTasks unchanged.
     */
    fun getTaskObjectListForId(taskID: Int): MutableList<AsyncHALContentTaskBase<*>> {
        return mAsyncTasks.filter { element -> element.taskID == taskID }.toMutableList()
    }

    /**
     * Returns whether the stored value changed, with a missing key counting as false. For example,
     * calling it with false on a fresh install returns false and writes nothing. apply updates the
     * in-memory preferences at once, so an isLoggedIn read right after sees the new value.
     */
    fun setLoggedIn(isOnline: Boolean): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val before = pref.getBoolean(loggedInKey, false)
        val editor = pref.edit()
        val changed = before != isOnline
        if (changed) {
            editor.putBoolean(loggedInKey, isOnline)
        }
        editor.apply()
        return changed
    }

    /**
     * Read from preferences on every access, with false when the key is missing.
     */
    val isLoggedIn: Boolean
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            return pref.getBoolean(loggedInKey, false)
        }

    /**
     * The navigation menu is always shown in MainActivity; elsewhere only if menus are enabled
     * and the activity has an identifier.
     */
    fun shouldShowNavigationMenu(): Boolean {
        // Compares exact class names, so only MainActivity itself matches and a subclass of it
        // does not.
        if (this::class.java.name == MainActivity::class.java.name) {
            return true
        }
        // An identifier of null, of an empty string, or of only spaces gives false even when menus
        // are enabled.
        return resources.getBoolean(R.bool.enable_menu) && identifier != null && !identifier!!.isBlank()
    }

    /**
     * Starts MainActivity as a fresh task that clears the current one. While loginPending is set,
     * further calls only log a message.
     */
    open fun doLogin() {
        if (!loginPending) {
            loginPending = true
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            Log.i(TAG, "Login screen already showing")
        }
    }

    /**
     * Changes nothing except the action bar title when the intent has no settings bundle. The
     * title falls back to the activity's own title when activity_name is missing.
     */
    open fun handleIntent(intent: Intent) {
        val bundle = intent.getBundleExtra("activity_settings_array")
        if (bundle != null) {
            mTitle = if (bundle.containsKey("activity_name")) bundle.getString("activity_name") else title
            if (bundle.containsKey("activity_identifier")) {
                identifier = bundle.getString("activity_identifier")
            }
            if (bundle.containsKey("activity_widgets")) {
                val widgets = bundle.get("activity_widgets")
                mComponents = if (widgets is List<*>) {
                    // A list holding only HbxComponent items is cast and used as is. A mixed list
                    // is filtered instead, so [c1, "x", c2] becomes [c1, c2].
                    if (widgets.all { it is HbxComponent }) {
                        @Suppress("UNCHECKED_CAST")
                        widgets as List<HbxComponent>
                    } else {
                        widgets.filterIsInstance<HbxComponent>()
                    }
                } else {
                    emptyList()
                }
            }
        }
        supportActionBar?.title = mTitle
    }

    /**
     * Subclasses can override this to get notifications when a waitDialog dismiss request comes
     * in. This can be used to interrupt a specific async task if desired.
     */
    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        // This only dismisses the dialog. Stopping the task itself is left to subclass overrides.
        if (waitDialog != null) {
            waitDialog!!.dismiss()
        }
    }

    /**
     * Styles the stock action bar only when the theme has no custom layout. Its background comes
     * from customActionbarBackground when that is defined, otherwise from the default
     * actionbar_background drawable.
     */
    fun applyActionBarStyle() {
        val actionbar = supportActionBar
        val typedValueLayout = TypedValue()
        theme.resolveAttribute(R.attr.customActionbarLayout, typedValueLayout, true)
        if (actionbar != null) {
            if (typedValueLayout.resourceId == 0) {
                actionbar.title = mTitle
                actionbar.setDisplayUseLogoEnabled(true)
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.customActionbarBackground, typedValue, true)
                actionbar.setBackgroundDrawable(if (typedValue.resourceId != 0) resources.getDrawable(typedValue.resourceId) else resources.getDrawable(R.drawable.actionbar_background))
            }
        }
    }

    /**
     * Override this method to provide custom implementation for processing a representation for this activity.
     * @param taskID The unique identifier for the requesting task
     * @param response Response from the service
     * @return Boolean value to tell the caller if further processing is required or not
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, dataSource: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        // The wait dialog is dismissed first, so it closes whatever the outcome.
        val representation = response.body
        if (waitDialog != null && waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
        // An empty body with code 200 or 401 sends the user to login, unless the task ID is in
        // SKIP_NULL_CHECK_TASKS. For example, a task answering 401 with no body triggers doLogin,
        // and processing then continues below.
        if (representation == null
                && (getLastResponseCodeForTask(taskID) == 200 || getLastResponseCodeForTask(taskID) == 401)
                && !AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID)) {
            doLogin()
        }
        if (representation == null) {
            // An empty body with code 403 or 500 returns false. The dialog, whose OK button
            // finishes the whole task affinity, appears only when the task recorded a message.
            when (getLastResponseCodeForTask(taskID)) {
                403, 500 -> {
                    val message = getLastErrorMessageForTask(taskID)
                    Log.w(TAG, "Got code forbidden: $message")
                    if (message != null) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok) { _, _ -> finishAffinity() }
                        builder.create().show()
                    }
                    return false
                }
            }
        }

        // A true result tells the caller it may go on processing. False means either one of the
        // error cases above or an activity that is already finishing.
        if (isFinishing) {
            return false
        }
        return true
    }

    override fun onCancel(dialog: DialogInterface?) {
        // Closes whichever dialog was cancelled, with this activity acting as its cancel listener.
        dialog?.dismiss()
    }

    /**
     * The style is reapplied after the change. The drawer is set up again only when both the
     * drawer fragment and a custom action bar exist.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyActionBarStyle()
        if (mNavigationDrawerFragment != null) {
            if (customActionBar != null) {
                mNavigationDrawerFragment!!.setUp(
                        R.id.navigation_drawer,
                        findViewById<View>(R.id.drawer_layout) as DrawerLayout,
                        null)
                if (isLoggedIn) {
                    mNavigationDrawerFragment!!.menu
                }
            }
        }
    }

    /**
     * The title is restored only while the drawer is closed, so an open drawer keeps its own
     * action bar state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment!!.isDrawerOpen) {
            restoreActionBar()
        }
        if (resources.getBoolean(R.bool.enable_cast)) {
            if (sessionManager != null) {
                menu.findItem(R.id.media_route_menu_item)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        for (imgFetcher in mImageFetcherList) {
        }
        // Dismissing a dialog that is still showing before destruction prevents Android from
        // reporting a leaked window.
        if (waitDialog != null && waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
        super.onDestroy()
    }

    override fun onNavigationDrawerItemSelected(position: Int) {
        // Passes null when there is no drawer fragment, and startActivityFromMenuItem ignores
        // null.
        startActivityFromMenuItem(if (mNavigationDrawerFragment != null) mNavigationDrawerFragment!!.getMenuItemAt(position) else null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Clearing the identifier first means a new intent without activity_identifier does not
        // inherit the old value.
        identifier = ""
        handleIntent(intent)
        if (shouldShowNavigationMenu()) {
            // The fragment is looked up here as well, because onPostCreate skips the lookup when
            // the navigation menu was hidden at that time.
            if (mNavigationDrawerFragment == null) {
                val fragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer)
                mNavigationDrawerFragment = if (fragment is NavigationDrawerFragment) fragment else null
            }
            mNavigationDrawerFragment?.redrawMenu()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // Opens voice control with its device selector hidden. CLEAR_TOP reuses an existing
            // instance in the back stack.
            R.id.action_voice_control -> {
                val intent = Intent(this, VoiceControlActivity::class.java)
                intent.putExtra("show_device_selector_ui", false)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            // When the navigation menu is shown, Up is passed to super. Otherwise it simply
            // finishes this activity.
            android.R.id.home -> {
                // Handle Up navigation (arrow icon)
                if (shouldShowNavigationMenu()) {
                    return super.onOptionsItemSelected(item)
                }
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        // The listener is removed before super.onPause, matching its registration in onResume, and
        // the session reference is dropped while the activity is paused.
        if (sessionManager != null) {
            @Suppress("UNCHECKED_CAST")
            sessionManager!!.removeSessionManagerListener(mSessionManagerListener as SessionManagerListener<Session>)
            castSession = null
        }
        super.onPause()
        if (customActionBar != null) {
            customActionBar!!.onPause()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        resources.getBoolean(R.bool.enable_cast)
        if (shouldShowNavigationMenu()) {
            // The drawer is looked up only after onCreate has laid out the views, and only on
            // screens that show the navigation menu.
            mNavigationDrawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment?
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment?.setUp(
                        R.id.navigation_drawer,
                        findViewById<View>(R.id.drawer_layout) as DrawerLayout,
                        null)
                if (isLoggedIn) {
                    mNavigationDrawerFragment?.menu
                }
            }
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        if (resources.getBoolean(R.bool.enable_push_gesture)) {
            val targetFragment = supportFragmentManager.findFragmentById(R.id.fragmentDropTargets) as PushIntentFragment?
        }
        // Every screen checks the flag after it is created, and starts login when the flag is off.
        if (!isLoggedIn) {
            doLogin()
        }
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}

    @SuppressLint("InlinedApi")
    override fun onResume() {
        if (sessionManager != null) {
            // The current session is read before the listener is re-registered, because session
            // changes during the pause were not delivered.
            castSession = sessionManager!!.currentCastSession
            @Suppress("UNCHECKED_CAST")
            sessionManager!!.addSessionManagerListener(mSessionManagerListener as SessionManagerListener<Session>)
        }
        super.onResume()
        customActionBar?.onResume()
        for (imgFetcher in mImageFetcherList) {
        }
    }

    /**
     * Keeps mTitle in step with the action bar, so restoreActionBar shows the same section title
     * later.
     */
    open fun onSectionAttached(item: String) {
        val actionBar = supportActionBar
        mTitle = item
        actionBar?.title = item
    }

    override fun onStop() {
        // Each task is cancelled with interruption. It stays in mAsyncTasks until a task with the
        // same ID replaces it or registration prunes finished ones.
        for (task in mAsyncTasks) {
            task.cancel(true)
        }
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The running-pressure levels and the UI-hidden level only trim Glide's caches. The
        // background level also cancels EPG tasks and clears stored program data.
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> Glide.get(this).trimMemory(level)
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                Glide.get(this).trimMemory(level)
                EPGService.runCancelAllTasks(this)
                EPGService.runClearAllProgramData(this)
            }
        }
    }

    /**
     * Keeps track of all created image fetchers.
     *
     * @param imageFetcher ImageFetcher
     */
    fun registerImageFetcher(imageFetcher: ImageFetcher) {
        // Fetchers are kept for the whole life of the activity, and nothing shown here removes
        // them.
        mImageFetcherList.add(imageFetcher)
    }

    /**
     * Implementations of AsyncHALContentTaskBase call this method to register for 'OnFinished' events.
     */
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        //remove old reference for same task and finished tasks
        for (task in mAsyncTasks) {
            // Drops any older task with the same ID and every finished task, so the list holds at
            // most one task per ID. Removing inside the loop works because CopyOnWriteArrayList
            // iterates over a snapshot.
            if (task.taskID == asyncTask.taskID || task.status == AsyncTask.Status.FINISHED) {
                mAsyncTasks.remove(task)
            }
        }
        mAsyncTasks.add(asyncTask)
    }

    open fun restoreActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.title = mTitle
    }

    /**
     * This and the other send methods forward to the analytics delegate created in onCreate.
     */
    fun sendFCMEvent(event: String, bundle: Bundle) {
        mFCMAnalyticsSenderDelegate.sendFCMEvent(event, bundle)
    }

    fun sendMediaPlayEvent(media: Media) {
        mFCMAnalyticsSenderDelegate.sendMediaPlayEvent(media)
    }

    fun sendPurchaseEvent(resource: String, coupon: String) {
        mFCMAnalyticsSenderDelegate.sendPurchaseEvent(resource, coupon)
    }

    fun sendSearchEvent(searchTerm: String) {
        mFCMAnalyticsSenderDelegate.sendSearchEvent(searchTerm)
    }

    fun sendViewItemEvent(media: Media) {
        mFCMAnalyticsSenderDelegate.sendViewItemEvent(media)
    }

    fun sendViewItemEvent(resource: String, name: String, type: String) {
        mFCMAnalyticsSenderDelegate.sendViewItemEvent(resource, name, type)
    }

    fun setCurrentScreenName(screenName: String) {
        mFCMAnalyticsSenderDelegate.setCurrentScreen(screenName)
    }

    /**
     * The order matters: the flag, the stored token, the HTTP and image caches, and the language
     * setting are cleared first. Only then is the app relaunched as a fresh task that clears every
     * activity in the current one.
     */
    fun signOut() {
        setLoggedIn(false)
        val reader = HalReader(this)
        reader.removeContextToken("xrtv")
        HttpClientHelper.deleteCache()
        ImageFetcherHelper.clearCache(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.remove("SETTING_LANGUAGE_VALUE")
        editor.apply()
        LocaleHelper.currentLocale = LocaleHelper.getSystemLocale()
        val packageManager = packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Signs out for a sign-out menu item and opens the activity linked to the menu item, if any.
     *
     * @param menuItem The selected menu item, or null.
     */
    fun startActivityFromMenuItem(menuItem: HbxMenuItem?) {
        // A sign-out item still goes on to open its linked activity if it has one.
        if (menuItem?.type == HbxMenuItem.MainMenuType.SIGN_OUT) {
            signOut()
        }
        if (menuItem != null) {
            if (menuItem.linkActivity != null) {
                try {
                    // linkActivity holds a fully qualified class name, and a missing class is
                    // printed with no activity started. REORDER_TO_FRONT brings an existing
                    // instance forward, which then receives the settings bundle through
                    // onNewIntent.
                    val activityClass = Class.forName(menuItem.linkActivity)
                    val intent = Intent(this@DataAccessActivity, activityClass)
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    intent.putExtra("activity_settings_array", menuItem.settingsBundle)
                    startActivity(intent)
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Called after a login result flips the stored flag to true, to load this screen's content.
     */
    abstract fun initData()

    companion object {
        // Request code checked in onActivityResult for login results.
        const val LOGIN_REQUEST_ID = 1000
        // Request code for the Play services resolution dialog. No result handling for it appears
        // here.
        const val GMS_AVAILABILITY_REQUEST_ID = 1001
        const val LOGGED_IN_KEY_BASE = "LOGGED_IN_VALUE"

        const val RESULT_DELETED = 2000

        private val TAG: String = DataAccessActivity::class.java.simpleName

        init {
            // Runs once when the class is initialized, so vector drawables load from resources
            // before any subclass inflates views.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Appends the service URI's host to LOGGED_IN_VALUE, so each host keeps its own login
        // flag. A null host is concatenated as the text null.
        fun getLoggedInKey(context: Context): String {
            val hashKey = HttpClientHelper.getServiceUri(context).host
            return LOGGED_IN_KEY_BASE + hashKey
        }
    }
}

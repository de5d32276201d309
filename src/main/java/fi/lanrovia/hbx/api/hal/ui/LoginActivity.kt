/*
 * Shows a login form, checks its input and runs a background task that signs in against a HAL
 * service in two realms, then finishes with RESULT_OK. onCreate fills the fields from default
 * shared preferences and wires the listeners. The sign-in button or the password IME action calls
 * attemptLogin, which validates the input and starts UserLoginTask. The task fetches the service
 * root, posts credentials and device data, checks the returned authorities, stores the token for
 * both realms, and reads the user's profile language. The loginTask field is shared state that
 * allows one attempt at a time. Logo taps or media play keys toggle a persisted developer mode
 * that reveals the server URL view.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import com.fasterxml.jackson.core.JsonProcessingException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import com.umee.tv.R

import fi.lanrovia.hbx.api.app.ServicePreferences
import fi.lanrovia.hbx.api.client.ui.LoginPreferenceActivity
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.JsonHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.mediaplayer.util.Security
import fi.lanrovia.view.ServerTextView

import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern

import javax.net.ssl.SSLHandshakeException

/**
 * Plain Activity rather than AppCompatActivity, so menus and dialogs rely on the themed context
 * passed to them.
 */
class LoginActivity : Activity() {
    /**
     * The init block runs once when the class is loaded, before any instance exists, so vector
     * drawables referenced from resources work in this screen's layout.
     */
    companion object {
        private val TAG = LoginActivity::class.java.simpleName
        /**
         * Realm name for the first phase of login; the second phase uses the literal "xrtv".
         */
        const val REALM = "hbx"

        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Non-null only while a login is running. attemptLogin returns early when it is set, and
     * onPostExecute or onCancelled clears it so a new attempt can start.
     */
    private var loginTask : UserLoginTask? = null

    // UI references.
    private var username: String? = null
    /**
     * username and password are snapshots of the fields taken by attemptLogin, then read by
     * doInBackground off the UI thread.
     */
    private var password: String? = null
    /**
     * Cached across attempts, because doInBackground fetches the serial only while this is null.
     */
    private var deviceSerial : String? = null
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText
    private var resetPasswordView: TextView? = null
    private var loginFormView: View? = null
    private var loginStatusView: View? = null
    private lateinit var loginStatusMessageView: TextView
    private var copyrightView: TextView? = null
    private var registerButtonView: View? = null
    private lateinit var context : Context
    /**
     * Counts consecutive logo taps. It resets to zero when developer mode toggles and again at the
     * end of onCreate.
     */
    private var logoTapCount = 0
    private var serverUrlView: View? = null
    /**
     * Set only on a successful login, from the user's profileLanguage property.
     */
    private lateinit var defaultLanguage: String
    /**
     * Loaded from DEVELOPER_VALUE in onCreate and flipped by onLogoTapped. Its value decides
     * whether serverUrlView is shown.
     */
    var developerModeEnabled = false
    /**
     * Kept so the previous tap toast can be cancelled before the next one appears, which stops
     * messages from queueing.
     */
    var toast : Toast? = null
    var resetPasswordUrl = ""

    /**
     * Validates the form on the UI thread and, if it passes, starts the background task. Errors
     * are shown on the fields instead.
     */
    private fun attemptLogin() {
        if (loginTask != null) {
            // Already working, bail
            return
        }

        // Reset errors.
        usernameView.error = null
        passwordView.error = null

        // Store values at the time of the login attempt.
        username = usernameView.text.toString()
        password = passwordView.text.toString()

        // cancel records whether any check failed. focusView ends up as the last failing field
        // checked.
        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.
        if (!password.isNullOrEmpty()) {
            if (password!!.length < 2) {
                passwordView.error =
                        StringService.getText(this, R.string.error_invalid_password)
                focusView = passwordView
                cancel = true
            }
        } else {
            passwordView.error =
                    StringService.getText(this, R.string.error_field_required)
            focusView = passwordView
            cancel = true
        }

        // Check for a valid username address.
        if (username.isNullOrEmpty()) {
            usernameView.error = StringService.getText(this, R.string.error_field_required)
            focusView = usernameView
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageView.text = StringService.getText(this, R.string.login_progress_signing_in)
            showProgress(true)
            loginTask = UserLoginTask()
            // The task takes no parameters, so a single null is passed to execute.
            loginTask!!.execute(null as Void?)
        }
    }

    /**
     * Opens LoginPreferenceActivity straight to the ServicePreferences fragment with no header
     * list. It is reachable only through serverUrlView, which is visible only in developer mode.
     */
    private fun showLoginPreferences() {
        val intent = Intent(this, LoginPreferenceActivity::class.java)
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ServicePreferences::class.java.name)
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
        startActivity(intent)
    }

    /**
     * Enables sign-in only when both fields hold at least one character. It runs from both text
     * watchers, so each keystroke updates the button.
     */
    private fun updateSignInButton() {
        val signInButton = findViewById<ServerTextView>(fi.lanrovia.hbx.api.client.R.id.sign_in_button)
        signInButton.isEnabled =
                findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.username).text.count() > 0 && findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.password).text.count() > 0
    }

    @SuppressLint("ShowToast")
    fun onLogoTapped() {
        // With, for example, 7 taps to trigger, the condition below shows a countdown toast only
        // on taps 5 and 6 (2 and then 1 tap left). Tap 7 flips the mode.
        var clicksToTrigger = resources.getInteger(R.integer.num_clicks_to_enable_developer_mode)

        logoTapCount++
        if (logoTapCount < clicksToTrigger && logoTapCount > clicksToTrigger-3) {
            val tapsMore = clicksToTrigger-logoTapCount
            val msg = if (developerModeEnabled) {
                resources.getQuantityString(R.plurals.debug_taps_to_disable_developer_mode, tapsMore, tapsMore)
            } else {
                resources.getQuantityString(R.plurals.debug_taps_to_enable_developer_mode, tapsMore, tapsMore)
            }
            if (toast != null) {
                toast!!.cancel()
            }
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
            toast!!.show()
        }

        // Once the threshold is reached, the counter restarts, the flag flips and is saved under
        // DEVELOPER_VALUE, and the server URL view is shown or hidden to match.
        if (logoTapCount >= clicksToTrigger) {
            logoTapCount = 0
            developerModeEnabled = !developerModeEnabled
            if (toast != null) {
                toast!!.cancel()
            }
            val msg = if (developerModeEnabled) {
                StringService.getText(this, R.string.debug_developer_mode_enabled)
            } else {
                StringService.getText(this, R.string.debug_developer_mode_disabled)
            }
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG)
            toast!!.show()

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)
            val editor = sharedPref.edit()
            editor.putBoolean("DEVELOPER_VALUE", developerModeEnabled)
            editor.apply()

            updateDeveloperViews()
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    inner class UserLoginTask : AsyncTask<Void, Void, Boolean>() {
        val tag = UserLoginTask::class.java.simpleName
        /**
         * Assigned as the first step of doInBackground, before any return, so onPostExecute can
         * always read it to classify a failure.
         */
        private lateinit var halReader : HalReader
        /**
         * Set when the credentials are accepted but no authority matches the granted-access
         * pattern. onPostExecute then shows the service-required error on the username field.
         */
        var serviceRequired = false

        /**
         * Acts only on 403 or 500. It takes the "message" property of the error representation, or
         * a text naming the code if parsing throws, and shows a dialog on the UI thread whose OK
         * button calls finishAffinity. It returns true so callers stop the login; any other code
         * returns false.
         */
        fun handleErrorResponse(halReader:HalReader) : Boolean {
            var handled = false

            if (listOf(HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_INTERNAL_ERROR).contains(halReader.responseCode)) {
                val msg = try {
                    val rr = halReader.errorResponseRR
                    rr?.getValue("message") as? String?
                } catch (e: RepresentationException) {
                    "Got server code: ${halReader.responseCode}"
                }
                Log.w(tag, "Got code forbidden: $msg")
                runOnUiThread(object : Runnable {
                    override fun run() {
                        AlertDialog.Builder(context)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    finishAffinity()
                                }.create()
                                .show()
                    }
                })
                handled = true
            }

            return handled
        }

        /**
         * Runs in two phases: the hbx realm authenticates and returns a token, then the xrtv realm
         * reuses that token to load the user. Any false result is explained to the user by
         * onPostExecute.
         */
        override fun doInBackground(vararg params: Void): Boolean? {
            var reader = HalReader(context, REALM)
            halReader = reader
            // Fetches the service root. A non-200 code or an unparsable body ends the attempt,
            // leaving the code in reader for onPostExecute.
            var rr = reader.getHal(HttpClientHelper.getServiceUrl(context))

            if (reader.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(tag, "Error fetching data")
                return false
            }

            if (rr == null) {
                Log.e(tag, "Error parsing response")
                return false
            }

            // Null username or password values are left out of the map instead of being sent as
            // null.
            val userData = hashMapOf<String, String>()
            username?.let{ userData.put("username", username!!) }
            password?.let{ userData.put("password", password!!) }

            // use the configured device type only if the server offers the client form
            val clientFormLinks = rr.getResourcesByRel(getString(R.string.hbx_authenticate_client_form))
            val deviceType = if (!clientFormLinks.isEmpty()) {
                getString(R.string.device_type)
            } else {
                "android"
            }
            userData["device_type"] = deviceType

            // The serial is read once per activity instance. A later attempt reuses the cached
            // value.
            if (deviceSerial == null) {
                deviceSerial = Security.getSerial(baseContext)
            }
            val mac = Security.getMacAddress(baseContext)
            userData["mac"] = mac

            deviceSerial?.let { userData.put("device_serial", deviceSerial!!) }
            // Produces text such as "<prefix>; <device name>; SDK: 30".
            userData["device_model"] = "${getString(R.string.device_prefix)}; ${Security.getDeviceName()}; " +
                    "SDK: ${android.os.Build.VERSION.SDK_INT}"
            userData.put("action", "update")

            // The map is serialized to JSON. A serialization failure is logged and the attempt
            // ends.
            var objectMapper = JsonHelper.getObjectMapper()
            var userDataJson : String
            try {
                userDataJson = objectMapper.writeValueAsString(userData)
            } catch (e : JsonProcessingException) {
                Log.e(tag, e.message)
                return false
            }

            // The authentication link is required. If the service root lacks it, the login
            // attempt fails.
            val link = rr.getLinkByRel("hbx:authentication-client")
            if (link == null) {
                Log.e(tag, "Missing authentication link")
                return false
            }
            // From here, reader.responseCode reflects the POST, which is what onPostExecute
            // inspects when login fails.
            rr = reader.postHal(link.href, userDataJson)

            if (reader.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(tag, "Login failed")
                return false
            }

            if (rr == null) {
                return false
            }

            // Only a list value counts, and entries that are not strings are dropped. A missing or
            // non-list value becomes an empty list, which cannot match and so sets
            // serviceRequired.
            val authoritiesValue = rr.properties.get("authorities")
            var authorities: List<String> = if (authoritiesValue is List<*>) {
                if (authoritiesValue.all { it is String }) {
                    @Suppress("UNCHECKED_CAST")
                    authoritiesValue as List<String>
                } else {
                    authoritiesValue.filterIsInstance<String>()
                }
            } else {
                emptyList()
            }
            // matches() requires the whole string to fit. "(GrantedApplicationAccess for HBX valid
            // until X)" passes, but the same text with anything before the parenthesis does not.
            var grantedAuthorityPattern = Pattern.compile("\\(GrantedApplicationAccess for HBX valid.*\\)")
            if (authorities.any { a -> grantedAuthorityPattern.matcher(a).matches() }) {
                // The token is stored under the hbx realm for the host that answered, then stored
                // again in an xrtv-realm reader so its requests are authenticated with it.
                val server = reader.host
                val accessToken = rr.properties.get("access_token") as String
                reader.storeContextToken(server, accessToken, false)

                // continue with the xrtv realm using the same token
                var xrtvReader = HalReader(context, "xrtv")
                xrtvReader.storeContextToken(reader.host, accessToken, false)
                var xrtvRep = xrtvReader.getHal(HttpClientHelper.getServiceUrl(context))

                // A 403 or 500 from the xrtv root has already shown the dialog, so the attempt
                // just stops.
                if (handleErrorResponse(xrtvReader)) {
                    return false
                }

                var userRep: ReadableRepresentation? = null
                // The rel is "xrtv:" plus the hal_me string. If the root or the link is missing,
                // userRep stays null and the login fails.
                val meLinkRel = "xrtv:${getString(R.string.hal_me)}"
                val me = xrtvRep?.getLinkByRel(meLinkRel)
                if (me != null) {
                    userRep = xrtvReader.getHal(me.href, "xrtv")
                    // A 403 or 500 on the user fetch discards whatever was read.
                    userRep = if (handleErrorResponse(xrtvReader)) null else userRep
                }

                if (userRep == null) {
                    return false
                }

                // The profile language is persisted under SETTING_LANGUAGE_VALUE and applied as
                // the current locale before the activity finishes.
                defaultLanguage = userRep.properties.get("profileLanguage") as String
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)
                val editor = sharedPref.edit()
                editor.putString("SETTING_LANGUAGE_VALUE", defaultLanguage)
                editor.apply()

                LocaleHelper.currentLocale = Locale(defaultLanguage)

                // The value is the cuid_prefix string, an underscore, and the user's username
                // property. It is set only when the uses_cuid resource flag is on.
                if (resources.getBoolean(R.bool.uses_cuid)) {
                    Security.setCUID(baseContext, "${getString(R.string.cuid_prefix)}_" + userRep.properties.get("username"))
                }

                // Runs here on the background thread. An IOException is only printed, so the login
                // still counts as successful.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                return true
            } else {
                serviceRequired = true
            }

            return false
        }

        /**
         * After cancel(), this runs instead of onPostExecute. It must clear loginTask and hide the
         * spinner itself.
         */
        override fun onCancelled() {
            loginTask = null
            showProgress(false)
        }

        /**
         * Runs on the UI thread. It clears the running-task guard and restores the form before
         * reporting the outcome.
         */
        override fun onPostExecute(success: Boolean) {
            loginTask = null
            showProgress(false)

            if (success) {
                // On success the result is OK, EPG data is cleared, and the activity closes.
                setResult(Activity.RESULT_OK)
                EPGService.runClearAllData(context)
                finish()
            } else {
                var view : TextView
                if (serviceRequired) {
                    usernameView.error = StringService.getText(this@LoginActivity, R.string.error_service_required)
                    view = usernameView
                } else {
                    // Failures are classified by the hbx reader's last response. An SSL handshake
                    // exception shows the SSL toast. A 200 means the POST succeeded, so the
                    // failure came later in the xrtv phase and is only logged. Any other code gets
                    // the no-network toast. None of these paths moves focus.
                    val reader = halReader
                    if (reader.responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (reader.hasException() && reader.lastException is SSLHandshakeException) {
                            val t = Toast.makeText(context, StringService.getText(this@LoginActivity, R.string.error_ssl_exception), Toast.LENGTH_LONG)
                            t.setGravity(Gravity.CENTER, 0, 0)
                            t.show()
                        } else if (reader.responseCode == HttpURLConnection.HTTP_OK) {
                            // hbx authentication returned 200, so the failure happened during the xrtv requests
                            Log.e(tag, getString(R.string.unhandled_login_failure))
                        } else {
                            val t = Toast.makeText(context, StringService.getText(this@LoginActivity, R.string.error_no_network_connection), Toast.LENGTH_SHORT)
                            t.setGravity(Gravity.CENTER, 0, 0)
                            t.show()
                        }
                        return
                    }
                    // A 401 shows the server's message on the password field when it has one,
                    // otherwise the generic invalid-credentials text.
                    val rr = reader.errorResponseRR
                    var msg = rr?.getValue("message") as? String
                    if (msg != null) {
                        passwordView.error = msg
                    } else {
                        passwordView.error = StringService.getText(this@LoginActivity, R.string.login_invalid_username_or_password)
                    }
                    view = passwordView
                }
                // Moves focus to whichever field received the error.
                view.requestFocus()
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // Fade the progress spinner and the login form in or out.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Both views are made visible before fading so the cross-fade can be seen. The animation
        // end listener then sets the faded-out view to GONE.
        loginStatusView?.let {statusView -> run {
            statusView.visibility = View.VISIBLE
            // The status view fades to 1 when show is true and to 0 otherwise, and the form fades
            // the opposite way.
            statusView.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    statusView.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        }}

        loginFormView?.let {formView -> run {
            formView.visibility = View.VISIBLE
            formView.animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    loginFormView?.visibility = if (show) View.GONE else View.VISIBLE
                }
            })
        }}
    }

    /**
     * Null views are ignored. On TV devices the view is hidden. Elsewhere a click opens the URL
     * with ACTION_VIEW.
     */
    fun bindLink(view: View?, url: String) {
        view?.let {
            if (AndroidTvUtil.isTVDevice(this)) {
                view.visibility = View.GONE
            } else {
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                })
            }
        }
    }

    fun updateDeveloperViews() {
        serverUrlView?.visibility = if (developerModeEnabled) View.VISIBLE else View.GONE
    }

    /**
     * cancel(false) does not interrupt doInBackground, but it makes onCancelled run instead of
     * onPostExecute, so a closed screen is not updated.
     */
    override fun finish() {
        loginTask?.cancel(false)
        super.finish()
    }

    /**
     * Builds the form and its listeners, restores saved values, and applies the stored
     * developer-mode state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        logoTapCount = 0

        setContentView(R.layout.activity_login)

        var mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mFirebaseAnalytics.setCurrentScreen(this, "Login", null)

        // Load previously used login parameters
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // Prefills both fields from the saved USERNAME_VALUE and PASSWORD_VALUE, falling back to
        // the empty_text resource.
        username = sharedPref.getString("USERNAME_VALUE", getString(R.string.empty_text))
        password = sharedPref.getString("PASSWORD_VALUE", getString(R.string.empty_text))
        developerModeEnabled = sharedPref.getBoolean("DEVELOPER_VALUE", false)

        // Set up login form.
        usernameView = findViewById(fi.lanrovia.hbx.api.client.R.id.username)
        // The watcher is added before setText, so prefilling triggers updateSignInButton. The
        // button becomes enabled once both saved values are set.
        usernameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                updateSignInButton()
            }
        })

        usernameView.setText(username)
        // On TV the username field takes initial focus so a remote can start typing there.
        if (AndroidTvUtil.isTVDevice(this)) {
            usernameView.requestFocus()
        }

        passwordView = findViewById(fi.lanrovia.hbx.api.client.R.id.password)
        passwordView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                updateSignInButton()
            }
        })
        findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.password).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                // Both the NEXT and DONE IME actions submit the form, so a keyboard can sign in
                // from the password field.
                if (id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        passwordView.setText(password)

        resetPasswordView = findViewById(R.id.reset_password_link)
        resetPasswordUrl = getString(R.string.reset_password_link)
        // An empty reset_password_link resource hides the reset link entirely.
        if (resetPasswordUrl.isNotEmpty()) {
            bindLink(resetPasswordView, resetPasswordUrl)
        } else {
            resetPasswordView?.visibility = View.GONE
        }

        loginFormView = findViewById(R.id.login_form)
        loginStatusView = findViewById(R.id.login_status)
        loginStatusMessageView = findViewById(R.id.login_status_message)

        copyrightView = findViewById<View>(R.id.copyright_text) as? TextView
        registerButtonView = findViewById(R.id.register_button)

        val loginButton = findViewById<ServerTextView>(fi.lanrovia.hbx.api.client.R.id.sign_in_button)
        loginButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                attemptLogin()
            }
        })

        serverUrlView = findViewById(R.id.change_server_url)
        serverUrlView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showLoginPreferences()
            }
        })

        bindLink(registerButtonView, getString(R.string.register_link))

        copyrightView?.let {
            try {
                val copyrightText = getString(R.string.copyright_text)
                val newText = String.format(copyrightText, getString(R.string.app_name), "20.09-release-build2020102210")
                it.text = newText
            } catch (e : Throwable) {
                // ignore
            }
        }

        // Logo clicks count toward the developer-mode toggle.
        val logoView : View = findViewById<View>(R.id.login_logo)
        logoView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val id = v.id
                if (id == R.id.login_logo) {
                    onLogoTapped()
                }
            }
        })

        // reset logo tap count
        logoTapCount = 0

        // Shows or hides the server URL view to match the developer mode loaded from preferences.
        updateDeveloperViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.login, menu)
        return true
    }

    /**
     * Media play/pause and play keys count as logo taps, so a remote without touch can toggle
     * developer mode.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
        {
            onLogoTapped()
            return true
        }

        return super.onKeyDown(keyCode, event);
    }
}

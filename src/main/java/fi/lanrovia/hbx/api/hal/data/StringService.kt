/*
 * A started foreground Android service and its companion helpers keep one process-wide JSON object
 * of translated strings. Keys are lowercase resource entry names. Lookups through getText,
 * getLocalizedString and setText prefer that JSON and fall back to bundled resources.
 * loadFromPreference restores a language's JSON cached in default shared preferences, and it
 * starts the service with FETCH_LOCALE when nothing usable is cached or Volley's cache entry needs
 * a refresh. The service downloads with Volley, replaces remoteStrings, broadcasts
 * ACTION_STRINGS_CHANGED, stores the JSON and its URL in preferences, then stops itself.
 */
package fi.lanrovia.hbx.api.hal.data

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.umee.tv.R

import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class StringService : Service() {

    companion object {
        val TAG = StringService::class.java.simpleName
        /**
         * Broadcast sent by setRemoteStrings on every replacement, including replacement with
         * null, so listeners can redraw their text.
         */
        const val ACTION_STRINGS_CHANGED = "strings_changed"

        /**
         * Set from the DEVELOPER_VALUE preference each time loadFromPreference runs.
         */
        var developerMode = false
        /**
         * Starts as an empty object, so before any load, lookups take the remote branch and get
         * the bundled default through optString. Null means no usable remote strings and sends
         * getLocalizedString down its localized-context path.
         */
        var remoteStrings: JSONObject? = JSONObject()

        fun getLocalizedString(context: Context, stringId: Int): String {
            val resourceName = context.resources.getResourceName(stringId)
            // drops the "<package>:string/" prefix of the resource name
            val name = resourceName.subSequence(19, resourceName.length).toString().lowercase(Locale.getDefault())
            val lang = LocaleHelper.currentLocale.language
            // The let block returns from the function on its only path, so the run branch after
            // the elvis operator executes only when remoteStrings is null.
            remoteStrings?.let { jsonObject ->
                val value = jsonObject.optString(name, context.getString(stringId))
                Log.d(TAG, String.format("using remote string (lang=%s, key=%s, value=%s)", lang, name, value))
                return value
            } ?: run {
                Log.w(TAG, String.format("remote string not found (lang=%s, key=%s)", lang, name))
                // With no remote JSON, the string comes from LocaleHelper's localized context
                // rather than from the caller's context. A missing resource yields an empty string
                // instead of an exception.
                val localizedContext = LocaleHelper.createLocalizedContext(context)

                try {
                    val value = localizedContext.resources.getString(stringId)
                    Log.d(TAG, String.format("using local string (lang=%s, key=%s, value=%s)", lang, name, value))
                    return value
                } catch (ex: Resources.NotFoundException) {
                    Log.w(TAG, String.format("local string not found (lang=%s, key=%s)", lang, name))
                    return ""
                }
            }
        }

        /**
         * Returns whether remoteStrings is non-null once the cache is read. Any fetch it requests
         * runs later in the service and does not change this result.
         */
        fun loadFromPreference(context: Context, lang: String?): Boolean {
            var fetch = false

            PreferenceManager.getDefaultSharedPreferences(context).run {
                developerMode = getBoolean("DEVELOPER_VALUE", false)

                val serverUrl = getString("strings_source", null)
                val requestUrl = buildUrl(context, lang)

                // The cached JSON counts only when the stored strings_source equals the URL built
                // now. strings_source holds a single URL, so after saving "en", loading "fi" (or a
                // changed server URL) is treated as no cache and leads to a fetch.
                val stringValue = if (serverUrl != requestUrl)
                    null
                else
                    getString("strings_json_$lang", null)

                if (!stringValue.isNullOrEmpty()) {
                    try {
                        val jsonObject = JSONObject(stringValue)
                        setRemoteStrings(context, jsonObject)
                        Log.d(TAG, String.format("using cached remote strings (lang=%s, url=%s)", lang, requestUrl))
                    } catch (ex: JSONException) {
                        Log.e(TAG, String.format("failed to use cached remote strings (lang=%s, url=%s)", lang, requestUrl), ex)
                        setRemoteStrings(context, null)
                    }

                    // The JSON itself comes from preferences. The Volley disk cache, keyed by the
                    // same request URL, is read only for freshness. This queue is never started,
                    // so the cache is initialized here before reading. A missing entry is null and
                    // counts as up to date.
                    val requestQueue = Volley.newRequestQueue(context)
                    val cacheKey = buildUrl(context, lang)
                    requestQueue.cache.initialize()
                    val entry = requestQueue.cache.get(cacheKey)

                    // determines if string cache is up to date or stale
                    if (entry?.refreshNeeded() == true) {
                        Log.d(TAG, String.format("cache is stale (lang=%s, url=%s)", lang, requestUrl))
                        fetch = true
                    } else {
                        Log.d(TAG, String.format("cache is up to date (lang=%s, url=%s)", lang, requestUrl))
                    }
                } else {
                    // Reached for a missing, empty or source-mismatched cache. Lookups fall back
                    // to local resources until a fetch succeeds.
                    setRemoteStrings(context, null)
                    Log.d(TAG, String.format("no cached strings found (lang=%s, url=%s)", lang, requestUrl))
                    fetch = true
                }

                if (fetch) {
                    requestFetch(context, lang)
                }
            }
            return remoteStrings != null
        }

        /**
         * For lang "fi" this gives the server URL followed by "/hbx/translations.json?lang=fi". A
         * null lang is written as "lang=null".
         */
        fun buildUrl(context: Context, lang: String?): String {
            return HttpClientHelper.getServerUrl(context) + "/hbx/translations.json?lang=$lang"
        }

        fun setRemoteStrings(context: Context, jsonObject: JSONObject?) {
            remoteStrings = jsonObject
            context.sendBroadcast(Intent(ACTION_STRINGS_CHANGED))
        }

        /**
         * The command travels as the enum ordinal. Because the service is started with
         * startForegroundService, onStartCommand must call startForeground, which it does before
         * reading the intent.
         */
        fun requestFetch(context: Context, lang: String?) {
            Intent(context, StringService::class.java).let {
                it.putExtra("command", ServiceCommand.FETCH_LOCALE.ordinal)
                it.putExtra("locale", lang)
                ContextCompat.startForegroundService(context, it)
            }
        }

        /**
         * An id of 0 or a null context gives an empty string. Both developerMode branches resolve
         * through getLocalizedString.
         */
        fun getText(context: Context?, stringId: Int): String {
            return if (stringId != 0 && context != null) {
                if (developerMode) {
                    return getLocalizedString(context, stringId)
                } else {
                    getLocalizedString(context, stringId)
                }
            } else {
                ""
            }
        }

        @SuppressLint("SetTextI18n")
        fun setText(context: Context, stringId: Int, view: TextView) {
            if (stringId == 0) {
                view.setText(R.string.empty_text)
                return
            }
            if (developerMode) {
                val text = context.resources.getResourceName(stringId).let { it.subSequence(19, it.length).toString().lowercase(Locale.getDefault()) }
                if (!setText(text, view))
                    view.setText(stringId)
            } else {
                val text = context.resources.getResourceName(stringId).let { it.subSequence(19, it.length).toString().lowercase(Locale.getDefault()) }
                if (!setText(text, view))
                    view.setText(stringId)
            }
        }

        /**
         * jsonObject[key] throws JSONException for a missing key, which is caught. So the result
         * is true only when remoteStrings is non-null and holds the key.
         */
        fun setText(key: String, view: TextView): Boolean {
            remoteStrings?.let { jsonObject ->
                try {
                    val value = jsonObject[key]
                    view.text = value as String
                    return true

                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            return false
        }


    }

    /**
     * Only ordinals are sent in the "command" extra. An intent without that extra reads 0
     * (NOTHING), which matches no branch in onStartCommand.
     */
    enum class ServiceCommand {
        NOTHING, // 0
        FETCH_LOCALE, // 1
        LOAD_LOCALE, // 2
        STORE_LOCALE // 3
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Foreground mode is entered before handling the intent, so the notification exists for
        // every start, including starts with a null intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val channel = NotificationChannel("com.umee.tv", "Translation service", NotificationManager.IMPORTANCE_NONE).apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }

            val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

            // Create a notification and indicate that the app is now in the
            // foreground
            val notification: Notification = NotificationCompat.Builder(this, "com.umee.tv")
                    .setOngoing(true)
                    .setContentTitle("Fetching translations in background")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build()

            startForeground(2, notification)
        } else {
            startForeground(1, Notification())
        }

        intent?.let {
            // The "locale" extra is normalized through Locale, so "FI" becomes "fi" before it is
            // used in URLs and preference keys.
            val langVal = it.getStringExtra("locale")?.let {
                Locale(it).language
            }

            when {
                it.getIntExtra("command", 0) == ServiceCommand.FETCH_LOCALE.ordinal -> {
                    fetchRemoteStrings(langVal)
                }

                // A direct fetch happens only when no cached strings could be parsed.
                // loadFromPreference itself may already have queued a fetch through requestFetch.
                it.getIntExtra("command", 0) == ServiceCommand.LOAD_LOCALE.ordinal -> {
                    if (!loadFromPreference(baseContext, langVal)) {
                        fetchRemoteStrings(langVal)
                    }
                }

                // Writes whatever remoteStrings currently holds under this language, together with
                // this language's URL as strings_source.
                it.getIntExtra("command", 0) == ServiceCommand.STORE_LOCALE.ordinal -> {
                    saveInPreference(this, langVal)
                }
            }


        } ?: run {
            Log.w(TAG, "String service was started without intent")
            stopSelf()
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY
    }

    /**
     * Each call creates a new request queue over HurlStack with HttpClientHelper's SSL factory. On
     * success the response replaces remoteStrings and is saved. On error remoteStrings keeps its
     * previous value. Both outcomes stop the service.
     */
    fun fetchRemoteStrings(lang: String?) {
        val requestUrl = buildUrl(this, lang)
        val requestQueue = Volley.newRequestQueue(this, HurlStack(null, HttpClientHelper.getSslFactory()))

        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.GET, requestUrl, null,
            { response ->
                setRemoteStrings(this@StringService, response)
                Log.d(TAG, String.format("fetched remote strings (lang=%s, url=%s)", lang, requestUrl))

                saveInPreference(this@StringService, lang)
                stopSelf()

            },
            { error ->
                Log.e(TAG, String.format("error fetching remote strings (lang=%s, url=%s)", lang, requestUrl), error)
                stopSelf()
            }) {
        }
        Log.d(TAG, String.format("fetching remote strings (lang=%s, url=%s)", lang, requestUrl))
        requestQueue.add(jsonObjectRequest)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The JSON and its source URL are written together so loadFromPreference can check that they
     * match. If remoteStrings is null, the text "null" is stored, and a later load fails to parse
     * it and clears the strings. apply writes asynchronously.
     */
    fun saveInPreference(context: Context, lang: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("strings_json_$lang", remoteStrings.toString())
            .putString("strings_source", buildUrl(context, lang))
            .apply()
        stopSelf()
    }

}

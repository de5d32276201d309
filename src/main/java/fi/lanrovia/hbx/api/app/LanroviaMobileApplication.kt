/*
 * Application entry point that, on creation, starts Koin with appModule, sets up the HTTP cache
 * and HAL reader, installs the security provider, and starts two background coroutines for the
 * saved language and for Joda time before the default fonts are overridden. The companion keeps
 * the process-wide selected playback device and a set of listeners. setPlaybackDeviceLink stores
 * the link, drops listeners whose activity is destroyed, then notifies the rest. As a locale
 * observer, the application clears EPG state and reloads strings whenever the current locale
 * changes. restartKoin stops Koin and re-runs the same Koin, cache and HAL setup.
 */
package fi.lanrovia.hbx.api.app

import android.content.Context
import android.net.http.HttpResponseCache
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.theoryinpractise.halbuilder.api.Link
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.client.util.TypefaceUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level

/**
 * Main Application class of the app.
 */
class LanroviaMobileApplication : MultiDexApplication(), LocaleHelper.CurrentLocaleObserver {

  /**
   * Companion state lives for the whole process, so every screen reads and changes the same device
   * selection and listener set.
   */
  companion object {
    // my class name used as the tag for the logs
    val TAG: String = LanroviaMobileApplication::class.java.simpleName
    /**
     * Default shared preferences key whose stored language code onCreate reads at startup.
     */
    const val SETTINGS_LANGUAGE_VALUE = "SETTING_LANGUAGE_VALUE"
    private var playbackDeviceLink: Link? = null
    val selectedPlaybackDevice: Link?
      get() = playbackDeviceLink

    /**
     * The null check short-circuits, so the !! runs only when a link is set; e.g. an href ending
     * in "DEFAULT_ROUTE" counts as the default route.
     */
    val isDefaultRouteSelected: Boolean
      get() = selectedPlaybackDevice == null || selectedPlaybackDevice!!.href.endsWith("DEFAULT_ROUTE")

    /**
     * A HashSet, so adding the same listener twice keeps a single entry.
     */
    val playbackDeviceListeners = HashSet<PlaybackDeviceChangedListener>()

    fun addPlaybackDeviceChangedListener(listener: PlaybackDeviceChangedListener) {
      removeListenersForSameContext(listener) // prevent duplicates and stale listeners
      playbackDeviceListeners.add(listener)
    }

    fun removePlaybackDeviceChangedListener(listener: PlaybackDeviceChangedListener?) {
      playbackDeviceListeners.remove(listener)
    }

    /**
     * The link is stored before notifying, so listeners that read selectedPlaybackDevice see the
     * new value, and destroyed activities are pruned first so they get no callback; a null link
     * makes isDefaultRouteSelected true.
     */
    fun setPlaybackDeviceLink(deviceLink: Link?) {
      storeSelectedPlaybackDevice(deviceLink)
      removeDestroyedListeners()
      playbackDeviceListeners.forEach { listener ->
        listener.onPlaybackDeviceChanged(deviceLink)
      }
    }

    private fun storeSelectedPlaybackDevice(deviceLink: Link?) {
      playbackDeviceLink = deviceLink
    }

    /**
     * The new listener's context is unwrapped one ContextThemeWrapper level, but an existing
     * listener matches only if its own context is a ContextThemeWrapper whose base equals that
     * context, so one registered with a bare activity is kept. Matches are collected first and
     * removed afterwards, because removing from the set while iterating it would throw
     * ConcurrentModificationException.
     */
    private fun removeListenersForSameContext(listener: PlaybackDeviceChangedListener) {
      var contextToRemove = listener.contextForAutoRemoval
      if (contextToRemove is ContextThemeWrapper) contextToRemove = contextToRemove.baseContext

      val listenersToBeRemoved = LinkedList<PlaybackDeviceChangedListener>()
      for (l in playbackDeviceListeners) {
        val contextFromListener = l.contextForAutoRemoval
        if (contextFromListener is ContextThemeWrapper && contextFromListener.baseContext == contextToRemove) {
          listenersToBeRemoved.add(l)
        }
      }

      playbackDeviceListeners.removeAll(listenersToBeRemoved)
    }

    /**
     * After unwrapping one ContextThemeWrapper level, only listeners whose context is a destroyed
     * AppCompatActivity are removed; other context types always stay.
     */
    private fun removeDestroyedListeners() {
      val listenersToBeRemoved = LinkedList<PlaybackDeviceChangedListener>()
      for (l in playbackDeviceListeners) {
        var context = l.contextForAutoRemoval

        if(context is ContextThemeWrapper) {
          context = context.baseContext
        }
        if(context is AppCompatActivity && context.isDestroyed) {
          listenersToBeRemoved.add(l)
        }
      }
      playbackDeviceListeners.removeAll(listenersToBeRemoved)
    }
  }

  interface PlaybackDeviceChangedListener {
    /**
     * Used both to replace earlier listeners from the same screen and to drop listeners once their
     * activity is destroyed.
     */
    val contextForAutoRemoval: Context
    fun onPlaybackDeviceChanged(newDevice: Link?)
  }

  /**
   * A repairable Play services error becomes a user notification, and missing Play services is
   * only logged, so startup continues in both cases.
   */
  private fun installSecurityProvider() {
    try {
      ProviderInstaller.installIfNeeded(this)
    } catch (e: GooglePlayServicesRepairableException) {
      val api = GoogleApiAvailability.getInstance()
      api.showErrorNotification(this, e.connectionStatusCode)
    } catch (e: GooglePlayServicesNotAvailableException) {
      Log.w(TAG, "Google play services not available.", e)
    }
  }

  /**
   * Koin starts first, then the HTTP cache and HAL reader; restartKoin relies on this whole
   * sequence running again.
   */
  private fun initKoinAndHal() {
    startKoin {
      androidLogger(Level.ERROR)
      androidContext(this@LanroviaMobileApplication)
      modules(appModule)
    }

    HttpClientHelper.initHttpCache(this.applicationContext)
    HalReader.initHal("HBX-TOKEN")
  }

  override fun onCreate() {
    super.onCreate()
    initKoinAndHal()
    installSecurityProvider()

    // Locale loading runs off the main thread; the locale observer is registered either way, so
    // the language set at sign-in or in the settings also loads its strings.
    GlobalScope.async {
      val preferences = PreferenceManager.getDefaultSharedPreferences(this@LanroviaMobileApplication)
      val languageValue = preferences.getString(SETTINGS_LANGUAGE_VALUE, null)
      // When no language is saved, LocaleHelper.currentLocale keeps its existing value and no
      // strings are loaded here.
      if (languageValue != null) {
        val locale = Locale(languageValue)
        LocaleHelper.currentLocale = locale
        StringService.loadFromPreference(this@LanroviaMobileApplication.baseContext, locale.language)
      }
      LocaleHelper.addCurrentLocaleObserver(this@LanroviaMobileApplication)
    }

    GlobalScope.async {
      // The provider property must be set before JodaTimeAndroid.init so Joda picks up that zone
      // provider.
      System.setProperty("org.joda.time.DateTimeZone.Provider", "fi.lanrovia.hbx.api.client.util.FastDateTimeZoneProvider")
      JodaTimeAndroid.init(this@LanroviaMobileApplication)
    }

    TypefaceUtil.overrideFont(this.applicationContext, "SERIF", resources.getString(R.string.font_family_header))
    TypefaceUtil.overrideFont(this.applicationContext, "DEFAULT", resources.getString(R.string.font_family_text));
  }

  /**
   * EPG tasks are cancelled before EPG data is cleared, and strings are then loaded for the new
   * locale's language code, e.g. "fi" for Locale("fi").
   */
  override fun onCurrentLocaleChanged(currentLocale: Locale) {
    EPGService.runCancelAllTasks(this)
    EPGService.runClearAllData(this)
    StringService.loadFromPreference(this@LanroviaMobileApplication, currentLocale.language)
  }

  override fun onTerminate() {
    // Logs the installed cache's request, hit and network counts before flushing; Android calls
    // onTerminate only in emulated environments.
    val cache = HttpResponseCache.getInstalled()
    Log.i(TAG, "Request count: ${cache.requestCount} Hit count: ${cache.hitCount} Network count: ${cache.networkCount}")

    HttpClientHelper.flushCache()
    LocaleHelper.removeCurrentLocaleObserver(this)
    super.onTerminate()
  }

  /**
   * stopKoin discards every definition and singleton, so the channel media holder and the
   * provision delegate are created again on their next injection.
   */
  fun restartKoin() {
    stopKoin()
    initKoinAndHal()
  }
}

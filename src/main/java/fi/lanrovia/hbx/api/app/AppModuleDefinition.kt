package fi.lanrovia.hbx.api.app

import android.view.SurfaceView
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.models.ContinueWatchingViewModel
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegate
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegateImpl
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.mediaplayer.ExoMediaPlayer
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The app-wide module that LanroviaMobileApplication starts Koin with.
 */
val appModule = module(moduleDeclaration = AppModuleDefinition)

/**
 * Declarations of the app-wide Koin module: singletons for the channel-media holder and the
 * provision delegate, the EPG program scope, a media-player factory and the "continue watching" view model.
 */
object AppModuleDefinition : (Module) -> Unit {

  /**
   * Singletons are shared by every injection; the player is a factory, so each request gets a new
   * instance.
   */
  override fun invoke(module: Module): Unit = with (module) {
    single { ChannelMediaHolder() }

    scope(named("EPG_PROGRAM")) { scoped { RecyclerView.RecycledViewPool() } }
    single<ProvisionDelegate> { ProvisionDelegateImpl(androidContext()) }
    // The playback controller and its surface view must be passed as parameters at injection
    // time; the controller receives all the events of the player.
    factory<LanroviaMediaPlayer> { (controller: LanroviaPlaybackController, surfaceView: SurfaceView) ->
      ExoMediaPlayer(surfaceView.context, surfaceView).apply {
        setOnHBPreparedListener(controller)
        setOnBufferingUpdateListener(controller)
        setOnBHCompletionListener(controller)
        setOnHBErrorListener(controller)
        setOnHBInfoListener(controller)
        setOnHBSeekCompleteListener(controller)
      }
    }

    viewModel { ContinueWatchingViewModel(get()) }
  }
}

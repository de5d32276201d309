package fi.lanrovia.hbx.api.app

import fi.lanrovia.hbx.api.client.models.ContinueWatchingViewModel
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegate
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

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

    scope(named("EPG_PROGRAM")) { }
    single { ProvisionDelegate() }
    // The renderers plugin must be passed as a parameter at injection time; the other five
    // arguments are resolved from the graph.
    factory { (renderersPlugin: RenderersPlugin?) ->
      LanroviaMediaPlayer(get(), get(), get(), get(), renderersPlugin, get())
    }

    viewModel { ContinueWatchingViewModel(get()) }
  }
}

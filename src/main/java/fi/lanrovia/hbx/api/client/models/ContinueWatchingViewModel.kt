/*
 * Holds the ongoing sessions fetched over HAL and exposes flows derived from them. refreshMedia
 * runs in viewModelScope: it resolves the ongoing sessions link from the sessions resource once,
 * fetches the linked list, and publishes it to sessionsState. Each access of hasMedia, moviesList
 * or recordingsList builds a new flow chain over that state. Each collector therefore runs its own
 * split.
 */
package fi.lanrovia.hbx.api.client.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.datastructures.Session
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.transform.SessionEmbeddedListTransform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ContinueWatchingViewModel (application: Application) :
    AndroidViewModel(application) {

    /**
     * Starts empty, so collectors first see an empty list and hasMedia emits false until a fetch
     * completes.
     */
    private val sessionsState = MutableStateFlow<List<Session>>(emptyList())
    /**
     * Stays null if the HAL response or the link with that rel is missing, so the next refresh
     * retries the lookup.
     */
    private var continueLink: Link? = null

    val hasMedia: Flow<Boolean>
        get() = HasMediaFlow(sessionsState)

    /**
     * Distinct pairs only: a refresh returning equal sessions emits nothing new; the split runs on
     * Dispatchers.IO.
     */
    val recordingsList: Flow<List<Session>>
        get() = RecordingsListFlow(
                SplitSessionsFlow(sessionsState)
                        .distinctUntilChanged()
                        .flowOn(Dispatchers.IO)
        )


    /**
     * Same chain as recordingsList but keeps the first, VodMedia half of each split.
     */
    val moviesList: Flow<List<Session>>
        get() = MoviesListFlow(
                SplitSessionsFlow(sessionsState)
                        .distinctUntilChanged()
                        .flowOn(Dispatchers.IO)
        )

    fun init(settingsMap: Map<String, String>) {
        refreshMedia()
    }

    @ExperimentalCoroutinesApi
    fun refreshMedia() {
        viewModelScope.launch {
            // The ongoing sessions link is resolved once and reused afterwards
            if (continueLink == null) {
                continueLink = HalAPI.getHal(
                        getApplication(),
                        arrayOf(HttpClientHelper.getServiceUrl(getApplication<Application>()),
                        getApplication<LanroviaMobileApplication>().getString(R.string.hal_sessions))
                ).responseRR?.getLinkByRel(
                        getApplication<LanroviaMobileApplication>().getString(R.string.xrtv_ongoing_sessions)
                )
            }

            continueLink?.let {
                // The extended media view parameter is appended after '&', relying on the href
                // already carrying a query string.
                val list = HalAPI.getTransformedHal(
                        getApplication(),
                        arrayOf(it.href + '&' + getApplication<LanroviaMobileApplication>().getString(R.string.hal_media_view_extended)),
                        SessionEmbeddedListTransform(getApplication())
                )
                // Skips publishing if the scope was cancelled while the request ran, for example
                // after the view model was cleared.
                if (isActive)
                    // StateFlow ignores a value equal to the current one, so an unchanged list
                    // causes no new emission.
                    sessionsState.value = list
            }

        }
    }
}

/*
 * Passes on only the second list of each pair; with SplitSessionsFlow upstream, that list holds
 * every session whose media is not VodMedia.
 */
package fi.lanrovia.hbx.api.client.models

import fi.lanrovia.hbx.api.hal.datastructures.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingsListFlow(private val upstream: Flow<Pair<List<Session>, List<Session>>>) : Flow<List<Session>> {

    override suspend fun collect(collector: FlowCollector<List<Session>>) {
        upstream.collect {
            collector.emit(it.second)
        }
    }

}

/*
 * Emits one pair for each upstream list, and each half keeps the upstream order; the view model
 * feeds both halves to the movies and recordings flows.
 */
package fi.lanrovia.hbx.api.client.models

import fi.lanrovia.hbx.api.hal.datastructures.Session
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Splits sessions into VOD sessions (first) and all other sessions (second)
internal class SplitSessionsFlow(private val upstream: Flow<List<Session>>): Flow<Pair<List<Session>, List<Session>>> {

    override suspend fun collect(collector: FlowCollector<Pair<List<Session>, List<Session>>>) {
        upstream.collect {list ->
            val vodList = mutableListOf<Session>()
            val liveList = mutableListOf<Session>()
            list.forEach {
                // Any media that is not a VodMedia, null included, goes to the second list; for
                // example, [vod A, live B, vod C] gives ([A, C], [B]).
                if (it.media is VodMedia) {
                    vodList.add(it)
                } else {
                    liveList.add(it)
                }
            }
            // An empty input still emits two empty lists.
            collector.emit(vodList to liveList)
        }
    }

}

/*
 * Maps each emitted session list to whether it is non-empty: an empty list gives false and any
 * other list gives true.
 */
package fi.lanrovia.hbx.api.client.models

import fi.lanrovia.hbx.api.hal.datastructures.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HasMediaFlow(private val upstream: Flow<List<Session>>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            collector.emit(it.isNotEmpty())
        }
    }
}

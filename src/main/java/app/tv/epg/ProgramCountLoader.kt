/*
 * Fetches each channel's programs between the visible start and end in parallel, then stores one
 * hash of the channels, those programs and both bounds in the shared hashRef. The caller reads
 * hashRef.element after execute returns.
 */
package app.tv.epg

import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.hal.datastructures.pmap
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime

//calculating the hash of the visible programs for subset of channels for main EPG View
class ProgramCountLoader(private val adapter: ProgramArrayAdapter,
                         private val visibleGroupStart: DateTime,
                         private val visibleGroupEnd: DateTime,
                         private val hashRef: Ref.LongRef) {

    suspend fun execute() {
        // pmap maps every channel, and flatten joins the lists in channel order.
        val programList = adapter.channelList.pmap { it.getProgramsBetween(visibleGroupStart, visibleGroupEnd) }.flatten()
        // contentHashCode mixes the element hashes in order, so moving only a bound still changes
        // the value. The Int is widened to Long, so only 32 bits ever vary.
        hashRef.element = arrayOf(adapter.channelList, programList, visibleGroupStart, visibleGroupEnd).contentHashCode().toLong()
    }


}

/*
 * Cuts each channel's programs to those starting in [groupStart, groupEnd), hands each list to the
 * RecyclerView at the same child index of layout, and writes the longest list's size to
 * maxCountRef.
 */
package app.tv.epg

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.datastructures.pmap
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime

//calculating the Program Row for subset of channels for main EPG View
class ProgramRowLoader(private val adapter: ProgramArrayAdapter,
                       private val groupStart: DateTime,
                       private val groupEnd: DateTime, private val layout: LinearLayout, private val maxCountRef: Ref.IntRef) {


    /**
     * takeWhile stops at the first start at or after groupEnd, then takeLastWhile keeps the
     * trailing run starting at or after groupStart. This assumes programs are sorted by start. For
     * example, starts 9, 10, 11, 12 with window [10, 12) give 10, 11.
     */
    suspend fun execute() {
        //loading Program row for subset of channels
        val programList = adapter.channelList
            .pmap { it.programs.takeWhile { it.mStartTime < groupEnd }.takeLastWhile { it.mStartTime >= groupStart } }
        // Child idx must be a RecyclerView backed by ProgramMediaRVAdapter. A missing child or
        // another type makes the cast throw.
        programList.forEachIndexed { idx, programs ->
            (layout.getChildAt(idx) as RecyclerView).adapter.apply {
                (this as ProgramMediaRVAdapter).let { it.set(programs); it.notifyDataSetChanged() }
            }
        }
        // An empty channel list yields 0.
        maxCountRef.element = programList.maxOfOrNull { it.size } ?: 0
    }
}

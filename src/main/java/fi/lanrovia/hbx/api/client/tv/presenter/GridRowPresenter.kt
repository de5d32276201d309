/*
 * Presents one channel row of an EPG grid: a header with the channel's name, and a horizontal list
 * of columnCount programme cells starting at the channel's current program. Each holder registers
 * itself as a program-set listener on its bound ChannelMedia and refills its cells on every
 * change. It unregisters when unbound or when rebound to a channel with another channelId. If
 * binding finds fewer programs than columns, it asks EPGService to fetch ongoing programs. Cell
 * clicks pass from each row's GridProgramPresenter through this presenter's forwarder to
 * clickListener.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.common.collect.ImmutableList

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import org.joda.time.DateTime

class GridRowPresenter(
        private val columnCount: Int
) : Presenter() {

    var clickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_grid_row, parent, false)

        val holder = GridRowViewHolder(view, columnCount)

        holder.listView.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        // The decoration is added only when the holder is created, so rebinding a recycled row
        // does not stack extra spacing.
        val decoration = SpaceDecoration(2, SpaceDecoration.Direction.LEFT, SpaceDecoration.Direction.RIGHT)
        holder.listView.addItemDecoration(decoration)
        // Every row's inner presenter shares this one forwarder, so assigning clickListener later
        // still reaches rows created earlier.
        holder.presenter.clickListener = clickForwarder

        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val holder = viewHolder as GridRowViewHolder
        holder.setChannel(item as ChannelMedia)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val holder = viewHolder as GridRowViewHolder
        // Passing null unregisters the holder from its old channel and clears the header, so a
        // recycled row stops receiving that channel's updates.
        holder.setChannel(null)
    }

    private inner class RowClickForwarder internal constructor() : View.OnClickListener {
        override fun onClick(view: View) {
            if (clickListener != null) clickListener!!.onClick(view)
        }
    }

    private val clickForwarder = RowClickForwarder()

    class GridRowViewHolder internal constructor(
            view: View, private val columnCount: Int) : ViewHolder(view),
            ChannelMedia.ProgramSetChangedListener {

        private val headerView: TextView =
            view.findViewById<View>(R.id.grid_row_header) as TextView
        val listView: RecyclerView = view.findViewById<View>(R.id.grid_row_list) as RecyclerView
        val presenter: GridProgramPresenter = GridProgramPresenter()
        private val programAdapter = ArrayObjectAdapter(presenter)

        private var channel: ChannelMedia? = null

        // Returns an immutable copy of the programs from the current one to the end of the
        // channel's list. For example, programs [A, B, C, D] with B current give [B, C, D]. The
        // result is empty when there is no channel or no current program, or when the current
        // program is not in the list.
        val currentPrograms: List<ProgramMedia>
            get() {
                val channel = channel

                if (channel != null) {
                    val currentProgram = channel.currentProgram
                    if (currentProgram !== null) {
                        val programs = channel.programs
                        val idx = programs.indexOf(currentProgram)
                        return if (idx == -1) ImmutableList.of() else ImmutableList.copyOf(programs.subList(idx, programs.size))
                    }
                }

                return ImmutableList.of()
            }

        init {
            listView.adapter = ItemBridgeAdapter(programAdapter)
        }

        // Reads the holder's own channel rather than the argument and always fills exactly
        // columnCount slots. Existing slots are replaced in place and missing ones are appended,
        // so the adapter never shrinks. With columnCount 4 and two programs, the slots become [P0,
        // P1, null, null], and the nulls show as empty cells.
        override fun onProgramsUpdated(channelMedia: ChannelMedia) {
            val programs = currentPrograms

            for (i in 0 until columnCount) {
                val program = if (i < programs.size) programs[i] else null

                if (i < programAdapter.size()) {
                    programAdapter.replace(i, program)
                } else {
                    programAdapter.add(program)
                }
            }
        }

        // A new channel with the same channelId as the current one counts as already registered,
        // so the listener and header are left as they are.
        fun setChannel(channel: ChannelMedia?) {
            if (this.channel != null) {
                if (channel === null) {
                    this.channel!!.unregisterProgramSetChangedListener(this)
                    headerView.text = ""
                } else if (this.channel!!.channelId != channel.channelId) {
                    this.channel!!.unregisterProgramSetChangedListener(this)
                    channel.registerProgramSetChangedListener(this)
                    headerView.text = channel.name
                }
            } else if (channel !== null) {
                channel.registerProgramSetChangedListener(this)
                headerView.text = channel.name
            }
            // The field must be set before onProgramsUpdated, because currentPrograms reads the
            // channel from this field.
            this.channel = channel
            if (channel !== null) this.onProgramsUpdated(channel)
            // When fewer than columnCount programs remain from the current one onward, a fetch for
            // just this channel starts from the current time, passing 0 and columnCount.
            if (channel !== null && this.currentPrograms.size < columnCount)
                EPGService.runFetchOngoingPrograms(view.context,
                        listOf(channel), DateTime.now(), 0, columnCount)
        }
    }
}

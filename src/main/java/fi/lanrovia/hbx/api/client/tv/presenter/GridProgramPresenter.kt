/*
 * Presents one programme cell of an EPG grid: each view holder shows a program's title, its start
 * and stop times in the device's time format, and its description. Every cell this presenter
 * creates sends its clicks to one shared forwarder. The forwarder reads clickListener only when a
 * click happens, so the listener can be set or replaced after the cells exist. A null item, or one
 * that is not a ProgramMedia, blanks the cell instead of failing.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.Presenter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import org.joda.time.format.DateTimeFormatter

class GridProgramPresenter : Presenter() {

    /**
     * This is read on each click; while it is null, clicks on cells do nothing.
     */
    var clickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_grid_program, parent, false)
        // The whole cell view takes the click, and the clicked View is passed on unchanged to
        // clickListener.
        view.isClickable = true
        view.setOnClickListener(mClickForwarder)
        return GridProgramViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val holder = viewHolder as GridProgramViewHolder
        // The safe cast turns null or a non-ProgramMedia item into an empty cell rather than an
        // exception.
        holder.setProgram(item as? ProgramMedia)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}

    private inner class ProgramClickForwarder internal constructor() : View.OnClickListener {
        override fun onClick(view: View) {
            if (clickListener != null) clickListener!!.onClick(view)
        }
    }

    /**
     * It is declared below the methods but initialised during construction, so it already exists
     * when onCreateViewHolder first runs.
     */
    private val mClickForwarder = ProgramClickForwarder()

    class GridProgramViewHolder internal constructor(view: View) : ViewHolder(view) {
        // The formatter is built once per holder from the view's context, and every later
        // setProgram call reuses it.
        val timeFormatter: DateTimeFormatter = DateFormatHelper.getTimeFormat(view.context)

        var program: ProgramMedia? = null
            private set
        private val titleView: TextView =
            view.findViewById<View>(R.id.program_card_title) as TextView
        private val startTimeView: TextView =
            view.findViewById<View>(R.id.program_card_time_start) as TextView
        private val separatorView: View =
            view.findViewById<View>(R.id.program_card_time_separator)
        private val stopTimeView: TextView =
            view.findViewById<View>(R.id.program_card_time_stop) as TextView
        private val descriptionView: TextView =
            view.findViewById<View>(R.id.program_card_description) as TextView

        fun setProgram(program: ProgramMedia?): GridProgramViewHolder {
            this.program = program

            titleView.text = program?.title ?: ""

            startTimeView.text =
                program?.mStartTime?.let { timeFormatter.print(it) } ?: ""
            // INVISIBLE keeps the separator's layout space, so empty cells keep their shape. The
            // separator shows whenever a program exists, even if one of its times is missing.
            separatorView.visibility = if (program != null) View.VISIBLE else View.INVISIBLE
            stopTimeView.text =
                program?.mStopTime?.let { timeFormatter.print(it) } ?: ""
            // A null description leaves the TextView showing nothing.
            descriptionView.text = program?.description

            return this
        }
    }
}

/*
 * Shows a list of dates as a selectable RecyclerView in which each row is a single TextView. A row
 * reads the localized "today" text for the current day, and the weekday over the day and month for
 * any other date. Clicks go through the adapter itself: onCreateViewHolder stores each holder in
 * its view's tag, and onClick reads it back to report the date, mark that position as selected and
 * rebind all rows. setDateList swaps the list but keeps selectedPosition unchanged.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.StringService
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder

class DateTimeAdapter(
    private val mContext: Context,
    private var mDateList: List<DateTime>,
    private val mLayoutResource: Int
) : RecyclerView.Adapter<DateTimeAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Captured once when the adapter is built, so onBindViewHolder compares every date against
     * that day's midnight for the adapter's whole life.
     */
    private val today = DateTime().withTimeAtStartOfDay()
    /**
     * Prints the day without padding and the month's short name in the default locale, for example
     * March 5 gives "5 Mar".
     */
    private val dayMonthFormatter =
        DateTimeFormatterBuilder().appendDayOfMonth(1)
            .appendLiteral(' ')
            .appendMonthOfYearShortText()
            .toFormatter()
    private val dayOfWeekFormatter = DateTimeFormatterBuilder().appendDayOfWeekText().toFormatter()
    private var selectedPosition: Int = 0
    private var onDateClickListener: OnDateClickListener? = null

    interface OnDateClickListener {
        fun onDateClick(date: DateTime)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated layout's root must itself be a TextView, or this cast throws.
         */
        var text: TextView = itemView as TextView
        var dateTime: DateTime = DateTime.now()
    }

    override fun getItemCount(): Int {
        return mDateList.size
    }

    override fun onBindViewHolder(holder: DateTimeAdapter.ViewHolder, position: Int) {
        holder.dateTime = mDateList[position]

        // Both sides are truncated to midnight, so any time on today's date counts as today. Other
        // dates become two lines, for example "Tuesday" over "5 Mar".
        holder.text.text =
            if (holder.dateTime.withTimeAtStartOfDay().compareTo(today) == 0) StringService.getText(
                mContext,
                R.string.generic_today
            ) else """
                ${dayOfWeekFormatter.print(holder.dateTime)}
                ${dayMonthFormatter.print(holder.dateTime)}
                """.trimIndent()

        // selectedPosition starts at 0, so the first row shows as selected before any click.
        holder.text.isSelected = (position == selectedPosition)
    }

    override fun onClick(v: View) {
        // The listener receives the date before the selection moves.
        onDateClickListener?.onDateClick((v.tag as ViewHolder).dateTime)
        selectedPosition = (v.tag as ViewHolder).adapterPosition
        v.isSelected = true
        // A full rebind clears the selected state from the previously selected row.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DateTimeAdapter.ViewHolder {

        val v: View = LayoutInflater.from(parent.context).inflate(mLayoutResource, parent, false)
        val holder = ViewHolder(v)

        v.setOnClickListener(this)
        v.tag = holder

        return holder
    }

    fun setDateList(dateTimes: List<DateTime>) {
        mDateList = dateTimes
        notifyDataSetChanged()
    }

    fun setOnDateClickListener(onDateClickListener: OnDateClickListener?) {
        this.onDateClickListener = onDateClickListener
    }
}

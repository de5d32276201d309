/*
 * Dialog-style activity that lets the user pick a day on a CalendarView and returns it with
 * RESULT_OK as epoch millis under ARG_ITEM_SELECTED_DATE, then finishes. The starting day comes
 * from the same extra and defaults to today's midnight. Calendar bounds come from the media
 * holder's EPG range, overridden by resource day counts when positive. They are refreshed whenever
 * the program set changes, via a listener held only while the window is attached. The cancel
 * button or a touch outside closes the dialog without a result.
 */
package fi.lanrovia.hbx.api.client.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

class DatePickerActivityDialog :
        AppCompatActivity(),
        ChannelMediaHolder.ProgramSetChangedListener,
        View.OnClickListener,
        CalendarView.OnDateChangeListener
{
    // Injected through Koin.
    private val mediaHolder: ChannelMediaHolder by inject()
    private lateinit var datePicker: CalendarView
    private var selectedDate: DateTime? = null
    private lateinit var btCancel:ImageView

    override fun onSelectedDayChange(calendarView: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // CalendarView months are 0-based and Joda's 1-based, so month 0 becomes January (1); the
        // time of day is taken from now.
        val selectedTime = DateTime()
            .withDate(year, month + 1, dayOfMonth)
        // Only a different day counts: 5 March 10:00 and 5 March 15:30 are equal at start of day,
        // so nothing happens.
        if (selectedDate!!.withTimeAtStartOfDay() != selectedTime.withTimeAtStartOfDay()) {
            selectedDate = selectedTime
            // The returned millis include the current time of day, not midnight.
            setResult(Activity.RESULT_OK, Intent().putExtra(ARG_ITEM_SELECTED_DATE, selectedDate!!.millis))
            Toast
                .makeText(this, "${selectedDate!!.dayOfMonth.toString()}.${selectedDate!!.monthOfYear}.${selectedDate!!.year}", Toast.LENGTH_LONG)
                .show()
            finish()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered on attach and removed on detach, so updates reach the calendar only while the
        // window exists.
        mediaHolder.registerProgramSetChangedListener(this)
    }

    override fun onClick(v: View) {
        Log.i(TAG, "asd")
        when (v.id){
            // Finishing here without setResult leaves the default RESULT_CANCELED.
            R.id.bt_cancel -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A touch outside the dialog also finishes it without a result.
        setFinishOnTouchOutside(true)
        setContentView(R.layout.activity_date_picker)
        title = StringService.getText(this, R.string.navigationinfo_select_date)

        val wlp = window.attributes
        wlp.gravity = Gravity.CENTER
        val intent = intent
        val defaultDate = DateTime.now().withTimeAtStartOfDay()
        // Without the extra, the start of today is used.
        val nDate = intent.getLongExtra(ARG_ITEM_SELECTED_DATE, defaultDate.millis)
        selectedDate = DateTime(nDate)

        btCancel = findViewById<View>(R.id.bt_cancel) as ImageView
        datePicker = findViewById<View>(R.id.datePicker) as CalendarView
        // datePicker must be assigned first because onProgramsUpdated sets its bounds; the bounds
        // are applied before the initial date.
        onProgramsUpdated()
        val timeVal:DateTime = selectedDate!!.withTimeAtStartOfDay()
        // No animation, and the chosen date is centered in view.
        datePicker.setDate(timeVal.millis, false, true)
        datePicker.setOnDateChangeListener(this)
        btCancel.setOnClickListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mediaHolder.unregisterProgramSetChangedListener(this)
    }

    override fun onProgramsDeleted() {
        onProgramsUpdated()
    }

    override fun onProgramsUpdated() {
        var maxDate = mediaHolder.maxAvailEpg!!
        val maxDaysCnt = resources.getInteger(R.integer.num_max_epg_days)
        // Example: a count of 7 sets the maximum to the start of today plus seven days; zero or
        // less keeps the holder's value.
        if (maxDaysCnt>0){
            maxDate = DateTime().withTimeAtStartOfDay().plusDays(maxDaysCnt)
        }
        datePicker.maxDate = maxDate.millis

        var minDate = mediaHolder.minAvailEpg!!
        val minDaysCnt = resources.getInteger(R.integer.num_retv_days)
        // Example: a count of 3 sets the minimum to the start of today minus three days.
        if (minDaysCnt>0){
            minDate = DateTime.now().withTimeAtStartOfDay().minusDays(minDaysCnt)
        }
        datePicker.minDate = minDate.millis
    }

    interface DatePickerCallbacks {
        fun onDateSelected()
    }

    companion object {
        val TAG: String = DatePickerActivityDialog::class.java.simpleName

        /**
         * The same key carries both the incoming start date and the returned selection.
         */
        const val ARG_ITEM_SELECTED_DATE = "date_time"
    }

}

/*
 * Turns Joda-Time dates, periods and millisecond counts into display strings. The methods keep no
 * state and do not call one another. Text comes from string and plural resources, and the
 * locale-aware formatters take their locale from the context's configuration. Relative day names
 * are worked out from the device clock and zone on every call, so the same date can read "today"
 * before midnight and "yesterday" after it.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
import android.text.format.DateUtils.FORMAT_NO_YEAR
import android.text.format.DateUtils.FORMAT_NUMERIC_DATE
import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService
import net.danlew.android.joda.DateUtils
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.Period
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder
import java.text.DecimalFormat

object DateFormatHelper {
    fun getDateString(context: Context?, dateTime: DateTime): String {
        // Each interval starts at a local midnight and covers one day, including its start and
        // excluding its end. Example: at 10:00 on the 14th, a time of 23:59 on the 13th falls in
        // the yesterday interval.
        val yesterdayInterval = Interval(DateTime.now().withTimeAtStartOfDay().minusDays(1), Days.ONE)
        val todayInterval = Interval(DateTime.now().withTimeAtStartOfDay(), Days.ONE)
        val tomorrowInterval = Interval(DateTime.now().withTimeAtStartOfDay().plusDays(1), Days.ONE)

        if (yesterdayInterval.contains(dateTime.millis)) {
            return StringService.getText(context, R.string.time_yesterday)
        } else if (todayInterval.contains(dateTime.millis)) {
            return StringService.getText(context, R.string.time_today)
        } else if (tomorrowInterval.contains(dateTime.millis)) {
            return StringService.getText(context, R.string.time_tomorrow)
        } else {
            // Any other day, past or future, gets a numeric date with an abbreviated weekday and
            // no year.
            return DateUtils.formatDateTime(context, dateTime, FORMAT_NUMERIC_DATE or FORMAT_ABBREV_WEEKDAY or FORMAT_SHOW_DATE or FORMAT_NO_YEAR or FORMAT_SHOW_WEEKDAY)
        }
    }

    fun msDurationFormatter(duration: Int): String {
        // Integer division drops leftover milliseconds, and minutes are never wrapped into hours.
        // 125000 gives 125 s, so "02:05", and 3725000 gives 62 min 5 s, so "62:05".
        val seconds = duration.toInt() / 1000
        val min = seconds / 60
        val m = DecimalFormat("00").format(min)
        val s = DecimalFormat("00").format(seconds % 60)
        return ("$m:$s")
    }

    @JvmStatic
    fun getDateTimeFormatter(context: Context): DateTimeFormatter {
        // Prints weekday, day, month and year separated by spaces. Day numbers below 10 take one
        // digit, the year takes at least four, and names follow the context locale.
        return DateTimeFormatterBuilder()
                .appendDayOfWeekShortText()
                .appendLiteral(' ')
                .appendDayOfMonth(1)
                .appendLiteral(' ')
                .appendMonthOfYearShortText()
                .appendLiteral(' ')
                .appendYear(4, 4)
                .toFormatter().withLocale(context.resources.getConfiguration().locale)

    }

    @JvmStatic
    fun getDateTimeFormatterShort(context: Context): DateTimeFormatter {
        // Same layout as getDateTimeFormatter but without the year.
        return DateTimeFormatterBuilder()
                .appendDayOfWeekShortText()
                .appendLiteral(' ')
                .appendDayOfMonth(1)
                .appendLiteral(' ')
                .appendMonthOfYearShortText()
                .toFormatter().withLocale(context.resources.getConfiguration().locale)

    }

    /**
     * A getter, so every access returns the short date style, with no locale set here.
     */
    @JvmStatic
    val dateFormat: DateTimeFormatter
        get() = DateTimeFormat.shortDate()

    /**
     * Reads the hours and minutes fields as stored, without normalising, so days are ignored. The
     * hour phrase is left out when hours are zero, but the minute phrase always appears, even for
     * zero.
     */
    @JvmStatic
    fun getPeriodString(context: Context, period: Period): String {
        val buffer = StringBuilder()
        if (period.hours > 0) {
            buffer.append(context.resources.getQuantityString(R.plurals.android_hours, period.hours, period.hours))
            buffer.append(" ")
        }

        buffer.append(context.resources.getQuantityString(R.plurals.android_minutes, period.minutes, period.minutes))
        return buffer.toString()
    }
    /**
     * Each suffix belongs to the field before it, so 1 hour 30 minutes prints as "1 h 30 min".
     */
    fun getPeriodShortStringFormatter(context: Context): PeriodFormatter {
        return PeriodFormatterBuilder().appendHours().appendSuffix(" h ").appendMinutes().appendSuffix(" min")
                .toFormatter().withLocale(context.resources.configuration.locale)
    }

    /**
     * The device's 12/24-hour setting picks the pattern. 21:05 prints as "09:05" with the AM/PM
     * marker in 12-hour mode, and as "21:05" in 24-hour mode.
     */
    @JvmStatic
    fun getTimeFormat(context: Context?): DateTimeFormatter {
        var formatter: DateTimeFormatter
        if (!DateFormat.is24HourFormat(context)) {
            formatter = DateTimeFormat.forPattern("hh:mm aa")
        } else {
            formatter = DateTimeFormat.forPattern("H:mm")
        }
        return formatter
    }

    /**
     * Uses days and hours only, and leaves out any zero field. With 2 days and 0 hours the buffer
     * ends in a space, which the loop below removes.
     */
    fun getPeriodDayString(context: Context, period: Period): String {
        val buffer = StringBuilder()
        if (period.days > 0) {
            buffer.append(context.resources.getQuantityString(R.plurals.android_days, period.days, period.days))
            buffer.append(" ")
        }
        if (period.hours > 0) {
            buffer.append(context.resources.getQuantityString(R.plurals.android_hours, period.hours, period.hours))
        }
        val str = buffer.toString()
        // Trims like String.trim. st moves past leading characters at or below a space, then len
        // moves back past trailing ones. An empty buffer leaves len at -1 and yields "".
        var len = str.length - 1
        var st = 0

        var val_op: CharSequence? = str
        var trim = false
        while (st <= len) {
            val index = if (!trim) st else len
            val match = val_op!![index] <= ' '

            if (!trim) {
                if (!match)
                    trim = true
                else
                    st++
            } else {
                if (!match) break
                len--
            }
        }
        return val_op!!.subSequence(st, len + 1).toString()
    }
}

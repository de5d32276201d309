/*
 * Fills the leanback details description with a program's title and description and a subtitle
 * that joins its start date and start time.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

/** Populates program title, subtitle and description  */
class ProgramDescriptionPresenter(val context: Context) : AbstractDetailsDescriptionPresenter()
{
    override fun onBindDescription(vh: ViewHolder, item: Any) {
        // A safe cast: items that are not ProgramMedia leave all three views unchanged.
        val programMedia = item as? ProgramMedia
        if (programMedia != null)
        {
            // The date and time are separated by one space, and the time format comes from the
            // context passed to this presenter.
            val subtitle = StringBuilder("")
                .append(DateFormatHelper.dateFormat.print(programMedia.mStartTime))
                .append(" ")
                .append(DateFormatHelper.getTimeFormat(context).print(programMedia.mStartTime))
                .toString()
            vh.title.text = programMedia.title
            vh.subtitle.text = subtitle
            vh.body.text = programMedia.description
        }
    }
}

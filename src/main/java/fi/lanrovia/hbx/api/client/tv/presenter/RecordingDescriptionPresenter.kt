/*
 * Fills the details description area for a recording. The title comes from the recording, the
 * subtitle is the channel title followed by the start date and start time, and the body is the
 * description. The channel is looked up by id in a Koin-injected ChannelMediaHolder. The time
 * format uses the context given to the constructor.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.SuppressLint
import android.content.Context
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import org.koin.core.KoinComponent
import org.koin.core.inject

@SuppressLint("SetTextI18n")
class RecordingDescriptionPresenter(val context: Context) :
    AbstractDetailsDescriptionPresenter(), KoinComponent {

    private val channelMediaHolder: ChannelMediaHolder by inject()

    override fun onBindDescription(vh: ViewHolder, item: Any) {
        // Items that are not a RecordingProgramMedia fail this cast with ClassCastException.
        val recordingMedia = item as RecordingProgramMedia
        val channel = channelMediaHolder.getChannelById(recordingMedia.channelId)
        val sb = StringBuilder((channel?.title) + " ")
        sb.append(DateFormatHelper.dateFormat.print(recordingMedia.mStartTime)).append(" ")
        // The time format comes from the constructor's context, while the date format is shared
        // and needs no context.
        sb.append(DateFormatHelper.getTimeFormat(context).print(recordingMedia.mStartTime))
        vh.title.text = recordingMedia.title
        vh.subtitle.text = sb.toString()
        vh.body.text = recordingMedia.description
    }
}

/*
 * Shows a channel's info bar: title, number, logo, the current program with its start and stop
 * times, description and progress bar, and the next program's title. setChannel fills every view
 * from a ChannelMedia, while onProgramsUpdated refreshes only the two program rows when the
 * channel's program set changes. update() asks EPGService to fetch programs for the stored channel
 * when its current or next program is missing, then sets the progress bar from the current
 * program's elapsed time. The view fields are assigned in onCreateView, so methods that
 * dereference them with !! need the view to exist first.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.joda.time.DateTime

class ChannelInfoBarFragment : AbstractInfoBarFragment(), ChannelMedia.ProgramSetChangedListener {
    private var channel: ChannelMedia? = null

    private var titleView: TextView? = null
    private var designatorView: TextView? = null
    private var currentProgramView: TextView? = null
    private var currentProgramStartView: TextView? = null
    private var currentProgramStopView: TextView? = null
    private var descriptionView: TextView? = null
    private var nextProgramView: TextView? = null
    private var nextProgramStartView: TextView? = null
    private var logoView: ImageView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Fills the current-program row; a null program shows the no-program text, blanks both times
     * and the description, and hides the progress bar with INVISIBLE so the layout keeps its
     * space. Times are printed with the activity's time format from DateFormatHelper.
     */
    fun updateCurrentProgram(programMedia: ProgramMedia?) {
        val startTimeView: String
        val stopTimeView: String
        var progressBarVisibility: Int
        val descriptionText: String?
        if (programMedia == null) {
            currentProgramView!!.text = StringService.getText(activity, R.string.tv_no_program)
            startTimeView = ""
            stopTimeView = ""
            descriptionText = ""
            progressBarVisibility = View.INVISIBLE
        } else {
            progressBarVisibility = View.VISIBLE
            val timeFormat = DateFormatHelper.getTimeFormat(activity)
            currentProgramView!!.text = programMedia.title
            startTimeView = timeFormat.print(programMedia.mStartTime)
            stopTimeView = timeFormat.print(programMedia.mStopTime)
            descriptionText = programMedia.description
        }
        currentProgramStartView!!.text = startTimeView
        currentProgramStopView!!.text = stopTimeView
        descriptionView!!.text = descriptionText
        progressBar!!.visibility = progressBarVisibility
    }

    /**
     * Shows the next program's title, or the no-program text when null, and a blank start time for
     * null; the ?. assignments skip any view that is not bound instead of throwing.
     */
    fun updateNextProgram(programMedia: ProgramMedia?) {
        nextProgramView?.text =
            programMedia?.title ?: StringService.getText(activity, R.string.tv_no_program)
        nextProgramStartView?.text =
            if (programMedia == null) "" else DateFormatHelper.getTimeFormat(activity).print(programMedia.mStartTime)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_info_bar_channel, container, false)

        titleView = view.findViewById(R.id.channel_bar_title)
        designatorView = view.findViewById(R.id.channel_bar_designator)
        currentProgramView = view.findViewById(R.id.channel_bar_current_program)
        currentProgramStartView = view.findViewById(R.id.channel_bar_current_program_start)
        currentProgramStopView = view.findViewById(R.id.channel_bar_current_program_stop)
        descriptionView = view.findViewById(R.id.channel_bar_description)
        nextProgramView = view.findViewById(R.id.channel_bar_next_program)
        nextProgramStartView = null
        logoView = view.findViewById(R.id.channel_bar_logo)
        progressBar = view.findViewById(R.id.channel_bar_progress_bar)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Callback for a changed program set: re-reads the current and next program from the given
     * channel and leaves title, number and logo as they are.
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        updateCurrentProgram(channelMedia.currentProgram)
        updateNextProgram(channelMedia.nextProgram)
    }

    /**
     * Stores the channel for later update() calls and fills every view; null sets the title to the
     * empty_text string and clears the number, logo and both program rows.
     */
    fun setChannel(channel: ChannelMedia?) {
        this.channel = channel
        val resources = resources

        if (channel == null) {
            titleView!!.text = resources.getString(R.string.empty_text)
            designatorView!!.text = ""
            setLogo(null, null, 0)
            updateCurrentProgram(null)
            updateNextProgram(null)
        } else {
            titleView!!.text = channel.title
            designatorView!!.text = channel.channelNumber
            // Prefers the large logo URI, falling back to the regular one, and passes the logo
            // view and the logo width in pixels from the dimension resource.
            setLogo(
                if (channel.channelLogoLargeUri != null)
                    channel.channelLogoLargeUri
                else
                    channel.channelLogoUri,
                logoView,
                resources.getDimensionPixelSize(R.dimen.tv_channel_info_bar_logo_width)
            )
            updateCurrentProgram(channel.currentProgram)
            updateNextProgram(channel.nextProgram)
        }
    }

    /**
     * Refreshes program data and progress: a missing current or next program starts a fetch for
     * just this channel, then the bar is computed from the current program the channel holds at
     * this point.
     */
    override fun update() {
        channel?.let {
            val current = it.currentProgram
            val next = it.nextProgram

            if ((current == null) || (next == null)) {
                EPGService.runFetchProgramsNowByChannelListData(requireActivity(), listOf(it))
            }
        }

        // With no channel or no current program the bar resets to 0 and the time calculation is
        // skipped.
        if (channel?.currentProgram == null) {
            progressBar?.progress = 0
            return
        }

        val current = channel?.currentProgram!!
        // Both values are in milliseconds; e.g. a 10:00–11:00 program at 10:15 gives duration
        // 3,600,000 and elapsed 900,000, so the bar shows a quarter.
        val duration = current.mStopTime.millis - current.mStartTime.millis
        val elapsed = DateTime.now().millis - current.mStartTime.millis

        // A stop time at or before the start gives no usable range, so progress and max are both
        // zeroed.
        if (duration <= 0) {
            progressBar!!.progress = 0
            progressBar!!.max = 0
        } else {
            progressBar!!.progress = elapsed.toInt()
            progressBar!!.max = duration.toInt()
        }
    }
}

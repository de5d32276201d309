/*
 * Shows the on-screen info bar for video-on-demand playback. When the view is created, it fills
 * the title, description, two info lines and poster from the hosting activity's intent extras.
 * Each update() call reads progress and duration from the parent playback fragment, shows them as
 * hh:mm:ss text and drives the progress bar. onCreate must run before update() because it sets
 * parent, and onCreateView must run before update() because it binds the views.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.view.playback.AbstractPlaybackFragment
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class VodInfoBarFragment : AbstractInfoBarFragment() {

    /**
     * The view fields are bound in onCreateView, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logoView:ImageView
    lateinit var titleView:TextView
    lateinit var progressView:TextView
    lateinit var durationView:TextView
    lateinit var descriptionView:TextView
    lateinit var primaryInfoView:TextView
    lateinit var secondaryInfoView:TextView
    lateinit var progressBar:ProgressBar

    /**
     * Set in onCreate from parentFragment; it is the only source of progress and duration.
     */
    lateinit var parent: AbstractPlaybackFragment

    companion object {
        const val KEY_INFO_PRIMARY = "primary-info"
        const val KEY_INFO_SECONDARY = "secondary-info"

        /**
         * Prints zero fields and pads each to two digits, and it drops milliseconds; for example,
         * 3725000 ms becomes 1h 2m 5s, shown as "01:02:05".
         */
        private val timeFormatter = PeriodFormatterBuilder()
        .printZeroAlways()
        .minimumPrintedDigits(2)
        .appendHours()
        .appendSeparator(":")
        .appendMinutes()
        .appendSeparator(":")
        .appendSeconds()
        .toFormatter()
    }

    override fun update() {
        val progress = parent.progress
        val duration = parent.duration
        // A negative progress is shown as blank text rather than a time.
        val progressString = if (progress >= 0) timeFormatter.print(Duration.millis(progress.toLong()).toPeriod()) else ""
        progressView.text = progressString
        durationView.text = if (duration >= 0) timeFormatter.print(Duration.millis(duration.toLong()).toPeriod()) else ""
        // A duration of zero or less resets the bar to 0 of 0; otherwise the bar shows progress
        // out of duration.
        var bar = if (duration > 0) {
            progressBar.progress = progress
            duration
        }
        else {
            progressBar.progress = 0
            0
        }
        progressBar.max = bar
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast fails unless this fragment is a child of an AbstractPlaybackFragment.
        parent = parentFragment as AbstractPlaybackFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info_bar_vod, container, false)
        logoView = view.findViewById(R.id.vod_bar_logo)
        titleView = view.findViewById(R.id.vod_bar_title)
        progressView = view.findViewById(R.id.vod_bar_progress)
        durationView = view.findViewById(R.id.vod_bar_duration)
        descriptionView = view.findViewById(R.id.vod_bar_description)
        primaryInfoView = view.findViewById(R.id.vod_bar_info_primary)
        secondaryInfoView = view.findViewById(R.id.vod_bar_info_secondary)
        progressBar = view.findViewById(R.id.vod_bar_progress_bar)

        // Reads the activity's intent extras, not this fragment's arguments.
        val bundle = requireActivity().intent.extras

        if (bundle != null)
        {
            val thumbnail = bundle.getString("stream_poster")
            if (thumbnail != null) {
                setLogo(thumbnail, logoView, resources.getDimensionPixelSize(R.dimen.tv_vod_info_bar_logo_width))
            } else {
                // With no poster extra, setLogo gets nulls and a width of 0.
                setLogo(null, null, 0)
            }
            // Any missing extra shows as empty text.
            titleView.text = bundle.getString("stream_title") ?: ""
            descriptionView.text = bundle.getString("stream_description") ?: ""
            primaryInfoView.text = bundle.getString(KEY_INFO_PRIMARY) ?: ""
            secondaryInfoView.text = bundle.getString(KEY_INFO_SECONDARY) ?: ""
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Fills a detail layout with one programme's data. onCreate binds the host activity as the
 * controls handler. onCreateView inflates the layout into the inherited mFragment field and caches
 * the optional views, and onViewCreated runs setViewData, which reads mCurrentItem and fills each
 * view. Views are looked up as nullable, so a layout without a given field just skips it.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.WebViewHelper
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import org.joda.time.DateTime

/**
 * Detail page of one EPG programme: title, poster or channel logo, air time, channel, description,
 * actors and director. The programme is handed in by MediaCollectionPagerAdapter through
 * setImageFetcher; the watch, record and remove buttons are set up by MediaDetailFragment and
 * handled by the host activity.
 */
class ProgramMediaDetailFragment : MediaDetailFragment<ProgramMedia>() {
    private var descriptionView: View? = null
    private var actorsLabel: TextView? = null
    private var actorsView: TextView? = null
    private var directorLabel: TextView? = null
    private var directorView: TextView? = null
    private var airedView: TextView? = null
    private var channelView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The host activity must implement MediaDetailControlsCallbacks; otherwise creation
            // fails with a clearer message.
            mMediaControlsHandler = activity as MediaDetailControlsCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement MediaDetailControlsCallbacks.")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base implementation reads its views from mFragment, so it is set first.
        mFragment = inflater.inflate(R.layout.fragment_recording_detail, container, false)
        // The view the base call returns is ignored; mFragment is returned below.
        super.onCreateView(inflater, container, savedInstanceState)

        descriptionView = mFragment.findViewById(R.id.media_description)
        // Transparency is set once at inflation; setViewData only changes the content.
        if (descriptionView is WebView) {
            WebViewHelper.setWebViewBackgroundTransparent(descriptionView as WebView?, activity)
        }
        // Label and value are separate views so setViewData can hide each pair together.
        actorsLabel = mFragment.findViewById(R.id.media_actors)
        actorsView = mFragment.findViewById(R.id.media_actors_value)
        directorLabel = mFragment.findViewById(R.id.media_director)
        directorView = mFragment.findViewById(R.id.media_director_value)
        // Air time and channel are shown only when the layout has fields for them.
        airedView = mFragment.findViewById(R.id.program_poster_aired)
        channelView = mFragment.findViewById(R.id.program_aired_on_channel)
        return mFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViewData()
    }

    override fun setViewData() {
        super.setViewData()
        // Nothing is filled while detached or before an item is set, though the base part above
        // has already run.
        val activity = activity ?: return
        val program = mCurrentItem ?: return

        // The start is shown as the date-time formatter's text, a space, then the time format's
        // text; no end time is shown.
        airedView?.text = program.mStartTime.toString(DateFormatHelper.getDateTimeFormatter(activity)) +
                " " + program.mStartTime.toString(DateFormatHelper.getTimeFormat(activity))
        channelView?.text = program.channelName

        // The description layout may be a WebView or a TextView, as in RecordingDetailFragment.
        val description = descriptionView
        if (description is WebView) {
            // WebViewHelper receives the description_layout string together with the description
            // text.
            WebViewHelper.setWebViewContent(description, activity, R.string.description_layout, program.description)
        } else if (description is TextView) {
            // A boolean resource chooses between parsing HTML and showing plain text; with it
            // false, a description containing <b> shows the tags literally.
            if (resources.getBoolean(R.bool.uses_html_descriptions)) {
                // FROM_HTML_MODE_LEGACY exists only from API 24.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description.text = Html.fromHtml(program.description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    description.text = Html.fromHtml(program.description)
                }
            } else {
                description.text = program.description
            }
        }

        // A label is shown only together with its value.
        actorsLabel?.visibility = if (program.hasActors()) View.VISIBLE else View.GONE
        actorsView?.visibility = if (program.hasActors()) View.VISIBLE else View.GONE
        // Text is set even while hidden, so a later call never leaves an earlier programme's text
        // behind.
        actorsView?.text = program.actors
        directorLabel?.visibility = if (program.hasDirector()) View.VISIBLE else View.GONE
        directorView?.visibility = if (program.hasDirector()) View.VISIBLE else View.GONE
        directorView?.text = program.director

        // "Add channel" is offered when the programme's channel is known but none of its
        // channel entries can be played.
        val channels = channelMediaHolder.getChannelsByChannelId(program)
        mFragment.findViewById<View>(R.id.button_add_channel)?.visibility =
            if (channels.isNotEmpty() && channels.none { it.hasPlaybackLink() || it.hasPlaybackUri() }) View.VISIBLE else View.GONE

        // A programme that has started and has a recording can be watched from its recording.
        mFragment.findViewById<View>(com.umee.tv.R.id.button_recording_watch)?.visibility =
            if (program.mStartTime.isBefore(DateTime.now()) && program.hasRecordingLink()) View.VISIBLE else View.GONE
    }
}

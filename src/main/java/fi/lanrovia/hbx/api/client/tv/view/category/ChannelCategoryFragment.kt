/*
 * Browse screen with one row per channel category, showing only the channels that
 * `channelMediaHolder` lists as playable on this device. All rows are rebuilt whenever the holder
 * reports a category or channel change; the listeners are registered in `onCreate` and removed in
 * `onDestroy`. While the fragment is resumed, a handler periodically notifies every row adapter so
 * the cards are rebound and their progress redrawn. The background is attached in
 * `onActivityCreated` and released in `onStop`.
 */
package fi.lanrovia.hbx.api.client.tv.view.category

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

class ChannelCategoryFragment : BrowseSupportFragment(), ChannelMediaHolder.CategorySetChangedListener, ChannelMediaHolder.ChannelSetChangedListener {

    private var rowAdapter: ArrayObjectAdapter? = null
    private var backgroundManager: BackgroundManager? = null
    private var displayMetrics: DisplayMetrics? = null
    /**
     * Created in `onCreate`; until then `setProgressUpdating` does nothing.
     */
    private var handler: ProgressHandler? = null

    internal val channelMediaHolder: ChannelMediaHolder
            by inject()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The manager is attached to the activity window before `AndroidTvUtil.setBackground`
        // receives it together with the screen size in pixels.
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager?.setThemeDrawableResourceId(R.drawable.tv_default_background)
        backgroundManager?.attach(activity?.window)

        displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        displayMetrics?.let {
            AndroidTvUtil.setBackground(activity, backgroundManager, null, it.widthPixels, it.heightPixels)
        }
    }

    /**
     * With `true`, the first tick is scheduled after 2000 ms unless one is already pending, so
     * repeated calls do not stack. With `false`, pending ticks are removed, which ends the loop,
     * because only a delivered tick schedules the next one.
     */
    fun setProgressUpdating(sendUpdates: Boolean) {
        handler?.let {
            if (sendUpdates) {
                if (!it.hasMessages(ProgressHandler.UPDATE_PROGRESS)) {
                    it.sendEmptyMessageDelayed(ProgressHandler.UPDATE_PROGRESS, 2 * 1000)
                }
            } else {
                it.removeMessages(ProgressHandler.UPDATE_PROGRESS)
            }
        }
    }

    override fun onCategoriesUpdated() {
        updateRows()
    }

    override fun onChannelsUpdated() {
        updateRows()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entrance transition is prepared only on first creation.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }

        isHeadersTransitionOnBackEnabled = false

        handler = ProgressHandler(this)

        context?.let { brandColor = ContextCompat.getColor(it, R.color.tv_browse_header) }

        title = arguments?.getString(KEY_TITLE)

        // The adapter must exist before `updateRows`, whose writes go through `rowAdapter?` and
        // would otherwise be skipped.
        rowAdapter = ArrayObjectAdapter(ListRowPresenter())
        adapter = rowAdapter

        updateRows()

        // Registered after the first fill, so later holder changes trigger a full rebuild through
        // `updateRows`.
        channelMediaHolder.registerCategorySetChangedListener(this)
        channelMediaHolder.registerChannelSetChangedListener(this)

        // Clicks on `ChannelMedia` items go to `ChannelMediaClickListener`.
        onItemViewClickedListener = ClickListenerSelector.builder()
            .addListener(ChannelMedia::class.java,
                    ChannelMediaClickListener(this))
            .build()

        // start the entrance transition after a short delay
        Handler().postDelayed({ startEntranceTransition() }, 500)

    }

    /**
     * Unregistering here stops the holder from calling back into a destroyed fragment.
     */
    override fun onDestroy() {
        channelMediaHolder.unregisterCategorySetChangedListener(this)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        setProgressUpdating(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        setProgressUpdating(true)
    }

    override fun onStop() {
        backgroundManager?.release()
        super.onStop()
    }

    fun updateRows() {

        val channelMediaSet = channelMediaHolder.channelMediaListPlayableOnDevice
        val channelCategorySet = channelMediaHolder.channelCategoryList

        // Each category is paired with its channels filtered to the playable set. For example, a
        // category with A, B and C where only A and C are playable gives a row holding A and C.
        // `toMap` keeps insertion order but merges equal categories, with the last one winning. A
        // category with no playable channels still produces an empty row.
        val rows = channelCategorySet
                .map { it to it.channelMediaList }
                .map { it.first to it.second.filter { channelMediaSet.contains(it) }}
                .toMap()
                    .map { ListRow(HeaderItem(it.key.name),
                                    ArrayObjectAdapter(ChannelPresenter())
                                            .apply { addAll(0, it.value) })}
                .toList()

        // Clearing and then adding replaces every row in one pass.
        rowAdapter?.clear()
        rowAdapter?.addAll(0, rows)
    }

    // Refreshes every row so the progress shown on the cards is redrawn
    private fun updateProgress() {
        // Returns early if called before `onCreate` has created the adapter.
        val rows = rowAdapter ?: return

        val adapters = (0 until rows.size())
            .map { rows.get(it) }
            .filterIsInstance<ListRow>()
            .map { it.adapter }
            .filterIsInstance<ArrayObjectAdapter>()

        for (adapter in adapters) {
            // Notifies a change over each row's full range without changing the data, so every
            // visible card is rebound.
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it strongly reachable.
     */
    private class ProgressHandler(fragment: ChannelCategoryFragment) : Handler() {

        private val fragmentRef: WeakReference<ChannelCategoryFragment> = WeakReference(fragment)

        override fun handleMessage(message: Message) {
            val activity = fragmentRef.get()
            // The local named `activity` is the fragment. A tick redraws and schedules the next
            // one 10 s later only while the fragment is resumed; otherwise the loop stops until
            // `setProgressUpdating(true)` is called again.
            if (activity != null && message.what == UPDATE_PROGRESS) {
                if (activity.isResumed) {
                    activity.updateProgress()

                    activity.handler?.sendEmptyMessageDelayed(UPDATE_PROGRESS, 10 * 1000)
                }
            }
        }

        companion object {
            const val UPDATE_PROGRESS = 0
        }
    }

    companion object {
        private val simpleName = ChannelCategoryFragment::class.java.simpleName
        val TAG = simpleName

        /**
         * Argument key for the screen title, filled by `CategoryActivity`.
         */
        const val KEY_TITLE = "title"
    }
}

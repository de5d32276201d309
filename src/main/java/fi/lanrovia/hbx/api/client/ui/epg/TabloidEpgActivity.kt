/*
 * Shows a program guide: a horizontal list of channel logos above a ViewPager whose pages each
 * hold a fixed number of channel columns for one date. onCreate builds the views and fills the
 * channel list, and onPostCreate calls initData once the user is logged in; initData creates the
 * pager adapter through onSetupEpgContentDone. Scrolling the pager moves the highlight in the
 * channel list, and tapping a channel moves the pager to that channel's page. A date chosen in a
 * separate picker activity returns through onActivityResult and updates epgDate, the action bar
 * title and the visible pages. A program tap opens a detail activity whose result starts playback.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.EpgCollectionPagerAdapter
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.datasource.getChannelList
import fi.lanrovia.hbx.api.client.ui.DatePickerActivityDialog
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.view.ChannelSlidingTabLayout
import fi.lanrovia.view.SlidingTabLayout

import org.joda.time.DateTime
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Serves as the listener for program taps from the pages, channel-set changes, channel-list taps
 * and pager movement; subclasses can override getMMode to change the mode passed to the channel
 * list, pager adapter and category filter.
 */
open class TabloidEpgActivity() : DataAccessActivity(), ProgramArrayAdapter.ProgramClickListener, ChannelMediaHolder.ChannelSetChangedListener, RRRecyclerViewAdapter.OnItemClickListener, ViewPager.OnPageChangeListener {
    private var pagerAdapter: EpgCollectionPagerAdapter? = null
    /**
     * Date shown by the title and every page; set in onCreate before anything reads it, and
     * changed afterwards only by an accepted date picker result.
     */
    private lateinit var epgDate: DateTime
    private lateinit var mChannelImageFetcher: ImageFetcher
    private var channelImageWidth = 0
    private var channelImageHeight = 0
    /**
     * Channels per pager page; converts between channel positions and page indices in both
     * directions.
     */
    private var tabloidColumns = 0
    /**
     * Comes from the ARG_ON_NOW intent extra and forces a single column and the on-now layout.
     */
    private var onNowMode = false
    private lateinit var mChannelListView: RecyclerView
    private lateinit var mChannelAdapter: ChannelMediaRVAdapter
    /**
     * Nullable because the layout in use may not contain the pager_sliding_tabs view.
     */
    private var slidingTabs: SlidingTabLayout? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup UI
        showWaitSpinner = true
        channelMediaHolder.isChannelListLoaded
        onNowMode = getIntent().getBooleanExtra(ARG_ON_NOW, false)
        val contentLayout: Int
        if (onNowMode) {
            tabloidColumns = 1
            contentLayout = R.layout.activity_tabloid_epg_on_now
        } else {
            // Read from resources so the count can differ by configuration; onConfigurationChanged
            // reads it again.
            tabloidColumns = resources.getInteger(R.integer.tabloid_columns)
            contentLayout = R.layout.activity_tabloid_epg
        }
        setContentView(contentLayout)
        epgDate = DateTime()

        // Start getting the icons
        channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        mChannelImageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight)
        mChannelImageFetcher.setUniform(true)

        // Try to get the title and DatePicker to the ActionBar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true)
            // The custom view's action_bar_title is where updateTitle writes the date, so tapping
            // the date opens the picker.
            val actionBarLayout = layoutInflater.inflate(R.layout.actionbar_title, null)
            val title = actionBarLayout.findViewById<View>(R.id.action_bar_title) as TextView
            title.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (v.id == R.id.action_bar_title) {
                        openDatePickerDialog()
                    }
                }
            })
            actionBar.setCustomView(actionBarLayout)
        }

        // Setup channel sliding tabs
        slidingTabs = findViewById<SlidingTabLayout>(R.id.pager_sliding_tabs)
        if (slidingTabs != null) {
            slidingTabs!!.setCustomTabView(R.layout.channel_item_logo_wide_static, R.id.channel_text_view)
            // Set default colors for the pager sliding tabs
            if (Build.VERSION.SDK_INT >= 23) {
                slidingTabs!!.setSelectedIndicatorColors(resources.getColor(R.color.skin_primary_color, theme))
            } else {
                slidingTabs!!.setSelectedIndicatorColors(resources.getColor(R.color.skin_primary_color))
            }

            // Only this subclass can draw channel logos in its tabs, and it shares the image
            // fetcher used by the channel list.
            if (slidingTabs is ChannelSlidingTabLayout) {
                val channelSliding = slidingTabs as ChannelSlidingTabLayout
                channelSliding.setCustomImageView(com.umee.tv.R.id.logo, mChannelImageFetcher)
            }
        }

        // Setup top channel selector list
        mChannelListView = findViewById(R.id.rv_media_channels)
        val channelListManager = LinearLayoutManager(this)
        channelListManager.orientation = resources.getInteger(R.integer.layout_horizontal)
        channelListManager.recycleChildrenOnDetach
        mChannelListView.layoutManager = channelListManager
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // a full relayout.
        mChannelListView.setHasFixedSize(true)
        mChannelAdapter = ChannelMediaRVAdapter(this)
        mChannelAdapter.initAdapter(MediaLayoutSelector(R.layout.channel_item_logo_wide_static), mChannelImageFetcher)
        mChannelAdapter.setOnClickListener(this)
        mChannelListView.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        mChannelListView.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
        mChannelListView.adapter = mChannelAdapter

        // onChannelsUpdated calls this again whenever the channel set changes.
        updateChannelList()
    }

    /**
     * Loads the channels for the current mode, moves the highlight back to the first item, then
     * swaps in the data and redraws every row.
     */
    fun updateChannelList() {
        val channels: List<ChannelMedia> = channelMediaHolder.getChannelList(this, getMMode())
        mChannelAdapter.setSelectedPosition(0)
        mChannelAdapter.set(channels)
        mChannelAdapter.notifyDataSetChanged()
    }

    /**
     * Default mode 0; one override changes the channel list, the pager adapter and the category
     * filter together.
     */
    open fun getMMode(): Int {
        return 0
    }

    /**
     * Has two paths. The first call creates and attaches the adapter. Later calls, from a
     * configuration change or a second initData, keep the adapter and pick the page that holds the
     * same leading channel under the new column count. Example: 3 columns on page 4 gives channel
     * index 12; with 2 columns the pager moves to floor(12 / 2) = 6.
     */
    fun onSetupEpgContentDone() {
        if (pagerAdapter != null) {
            // Adjust the page number
            val currentPage = pagerAdapter!!.tabloidsPerPage * pager!!.getCurrentItem()
            pagerAdapter!!.tabloidsPerPage = tabloidColumns
            pager!!.setCurrentItem(Math.floor(currentPage.toDouble() * 1 / tabloidColumns).toInt(), false)
        } else {
            // Only this creation path attaches the page listener and the tabs and honours
            // ARG_SHOW_CHANNEL.
            pagerAdapter = EpgCollectionPagerAdapter(supportFragmentManager, this, mChannelImageFetcher, tabloidColumns, epgDate, getMMode(), onNowMode)
            pager!!.adapter = pagerAdapter
            pager!!.addOnPageChangeListener(this)
            if (slidingTabs != null) {
                slidingTabs!!.setViewPager(pager)
            }
            val i = getIntent()
            if (i != null) {
                // Go directly to specific channel
                val args = i.getExtras()
                if (args != null) {
                    val channel = args.getString(ARG_SHOW_CHANNEL)
                    if (channel != null) {
                        // The target page comes from pagerAdapter.getPageOf for the channel found
                        // by its id.
                        val page = if (pagerAdapter != null) pagerAdapter!!.getPageOf(channelMediaHolder.getChannelById(channel)) else -1
                        pager!!.setCurrentItem(page)
                    }
                }
            }
        }
    }

    /**
     * Looked up with findViewById on every access rather than stored.
     */
    private val pager: ViewPager
        private get() = findViewById<ViewPager>(R.id.pager)

    public override fun onResume() {
        super.onResume()
        setCurrentScreenName("Program Guide")
        // Registered only while in the foreground; onPause removes it, so onChannelsUpdated runs
        // only between these two callbacks.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    public override fun onPause() {
        super.onPause()
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    /**
     * When this callback runs instead of a restart, the column resource may now resolve to another
     * value, so the count is re-read before re-paging.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tabloidColumns = if (onNowMode) 1 else resources.getInteger(R.integer.tabloid_columns)
        onSetupEpgContentDone()
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // When not logged in, initData waits for an OK result under LOGIN_REQUEST_ID in
        // onActivityResult.
        if (isLoggedIn) {
            initData()
        }

        // A fragment commit throws IllegalStateException after the state has been saved; the
        // failure is only logged and the container keeps its current visibility.
        try {
            val categoriesContainer: FrameLayout? = findViewById<FrameLayout>(R.id.channel_categories_container)
            if (categoriesContainer != null) {
                val useCategories = resources.getBoolean(R.bool.uses_channel_category_filters)
                var visibility = View.VISIBLE
                // With the uses_channel_category_filters flag off, the container is hidden instead
                // of filled.
                if (useCategories && findViewById<FrameLayout>(R.id.channel_categories_container) != null) {
                    val categoryListFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, getMMode())
                    supportFragmentManager.beginTransaction().replace(findViewById<FrameLayout>(R.id.channel_categories_container).id, categoryListFragment).commit()
                } else {
                    visibility = View.GONE
                }
                categoriesContainer.setVisibility(visibility)
            }
        } catch (ias: IllegalStateException) {
            Log.w(logTag, "unable to set categories fragment", ias)
        }

    }

    /**
     * The spinner is hidden early only if channels are already cached. The channel fetch is
     * started before the pager is set up, and a repeat call takes the re-paging path of
     * onSetupEpgContentDone.
     */
    override fun initData() {
        updateTitle()
        if (!channelMediaHolder.channelMediaList.isEmpty()) {
            showWaitSpinner = false
        }

        // Start fetching channel information
        EPGService.runFetchChannelData(this)
        onSetupEpgContentDone()
    }

    /**
     * Sends the program start time in milliseconds as "program_index" and the channel as
     * "stream_id". The detail result comes back under PROGRAM_DETAIL_REQUEST_ID, and the scale-up
     * animation starts from the tapped view's bounds.
     */
    override fun onProgramClick(v: View, program: ProgramMedia, channelId: String) {
        val intent = Intent(getApplicationContext(), ProgramDetailActivity::class.java)
        intent.putExtra("program_index", program.mStartTime.getMillis())
        intent.putExtra("stream_id", channelId)
        val options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight())
        startActivityForResult(intent, PROGRAM_DETAIL_REQUEST_ID, options.toBundle())
    }

    /**
     * Walks only the page views the ViewPager currently has attached, pushes epgDate into each
     * page's ProgramArrayAdapter and redraws it.
     */
    fun updatePagerDates() {
        for (i in 0..pager.getChildCount() - 1) {
            val fragment = pager.getChildAt(i)
            val pageDate = epgDate
            // Each page view must contain epgTabloidContainer with a ProgramArrayAdapter, as the
            // cast below requires.
            val view = fragment.findViewById<RecyclerView>(R.id.epgTabloidContainer)
            val _rAdapter = view.adapter
            if (_rAdapter != null) {
                (_rAdapter as ProgramArrayAdapter).setNewDate(pageDate)
                _rAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onNavigationDrawerItemSelected(position: Int) {
        super.onNavigationDrawerItemSelected(position)
        // Each of these action bar and menu callbacks rewrites the date title.
        updateTitle()
    }

    override fun onSectionAttached(item: String) {
        updateTitle()
    }

    override fun restoreActionBar() {
        updateTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        updateTitle()
        return super.onCreateOptionsMenu(menu)
    }

    @TargetApi(16)
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home button gets special handling; every other item goes to the superclass.
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }
        // Without the menu, home closes this screen
        if (!resources.getBoolean(R.bool.enable_menu)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the date with a ▾ marker in the custom view and hides the default title. The visible
     * pages are redrawn only when the adapter's setDate returns true.
     */
    fun updateTitle() {
        val epgDateString = DateFormatHelper.getDateString(this, epgDate) + " ▾"
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
        }
        if (actionBar != null && actionBar.getCustomView() != null) {
            val actionBarCustomView = actionBar.getCustomView()
            val title = actionBarCustomView.findViewById<View>(R.id.action_bar_title) as TextView
            title.text = epgDateString
        }
        if (pagerAdapter != null && pagerAdapter!!.setDate(epgDate)) {
            updatePagerDates()
        }
    }

    /**
     * Dispatches on the request code; results that are not OK are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            initData()
        } else if (requestCode == PROGRAM_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("program_index")) {
                try {
                    val channelId = data.getStringExtra("stream_id")
                    val progTime = DateTime(data.getStringExtra("program_index"))
                    val channel = channelMediaHolder.getChannelById(channelId)
                    val program = channel?.getProgram(progTime)
                    // Dereferencing the program makes a missing channel or program throw
                    // NullPointerException, which the catch below turns into a log warning.
                    program!!.name
                    // The cast selects the createPlaybackIntent overload for recordings; other
                    // programs go through the general call.
                    if (program is RecordingProgramMedia) {
                        playbackStarter.createPlaybackIntent(program as RecordingProgramMedia?, TabloidEpgActivity.ASYNC_TASK_CREATE_RECORDING_SESSION)
                    } else {
                        playbackStarter.createPlaybackIntent(program, TabloidEpgActivity.ASYNC_TASK_CREATE_RECORDING_SESSION)
                    }
                } catch (npe: NullPointerException) {
                    Log.w(logTag, "Unable to find program")
                }

            } else if (data != null) {
                //we are trying to play live signal
                val channelId = data.getStringExtra("stream_id")
                val channel = channelMediaHolder.getChannelById(channelId)
                playbackStarter.createPlaybackIntent(channel, TabloidEpgActivity.ASYNC_TASK_CREATE_RECORDING_SESSION)
            }
        } else if (requestCode == DATE_PICKER_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            var datepickerArg: Long? = null
            if (data != null) {
                datepickerArg = data.getLongExtra("date_time", 0)
            }
            // A "date_time" of 0 is ignored. With no data the value stays null, and Joda's
            // DateTime(null) means the current time, so the date resets to now.
            if (datepickerArg == null || datepickerArg != 0L) {
                val date = DateTime(datepickerArg)
                // epgDate and the title change only if the adapter accepts the new date.
                if (pagerAdapter != null && pagerAdapter!!.setDate(date)) {
                    epgDate = date
                    updateTitle()
                    updatePagerDates()
                }
            }
        }
    }

    /**
     * Converts a channel position to its page: with 3 columns, channel 7 is on page 7 / 3 = 2, and
     * the pager scrolls there smoothly.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // Move to selected channel
        val page = position / tabloidColumns
        pager!!.setCurrentItem(page, true)
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {

    }

    /**
     * Rebuilds the channel list and replaces the pager adapter with one built from the current
     * columns, date and mode, then rebinds the tabs to the pager.
     */
    override fun onChannelsUpdated() {
        updateChannelList()
        pagerAdapter = EpgCollectionPagerAdapter(supportFragmentManager, this, mChannelImageFetcher, tabloidColumns, epgDate, getMMode(), onNowMode)
        pager!!.adapter = pagerAdapter

        if (slidingTabs != null) {
            slidingTabs!!.setViewPager(pager)
        }
    }

    /**
     * Sends the current date in milliseconds under "date_time", the same key read back in
     * onActivityResult.
     */
    fun openDatePickerDialog() {
        val datePicker = Intent(this, DatePickerActivityDialog::class.java)
        datePicker.putExtra("date_time", epgDate.getMillis())
        startActivityForResult(datePicker, DATE_PICKER_REQUEST_ID)
    }

    /**
     * Moves the pager one page, as an arrow key press would.
     */
    fun nextPage() {
        pager!!.arrowScroll(View.FOCUS_RIGHT)
    }

    fun prevPage() {
        pager!!.arrowScroll(View.FOCUS_LEFT)
    }

    /**
     * getOrCreateScope creates the scope if none exists, so close() always has a scope to close.
     */
    public override fun onDestroy() {
        // Close the Koin scope tied to this screen (ProgramArrayAdapter keys it by the class name)
        // before the activity is torn down.
        getKoin().getOrCreateScope(this::class.java.simpleName, named("EPG_PROGRAM")).close()
        super.onDestroy()
    }

    /**
     * Called repeatedly while the pager moves; position is the leftmost visible page. With 2
     * columns, page 3 highlights channel 6 and scrolls it into view.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // finds position
        val channelPos = position * tabloidColumns
        mChannelAdapter.setSelectedPosition(channelPos)
        mChannelListView.smoothScrollToPosition(channelPos)
    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * The request codes tell results apart in onActivityResult, and the ARG keys name the intent
     * extras read in onCreate and onSetupEpgContentDone.
     */
    companion object {
        private val logTag: String = TabloidEpgActivity::class.java.getSimpleName()
        const val PROGRAM_DETAIL_REQUEST_ID = 1
        const val DATE_PICKER_REQUEST_ID = 2
        /**
         * Passed to every createPlaybackIntent call here, live channels included.
         */
        const val ASYNC_TASK_CREATE_RECORDING_SESSION = 3

        const val ARG_SHOW_CHANNEL = "show_channel"
        const val ARG_ON_NOW = "on_now_mode"
    }
}

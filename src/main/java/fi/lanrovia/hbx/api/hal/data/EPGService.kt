/*
 * Loads EPG data from a HAL media-query API into the injected ChannelMediaHolder: channel
 * categories, channels and programs. The companion helpers wrap a ServiceCommand ordinal and its
 * extras in an Intent and start the service in the foreground. onStartCommand either queues the
 * intent in the holder's intentQueue, defers it until the channel list is loaded, or dispatches it
 * to an async HAL task or a coroutine. Task callbacks follow "next" links page by page, and after
 * the last page they call processNextCommand. processNextCommand pops a queued intent, merges
 * compatible queued requests into it and resubmits it; when nothing is queued and all work is
 * finished, the service stops. State shared across these paths is the task and job lists, the
 * holder's queue and cache, multipleEnabled and nowCommandCount.
 */
package fi.lanrovia.hbx.api.hal.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder.CacheState
import fi.lanrovia.hbx.api.hal.data.filter.ChannelListTerm
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.max
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

/**
 * Every HAL task started here gets the service as its callbacks object, so paging, failure
 * handling and queue advancement all run through the callback methods below.
 */
class EPGService : Service(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    /**
     * Holds each task passed to registerOnFinishedListener. isAnyTaskRunning, cancelAllTasks and
     * isProgramTasksFinished read it. The copy-on-write list lets finished tasks be removed while
     * the list is being iterated.
     */
    private lateinit var mAsyncTasks: CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>
    /**
     * Coroutine jobs started by UPDATE_PROGRAMS. Each job removes itself on completion, so the
     * list holds only jobs still pending or running.
     */
    internal lateinit var mJobs: CopyOnWriteArrayList<Job>
    /**
     * Counts FETCH_PROGRAMS_FOR_NOW intents taken from the queue or merged into one since the last
     * reset. At 10, the merged intent loses its channel list.
     */
    private var nowCommandCount = 0

    /**
     * Declaration order matters. onStartCommand compares commands with '>' on their ordinals.
     * Commands after CLEAR_PROGRAMS can trigger the media-data fetch, commands after CANCEL are
     * queued while busy, and commands after FETCH_DEVICE_CHANNELS wait for the channel list.
     * Inserting a value moves later values across these thresholds.
     */
    enum class ServiceCommand {
        NOTHING,
        NOTIFY_DATA_SET_CHANGED,
        CANCEL,
        CLEAR,
        CLEAR_PROGRAMS,
        FETCH_MEDIA_LINK,
        FETCH_CHANNEL_CATEGORIES,
        FETCH_CHANNELS,
        FETCH_DEVICE_CHANNELS,
        UPDATE_PROGRAMS,
        FETCH_PROGRAMS_FOR_NOW,
        FETCH_PROGRAMS_FOR_TODAY,
        FETCH_PROGRAMS_FOR_TWO_WEEKS,
        FETCH_PROGRAMS_FOR_INTERVAL,
        FETCH_PROGRAMS_FOR_DATE,
        FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST,
        LOAD_PREVIOUS_PROGRAMS;

        companion object {
            private val VALUES = values()
            /**
             * Intents carry the command as an int. An ordinal outside 0 until the number of values
             * throws ArrayIndexOutOfBoundsException.
             */
            fun fromOrdinal(ord: Int) = VALUES[ord]
        }
    }

    /**
     * Injected lazily through Koin. Besides the cached channels and programs, it owns the intent
     * queue, so queued commands are stored there rather than in this class.
     */
    val channelMediaHolder: ChannelMediaHolder by inject()

    companion object {
        private val TAG = EPGService::class.java.simpleName

        // Used for every startForeground call in onStartCommand.
        const val EPG_NOTIFICATION_ID = 6
        const val EPG_SERVICE_PARAMETER_COMMAND = "command"
        // The value under this key is a list of program resource links, read back with
        // getStringArrayListExtra.
        const val EPG_SERVICE_PARAMETER_PROGRAMS_LINK = "self"
        const val EPG_SERVICE_PARAMETER_LIMIT = "limit"
        const val EPG_SERVICE_PARAMETER_DATE = "date"
        const val EPG_SERVICE_PARAMETER_OFFSET = "offset"
        const val EPG_SERVICE_PARAMETER_CHANNEL_LIST = "channel_list"
        // Stays null until an async_task_media_data response is handled. While it is null,
        // onStartCommand may start that fetch. When it is true, program queries without an
        // "ongoing" term also request the RECORDING profile. Because it lives in the companion
        // object, it is shared by all instances of the service.
        private var multipleEnabled: Boolean? = null

        // A channel whose current program was searched for and not found within this many minutes
        // is skipped by the no-date FETCH_PROGRAMS_FOR_NOW path.
        const val EPG_FETCH_TIMEOUT_MINUTES = 5
        // If any task with one of these ids is unfinished, commands beyond CANCEL are queued
        // instead of run, and the media-data fetch is not started.
        private val busyTaskIds = listOf(
            R.id.async_task_media_data,
            R.id.async_task_program_data_forward,
            R.id.async_task_channel_data,
            R.id.async_task_channel_device_data,
            R.id.async_task_channel_category_data,
            R.id.async_task_channel_data_and_programs,
            R.id.async_task_refresh_program_data,
            R.id.async_task_program_data_partial
        )

        // Resends NOTHING to the service. onStartCommand answers that by calling
        // processNextCommand, so this keeps polling while nothing is queued but tasks or jobs are
        // still unfinished.
        private fun runNothingToDo(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.NOTHING.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        private fun startService(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(context, intent)
        }

        // Sends FETCH_PROGRAMS_FOR_TWO_WEEKS. Because that command is beyond
        // FETCH_DEVICE_CHANNELS, onStartCommand first loads categories and channels if the channel
        // list is not loaded yet.
        fun runFetchChannelAndProgramData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_TWO_WEEKS.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun runFetchChannelData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_CHANNELS.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun runFetchProgramsNowData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        // Rejects an empty channel list, a negative offset or a limit below 1 with a warning and
        // sends nothing. By default the request covers the programs ongoing now with offset 0 and
        // limit 2.
        fun runFetchOngoingPrograms(
            context: Context,
            channels: List<ChannelMedia>,
            time: DateTime? = null,
            offset: Int = 0,
            limit: Int = 2
        ) {
            if (channels.isEmpty() || offset < 0 || limit < 1) {
                Log.w(TAG, "runFetchOngoingPrograms called with invalid arguments")
                return
            }
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal
            )
            // Only the channel ids travel in the intent. The service maps them back to
            // ChannelMedia objects through the holder.
            val idList = ArrayList(
                channels.map { it.channelId }
            )
            startIntent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, idList)
            if (time != null) {
                // Stored as epoch millis. Leaving the extra out makes the service use
                // OngoingTerm.now() and apply its five-minute skip rule for channels.
                startIntent.putExtra(EPG_SERVICE_PARAMETER_DATE, time.millis)
            }
            startIntent.putExtra(EPG_SERVICE_PARAMETER_OFFSET, offset)
            startIntent.putExtra(EPG_SERVICE_PARAMETER_LIMIT, limit)
            ContextCompat.startForegroundService(context, startIntent)
        }

        // Uses the defaults of runFetchOngoingPrograms: current time, offset 0, limit 2.
        fun runFetchProgramsNowByChannelListData(context: Context, channelList: List<ChannelMedia>) {
            runFetchOngoingPrograms(context, channelList)
        }

        // Same command as above, but takes the channel ids directly and adds no date, offset or
        // limit extras.
        fun runFetchProgramsNowByChannelIdStringListData(context: Context, channelList: List<String>) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal
            )
            startIntent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, ArrayList(channelList))
            ContextCompat.startForegroundService(context, startIntent)
        }

        // Because DATE is always set here, the service fetches every known channel in the list
        // without the recent-not-found skip.
        fun runFetchProgramsNowByChannelListData(
            context: Context,
            channelList: List<ChannelMedia>,
            time: DateTime
        ) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal
            )
            val idList = ArrayList(
                channelList.map { it.channelId }
            )
            startIntent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, idList)
            startIntent.putExtra(EPG_SERVICE_PARAMETER_DATE, time.millis)
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun runFetchProgramsTodayData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_PROGRAMS_FOR_TODAY.ordinal
            )

            ContextCompat.startForegroundService(context, startIntent)
        }

        fun runClearAllData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.CLEAR.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun runClearAllProgramData(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.CLEAR_PROGRAMS.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        // Wraps the single link in a list under the same key as the list overload. The service can
        // therefore merge both kinds of request into one UPDATE_PROGRAMS run.
        fun runFetchProgramData(context: Context, self: String) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.UPDATE_PROGRAMS.ordinal
            )
            val selfList = arrayListOf(self)
            startIntent.putStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, selfList)
            ContextCompat.startForegroundService(context, startIntent)
        }

        // CANCEL is never queued, because the busy check only queues commands after CANCEL. It
        // clears the queue and cancels work immediately.
        fun runCancelAllTasks(context: Context) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.CANCEL.ordinal
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        // Passes the caller's list as the link extra. Duplicate links are removed when this intent
        // is merged with queued UPDATE_PROGRAMS intents.
        fun runFetchProgramData(context: Context, resourceList: ArrayList<String>) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.UPDATE_PROGRAMS.ordinal
            )
            startIntent.putExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, resourceList)
            ContextCompat.startForegroundService(context, startIntent)
        }

        // The date is sent as millis. The service treats a value of 0 as an invalid query and
        // drops the command.
        fun runFetchByChannelListAndTime(context: Context, channelList: List<ChannelMedia>, date: DateTime) {
            val startIntent = Intent(context, EPGService::class.java)
            startIntent.putExtra(
                EPG_SERVICE_PARAMETER_COMMAND,
                ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal
            )
            startIntent.putExtra(EPG_SERVICE_PARAMETER_DATE, date.millis)
            val idList = ArrayList(channelList.map { it.channelId })
            startIntent.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, idList)
            ContextCompat.startForegroundService(context, startIntent)
        }
    }

    /**
     * After the base doInBackground fills taskRR, the task stages the page's media items in the
     * holder and then commits them. The partial and refresh task ids commit as PARTIAL; the other
     * ids commit as LOADED.
     */
    inner class ProgramFetchTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)
            val cml = channelMediaHolder
            if (null != taskRR) {
                val programs = taskRR!!.getResourcesByRel(getString(R.string.xrtv_media_item))
                // Checked before staging, so a task cancelled during the request adds nothing.
                if (isCancelled) {
                    return null
                }
                cml.addOrUpdatePrograms(programs)
                if (isCancelled) {
                    // A cancel that arrives after staging discards the staged additions, so no
                    // cancelled page is committed.
                    cml.clearBulkProgramAdditions()
                    return null
                }
                cml.commitBulkProgramAdditions(
                    if (taskID == R.id.async_task_program_data_partial || taskID == R.id.async_task_refresh_program_data) CacheState.PARTIAL else CacheState.LOADED
                )
            }
            return null
        }
    }

    /**
     * Channel pages for async_task_channel_data go to addChannelsToSet, and pages for
     * async_task_channel_device_data go to addChannels. Any other id parses the items but stores
     * nothing.
     */
    inner class ChannelFetchTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)

            if (isCancelled) {
                return null
            }
            val cml = channelMediaHolder
            val taskRR = this.taskRR ?: return null
            val items = taskRR.getResourcesByRel(getString(R.string.xrtv_media_item)) ?: return null
            if (taskID == R.id.async_task_channel_data) {
                cml.addChannelsToSet(items)
            } else if (taskID == R.id.async_task_channel_device_data) {
                cml.addChannels(items)
            }
            return null
        }

    }

    /**
     * Handles one page of category results. A missing representation or a missing item list leaves
     * the holder untouched.
     */
    inner class CategoryFetchTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)
            if (isCancelled) {
                return null
            }
            val taskRR = this.taskRR ?: return null

            val categories = taskRR.getResourcesByRel(getString(R.string.xrtv_media_item)) ?: return null

            // The "all" category is recreated with the localized label on every page, including
            // pages reached through next links, before that page's categories are merged.
            channelMediaHolder.allChannelsCategory = ChannelCategory(StringService.getText(this@EPGService, R.string.general_all))
            channelMediaHolder.addOrUpdateChannelCategories(categories)
            return null
        }

    }

    override val callbackContext: Context get() {
        return this
    }

    /**
     * A cancelled task still advances the queue. cancelAllTasks empties the queue first, so after
     * a cancel this usually ends in the stop or NOTHING-poll path.
     */
    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        processNextCommand()
    }

    override fun onCreate() {
        super.onCreate()
        // Both lists are created here so the lateinit fields exist before any onStartCommand or
        // task callback reads them.
        mAsyncTasks = CopyOnWriteArrayList()
        mJobs = CopyOnWriteArrayList()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {
    }

    /**
     * Finished tasks are pruned before the new one is added, so the list only grows with
     * unfinished work. Removing inside the loop does not disturb the iteration, because a
     * CopyOnWriteArrayList iterator walks a snapshot.
     */
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        for (task in mAsyncTasks) {
            if (task.status == AsyncTask.Status.FINISHED) {
                mAsyncTasks.remove(task)
            }
        }
        mAsyncTasks.add(asyncTask)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    /**
     * Every path returns false. When a page has a next link, a new task with the same id fetches
     * it and the method returns early, so the queue advances only after the last page. The only
     * exception is category pages, which never call processNextCommand here.
     */
    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        response: HalResponse<ReadableRepresentation>
    ): Boolean {
        val rr = response.body
        if (rr == null) {
            Log.w(TAG, "HAL task failed: $taskID")
            // A failed media-data, channel or category load stops the whole service. Any other
            // failed task just moves on to the next queued command.
            if (listOf(
                    R.id.async_task_media_data,
                    R.id.async_task_channel_data,
                    R.id.async_task_channel_device_data,
                    R.id.async_task_channel_category_data
                ).contains(taskID)
            ) {
                Log.w(TAG, "Category and channel load failed, stopping the service now!")
                stopSelf()
            } else {
                processNextCommand()
            }
            return false
        }
        when (taskID) {
            R.id.async_task_channel_category_data -> {
                // Category paging runs on the serial executor with the same task id. This branch
                // returns without calling processNextCommand, including on the last page.
                val nextLink = rr.getLinkByRel(getString(R.string.hal_next))
                if (null != nextLink) {
                    CategoryFetchTask(taskID).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, nextLink.href)
                }
                return false
            }
            R.id.async_task_channel_data, R.id.async_task_channel_device_data -> {
                val nextLink = rr.getLinkByRel(getString(R.string.hal_next))
                // The holder is notified after every channel page, not only after the last one.
                channelMediaHolder.notifyDataSetChanged()
                if (null != nextLink) {
                    ChannelFetchTask(taskID).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, nextLink.href)
                    return false
                } else if (taskID == R.id.async_task_channel_data &&
                    !isTaskRunning(R.id.async_task_channel_device_data) &&
                    !channelMediaHolder.isChannelListLoaded
                ) {
                    val cacheSyncTask = ChannelFetchTask(R.id.async_task_channel_device_data)

                    // We are leeching on the media query in order to implement personal channel list
                    val channelQuery = MediaQueryFilter()
                        .setView(MediaQueryFilter.MediaView.PARTIAL)
                        .setLimit(500)
                        .setProfile(MediaProfileTerm.CHANNEL)
                        .addTerm(ChannelTypeTerm.TV, Logic.MUST)
                        .addTerm(ChannelListTerm.PERSONAL, Logic.SHOULD)

                    // The resource flag picks between the server-side LISTED term and a player
                    // term with "__this__" as the second SHOULD condition.
                    if (resources.getBoolean(R.bool.show_only_server_side_listed_channels)) {
                        channelQuery.addTerm(ChannelListTerm.LISTED, Logic.SHOULD)
                    } else {
                        channelQuery.setPlayerTerm("__this__", "should")
                    }

                    cacheSyncTask.setFilter(channelQuery)
                    cacheSyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(this))
                }
            }
            // Program pages chain through next links with the same task id. The final page reaches
            // processNextCommand below.
            R.id.async_task_program_data_forward, R.id.async_task_program_data_partial -> {
                val nextLink = rr.getLinkByRel(getString(R.string.hal_next))
                if (null != nextLink) {
                    ProgramFetchTask(taskID)
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, nextLink.href)
                    return false
                }
            }
            R.id.async_task_media_data -> {
                // Reads the first entry of the "options" property and stores its "multiple" flag.
                // This fixes multipleEnabled for later program queries.
                multipleEnabled = ((rr.properties["options"] as ArrayList<*>)[0] as Map<*, *>)["multiple"] as Boolean
            }
        }
        // Reached after the last channel or program page, after the media-data response, and for
        // any other task id.
        processNextCommand()
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // startForeground runs on every start command, before the null-intent check. Each start
        // comes through startForegroundService, and Android requires the started service to call
        // startForeground shortly after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "com.umee.tv"
            val channelName = "Epg service"
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(chan)

            val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            val notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Fetching epg in background")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
            startForeground(EPG_NOTIFICATION_ID, notification)
        } else {
            // Below API 26 there are no notification channels, so a bare Notification is posted
            // under the same id.
            startForeground(EPG_NOTIFICATION_ID, Notification())
        }

        // A null intent carries no command, so nothing runs and the service is not restarted by
        // the system.
        if (intent == null) {
            return START_NOT_STICKY
        }
        val command = ServiceCommand.fromOrdinal(
            intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)
        )

        // This runs for the first command beyond CLEAR_PROGRAMS while multipleEnabled is unknown
        // and no busy task is running. It starts the media-data task with the service URL and the
        // hal_media rel. That task id is itself in busyTaskIds, so once it is registered, the busy
        // check below can queue this very intent.
        if (command > ServiceCommand.CLEAR_PROGRAMS && multipleEnabled == null && !isAnyTaskRunning(busyTaskIds)) {
            AsyncHALContentTask(this as Context, R.id.async_task_media_data)
                .executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR,
                    HttpClientHelper.getServiceUrl(this),
                    getString(R.string.hal_media)
                )
        }

        // Busy work defers every command beyond CANCEL to the tail of the queue. NOTHING and
        // CANCEL still run immediately.
        if (command > ServiceCommand.CANCEL && isAnyTaskRunning(busyTaskIds)) {
            "Queuing command: $command"

            val queue = channelMediaHolder.intentQueue
            queue.add(intent)
            return START_NOT_STICKY
        }

        val mediaFilter = MediaQueryFilter()

        // Commands from UPDATE_PROGRAMS onward need channels. If the list is not loaded, loading
        // starts unless a related task is already running, and the intent goes to the front of the
        // queue. While loading, processNextCommand polls from the front, so this intent is retried
        // first. It comes back here until the list is loaded.
        if (command > ServiceCommand.FETCH_DEVICE_CHANNELS && !channelMediaHolder.isChannelListLoaded) {
            if (!isAnyTaskRunning(
                    listOf(
                        R.id.async_task_media_data,
                        R.id.async_task_program_data_forward,
                        R.id.async_task_channel_data,
                        R.id.async_task_channel_device_data
                    )
                )
            ) {
                Log.w(TAG, "Loading channel list")
                fetchChannelCategories()
                fetchChannels()
            }
            val queue = channelMediaHolder.intentQueue
            queue.addFirst(intent)
            return START_NOT_STICKY
        }

        "Running command: $command"

        when (command) {
            ServiceCommand.NOTHING -> {
                processNextCommand()
                return START_NOT_STICKY
            }

            ServiceCommand.CANCEL -> {
                cancelAllTasks()
                return START_NOT_STICKY
            }

            // Work is cancelled and the queue emptied before the cached data is cleared, so no
            // running task writes into the cleared holder.
            ServiceCommand.CLEAR -> {
                cancelAllTasks()
                channelMediaHolder.clear()
                return START_NOT_STICKY
            }

            ServiceCommand.CLEAR_PROGRAMS -> {
                channelMediaHolder.clearEPG()
                return START_NOT_STICKY
            }

            ServiceCommand.FETCH_CHANNEL_CATEGORIES -> {
                fetchChannelCategories()
                return START_NOT_STICKY
            }

            // When the list is already loaded, the branch falls through to processNextCommand at
            // the end. Otherwise categories and channels are fetched, and the task callbacks
            // advance the queue.
            ServiceCommand.FETCH_CHANNELS -> {
                if (channelMediaHolder.isChannelListLoaded) {
                    "Aborted command: $command"
                } else {
                    fetchChannelCategories()
                    fetchChannels()
                    return START_NOT_STICKY
                }
            }

            ServiceCommand.UPDATE_PROGRAMS -> {
                // Each queued UPDATE_PROGRAMS intent is folded into this one and removed from the
                // queue. For example, links [a, b] here and [b, c] queued become [a, b, c].
                // Removing inside the loop is allowed because the deque's iterator is weakly
                // consistent. An intent without the link extra returns without starting work or
                // advancing the queue.
                if (intent.hasExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK)) {
                    val queue = channelMediaHolder.intentQueue
                    for (pCmd in queue) {
                        if (ServiceCommand.UPDATE_PROGRAMS.ordinal == pCmd.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)) {
                            val crossList = (
                                (intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK) ?: emptyList<String>())
                                    .union(pCmd.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK) ?: emptyList())
                                )
                            intent.putStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, ArrayList(crossList))
                            // Ensure that we do merge the requests and re-call ourselves
                            queue.remove(pCmd)
                        }
                    }

                    val programsToUpdate = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK) ?: emptyList()
                    "Updating program information for: $programsToUpdate"
                    // The links are fetched one after another in a coroutine, awaiting each
                    // refresh request. A null representation is logged as deleted on the server
                    // and skipped. After the loop, all staged programs are committed as PARTIAL
                    // and the queue advances.
                    val job = GlobalScope.launch {
                        for (programMedia in programsToUpdate) {
                            val queryIntent = HalAPI.getHalAsync(this@EPGService, arrayOf(programMedia), R.id.async_task_refresh_program_data)
                            val rr = queryIntent.await().responseRR

                            if (null != rr) {
                                channelMediaHolder.addOrUpdatePrograms(rr)
                            } else {
                                Log.d(TAG, "Resource deleted on server: $programMedia")
                            }
                        }
                        channelMediaHolder.commitBulkProgramAdditions(CacheState.PARTIAL)
                        processNextCommand()
                    }

                    // The job is tracked so cancelAllTasks can cancel it and
                    // isProgramTasksFinished waits for it. The completion handler drops it from
                    // the list again.
                    mJobs.add(job)
                    job.invokeOnCompletion { mJobs.remove(job) }
                }
                return START_NOT_STICKY
            }

            ServiceCommand.FETCH_PROGRAMS_FOR_NOW -> {
                var cl: ArrayList<ChannelMedia>
                if (intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)) {
                    val loadList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)?.toList() ?: emptyList()
                    // Without a date, channels are skipped if they are unknown or have no
                    // server-side EPG. They are also skipped if their not-found timestamp is not
                    // before now minus 5 minutes. At 12:00 the cut-off is 11:55: a channel stamped
                    // 11:57 is skipped and one stamped 11:50 is fetched. Each fetched channel is
                    // stamped with now.
                    if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        val now = DateTime()
                        val cmh = channelMediaHolder
                        cl = ArrayList()

                        val datePeriod = DateTime(now).minusMinutes(EPG_FETCH_TIMEOUT_MINUTES)
                        loadList.forEach {
                            val channelMedia = cmh.getChannelById(it)
                            if (null != channelMedia) {
                                if (cmh.getProgramContainerByChannelId(it).hasNoEPGServerSide) {
                                    // The server has no EPG for this channel, skip it
                                } else {
                                    val existingTimeStamp = channelMedia.currentProgramNotFoundTimeStamp
                                    if (existingTimeStamp != null &&
                                        !existingTimeStamp.isBefore(datePeriod)
                                    ) {
                                        // Recently checked without finding a current program, skip it
                                    } else {
                                        channelMedia.setCurrentProgramSearchTimeStamp(now)
                                        cl.add(channelMedia)
                                    }
                                }
                            }
                        }
                    } else {
                        // With an explicit date, every id known to the holder is fetched, with no
                        // timestamp check.
                        val cmh = channelMediaHolder
                        cl = ArrayList(loadList.size)
                        loadList.forEach {
                            val channelMedia = cmh.getChannelById(it)
                            if (null != channelMedia) {
                                cl.add(channelMedia)
                            }
                        }
                    }
                    // If every requested channel was filtered out, no request is made and the
                    // queue advances.
                    if (cl.isEmpty()) {
                        processNextCommand()
                        return START_NOT_STICKY
                    }
                    "Fetching ongoing programs for: $cl"
                } else {
                    // Without a channel list, the candidate channels come from
                    // fetchEmptyProgramList.
                    cl = fetchEmptyProgramList()
                    "Fetching ongoing programs for: $cl"
                }

                mediaFilter.setChannelObjectListFilter(cl)
                // mediaFilter starts empty, so hasTerms reports only what
                // setChannelObjectListFilter added. Without terms the command is considered up to
                // date and falls through to processNextCommand.
                if (mediaFilter.hasTerms()) {
                    val time = if (intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        val date = DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0))
                        OngoingTerm.of(date)
                    } else {
                        OngoingTerm.now()
                    }

                    mediaFilter.addTerm(time)

                    // Missing extras default to limit 2 and offset 0, and values are clamped. A
                    // limit of 0 becomes 1 and an offset of -3 becomes 0.
                    val limit = intent.getIntExtra(EPG_SERVICE_PARAMETER_LIMIT, 2)
                    val offset = intent.getIntExtra(EPG_SERVICE_PARAMETER_OFFSET, 0)
                    mediaFilter.addTerm(OngoingLimitTerm.of(max(1, limit), max(0, offset)))

                    // The partial task id makes ProgramFetchTask commit these results as
                    // CacheState.PARTIAL.
                    fetchPrograms(mediaFilter, R.id.async_task_program_data_partial)
                    return START_NOT_STICKY
                } else {
                    "$command: Epg is up to date"
                }
            }

            ServiceCommand.FETCH_PROGRAMS_FOR_TODAY -> {
                mediaFilter.setTodayFilter()

                val time = DateTime()
                // Only channels still lacking EPG for today are queried. filterChannelsNeedingEpg
                // also marks them LOADING for today.
                val filteredChannels = filterChannelsNeedingEpg(time, channelMediaHolder.channelMediaList)

                if (filteredChannels.isNotEmpty()) {
                    mediaFilter.setChannelObjectListFilter(filteredChannels)
                    "Fetching programs for ${time.toString("dd.MM.yyyy")} $filteredChannels"
                    fetchPrograms(mediaFilter, R.id.async_task_program_data_forward)
                    return START_NOT_STICKY
                } else {
                    "$command: Epg is up to date"
                }
            }

            // The two-week fetch runs only while the holder has not recorded this command ordinal
            // as run. It queries programs without any channel filter. A repeat request just
            // advances the queue.
            ServiceCommand.FETCH_PROGRAMS_FOR_TWO_WEEKS -> {
                val cmh = channelMediaHolder
                if (!cmh.taskIsRun(command.ordinal)) {
                    mediaFilter.setTwoWeekFilter()
                    fetchPrograms(mediaFilter, R.id.async_task_program_data_forward)
                    cmh.addTaskRun(command.ordinal)
                } else {
                    processNextCommand()
                }
                return START_NOT_STICKY
            }

            // A missing date throws IllegalStateException through error() and aborts this start
            // command.
            ServiceCommand.FETCH_PROGRAMS_FOR_DATE -> {
                if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                    error("Missing parameter :$EPG_SERVICE_PARAMETER_DATE")
                }

                val dateStamp = intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)
                val date = DateTime(dateStamp)
                mediaFilter.setDayFilter(date)

                val filteredChannels = filterChannelsNeedingEpg(date, channelMediaHolder.channelMediaList)

                if (filteredChannels.isNotEmpty()) {
                    mediaFilter.setChannelObjectListFilter(filteredChannels)
                    "Fetching programs for ${date.toString("dd.MM.yyyy")} $filteredChannels"
                    fetchPrograms(mediaFilter, R.id.async_task_program_data_forward)
                    return START_NOT_STICKY
                } else {
                    "$command: Epg is up to date"
                }
            }

            ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST -> {
                if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                    error("Missing parameter: $EPG_SERVICE_PARAMETER_DATE")
                }

                if (!intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)) {
                    error("Missing parameter: $EPG_SERVICE_PARAMETER_CHANNEL_LIST")
                }

                val dateStamp = intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)
                val date = DateTime(dateStamp)

                val loadList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST) ?: emptyList()

                when {
                    // A zero timestamp returns without any fetch and without calling
                    // processNextCommand.
                    date.millis == 0L -> {
                        "$command: Invalid search query"
                        return START_NOT_STICKY
                    }

                    else -> {
                        // Ids unknown to the holder are dropped before checking which channels
                        // still need EPG for that day.
                        val filteredChannels = filterChannelsNeedingEpg(
                            date,
                            loadList.map { channelId ->
                                channelMediaHolder.getChannelById(channelId)
                            }.filterNotNull()
                        )
                        if (filteredChannels.isNotEmpty()) {
                            mediaFilter.setDayFilter(date)
                            mediaFilter.setChannelObjectListFilter(filteredChannels)
                            "Fetching programs for ${date.toString("dd.MM.yyyy")} $filteredChannels"
                            fetchPrograms(mediaFilter, R.id.async_task_program_data_forward)
                            return START_NOT_STICKY
                        } else {
                            "$command: Epg is up to date"
                        }
                    }
                }
            }

            else -> {
                // Reached by NOTIFY_DATA_SET_CHANGED, FETCH_MEDIA_LINK, FETCH_DEVICE_CHANNELS,
                // FETCH_PROGRAMS_FOR_INTERVAL and LOAD_PREVIOUS_PROGRAMS. Each is logged and
                // followed by processNextCommand.
                Log.e(TAG, "Command not implemented: $command")
            }
        }

        // Reached by branches that started no asynchronous work, so the queue has to be advanced
        // here.
        processNextCommand()

        return START_NOT_STICKY
    }

    /**
     * Keeps only channels whose not-found timestamp is within the last EPG_FETCH_TIMEOUT_MINUTES
     * and that also report hasNoEPGServerSide. The returned list is what the channel-less
     * FETCH_PROGRAMS_FOR_NOW request queries.
     */
    private fun fetchEmptyProgramList(): ArrayList<ChannelMedia> {
        val channels = channelMediaHolder.channelMediaList
        val now = DateTime()
        val datePeriod = DateTime(now).minusMinutes(EPG_FETCH_TIMEOUT_MINUTES)

        return ArrayList(channels.filter {
            val existingTimeStamp = it.currentProgramNotFoundTimeStamp
            existingTimeStamp != null && !existingTimeStamp.isBefore(datePeriod)
        }.filter { it.hasNoEPGServerSide })
    }

    /**
     * The time is normalised to the start of its day, so 15:30 and 08:00 on the same date check
     * the same day. Each channel returned is marked LOADING for that day as a side effect.
     * processNextCommand resets LOADING states through clearEpgCacheStateLoading before the
     * service stops.
     */
    fun filterChannelsNeedingEpg(time: DateTime, filterChannelList: List<ChannelMedia>): List<ChannelMedia> {
        val cm = channelMediaHolder
        val selectedDay = time.withTimeAtStartOfDay()

        val dayFilter = LinkedList<ChannelMedia>()
        filterChannelList.forEach { cmd ->
            if (!cm.channelHasEpgForDate(cmd, selectedDay)) {
                cm.setEPGCacheState(cmd, selectedDay, CacheState.LOADING)
                dayFilter.add(cmd)
            }
        }
        return dayFilter
    }

    /**
     * The queue is cleared before cancelling. Cancel callbacks then call processNextCommand and
     * find no stale commands. cancel(true) allows the running background thread to be interrupted.
     */
    private fun cancelAllTasks() {
        channelMediaHolder.intentQueue.clear()
        for (task in mAsyncTasks) {
            task.cancel(true)
        }
        for (job in mJobs) {
            job.cancel()
        }
    }

    /**
     * A request is dropped with an error log if a task with the same id is unfinished. A given
     * filter is forced to the PROGRAM profile, a 300-item limit and the partial view. The
     * RECORDING profile is added when multipleEnabled is true and no "ongoing" term exists. A null
     * filter queries the media URL unfiltered.
     */
    private fun fetchPrograms(filter: MediaQueryFilter?, taskId: Int) {
        if (!isTaskRunning(taskId)) {
            val task = ProgramFetchTask(taskId)
            if (null != filter) {
                filter.setProfile(MediaProfileTerm.PROGRAM)
                if (true == multipleEnabled && filter.getTerm("ongoing") == null) {
                    filter.addProfile(MediaProfileTerm.RECORDING)
                }
                filter.setLimit(300)
                filter.setView(MediaQueryFilter.MediaView.PARTIAL)
                task.setFilter(filter)
            } else {
                Log.w(TAG, "Fetching all programs!")
            }
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(this))
        } else {
            Log.e(TAG, "Skipped task")
        }
    }

    /**
     * A one-element wrapper around isAnyTaskRunning.
     */
    fun isTaskRunning(taskId: Int): Boolean {
        val list = LinkedList<Int>().also {
            it.add(taskId)
        }
        return isAnyTaskRunning(list)
    }

    /**
     * Any status other than FINISHED counts as running, so a task that is still PENDING also
     * blocks.
     */
    fun isAnyTaskRunning(taskList: List<Int>): Boolean {
        for (task in mAsyncTasks) {
            if (taskList.contains(task.taskID) && task.status != AsyncTask.Status.FINISHED) {
                return true
            }
        }
        return false
    }

    /**
     * While the channel list is unloaded, the front of the queue is taken, which holds intents
     * deferred with addFirst. Afterwards the back is taken, so the most recently queued command
     * runs first. The chosen intent is merged with compatible queued intents and resubmitted
     * through startForegroundService, so it passes all the checks in onStartCommand again.
     */
    fun processNextCommand() {
        val queue = channelMediaHolder.intentQueue
        val nextIntent = if (!channelMediaHolder.isChannelListLoaded) {
            queue.pollFirst()
        } else {
            queue.pollLast()
        }
        nextIntent?.let { intent ->
            val command = ServiceCommand.fromOrdinal(
                intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)
            )

            when (command) {
                ServiceCommand.FETCH_PROGRAMS_FOR_NOW -> {
                    nowCommandCount++
                    for (intentNext in queue) {
                        // Intents match when their DATE extras are equal. A missing extra reads as
                        // 0, so two no-date intents match. Channel lists are concatenated; if
                        // either intent has no list, the merged intent loses its list and fetches
                        // the channel-less set. Duplicate ids are not removed here.
                        if (ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal == intentNext.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal) && intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == intentNext.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                            val channelList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            val nextChannelList = intentNext.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            if (channelList != null && nextChannelList != null) {
                                channelList.addAll(nextChannelList)
                            } else {
                                intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            }
                            // Ensure that we do merge the requests and re-call ourselves
                            queue.remove(intentNext)
                            nowCommandCount++
                        }
                    }
                    // For example, this intent plus 9 merged queued intents bring the count to 10.
                    // The channel list is then removed, so this run uses the channel-less query,
                    // and counting restarts.
                    if (nowCommandCount >= 10) {
                        intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                        nowCommandCount = 0
                    }
                }

                // Same-date FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST intents are merged by
                // concatenating their channel lists, and the absorbed intents are removed from the
                // queue.
                ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST -> {
                    for (intentNext in queue) {
                        if (ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal == intentNext.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal) && intentNext.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                            val channelList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            val nextChannelList = intentNext.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            if (channelList != null && nextChannelList != null) {
                                channelList.addAll(nextChannelList)
                            } else {
                                Log.w(TAG, "Fetching all channels for date. This should not happen")
                                intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                            }
                            // Ensure that we do merge the requests and re-call ourselves
                            queue.remove(intentNext)
                        }
                    }
                }
                else -> {
                    // Any other command resets the FETCH_PROGRAMS_FOR_NOW counter, so only
                    // consecutive runs of that command count toward the limit of 10.
                    nowCommandCount = 0
                }
            }
            "Running next in queue: $command"
            startService(applicationContext, intent)
        } ?: run {
            // A null poll means the queue was empty. The service stops only when every task is
            // FINISHED and every job has completed; otherwise it sends NOTHING to poll again.
            if (isQueueEmpty(queue) && isProgramTasksFinished()) {
                channelMediaHolder.clearEpgCacheStateLoading()
                stopSelf()
                return
            }
            runNothingToDo(this)
        }
    }

    /**
     * Empty lists count as finished. A task that is still PENDING keeps this false.
     */
    private fun isProgramTasksFinished() = mAsyncTasks.all { it.status == AsyncTask.Status.FINISHED } && mJobs.all { it.isCompleted }

    private fun isQueueEmpty(queue: LinkedBlockingDeque<Intent>) = queue.isEmpty()

    /**
     * Categories are requested only when none are cached and no category task is unfinished. Each
     * page holds up to 50 full-view items, and further pages come through next links in
     * onAsyncHALContentTaskDone.
     */
    private fun fetchChannelCategories() {
        if (!isTaskRunning(R.id.async_task_channel_category_data) && channelMediaHolder.internalChannelCategoryList.isEmpty()) {
            val categoryCacheTask = CategoryFetchTask(R.id.async_task_channel_category_data)

            val mediaQ = MediaQueryFilter()
                .addTerm(MediaUsageTerm.CHANNEL, Logic.SHOULD)
                .addTerm(MediaProfileTerm.CATEGORY)
                .setView(MediaQueryFilter.MediaView.FULL)
                .setLimit(50)

            categoryCacheTask.setFilter(mediaQ)
            categoryCacheTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(this))
        }
    }

    /**
     * Channels are requested only when the holder's channel map is not loaded and no full channel
     * task is unfinished. The query takes 300 full-view TV channels per page. The last page then
     * triggers the personal-list query in onAsyncHALContentTaskDone.
     */
    private fun fetchChannels() {
        if (!isTaskRunning(R.id.async_task_channel_data) && !channelMediaHolder.isChannelMapLoaded) {
            val channelCacheTask = ChannelFetchTask(R.id.async_task_channel_data)

            // We want the full media view here
            val channelQuery = MediaQueryFilter()
                .setProfile(MediaProfileTerm.CHANNEL)
                .setLimit(300)
                .addTerm(ChannelTypeTerm.TV, Logic.MUST)
                .setView(MediaQueryFilter.MediaView.FULL)

            // Without the resource flag, this query has no list term and returns every TV channel
            // the server matches.
            if (resources.getBoolean(R.bool.show_only_server_side_listed_channels)) {
                channelQuery.addTerm(ChannelListTerm.LISTED, Logic.SHOULD)
            }

            channelCacheTask.setFilter(channelQuery)
            channelCacheTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(this))
        }
    }
}

/*
 * Holds the in-memory channel, category and EPG program state parsed from HAL representations, and
 * tells registered listeners when it changes. Parsed channels go into channelMap first through
 * addChannelsToSet. addChannels then copies those mapped instances into the ordered
 * channelMediaItems list and into the categories they name, so categories should already be loaded
 * by addOrUpdateChannelCategories. Programs from addOrUpdatePrograms land in the program container
 * of the mapped channel, while epgCache records per channel and day whether EPG data is partial,
 * loading or loaded, and deletes a day's programs when its entry is evicted. Changes are signalled
 * by posting shared ChannelMediaRunnable instances to Handlers, whose notify methods reach
 * listeners only when they run on the main thread.
 */
package fi.lanrovia.hbx.api.hal.data

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.common.collect.Lists
import com.google.common.collect.Sets
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap
import com.googlecode.concurrentlinkedhashmap.EntryWeigher
import com.googlecode.concurrentlinkedhashmap.EvictionListener
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.pmap

import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque

import kotlinx.coroutines.runBlocking

import org.joda.time.DateTime

/**
 * Acts as the eviction listener of its own epgCache, so when a day entry is evicted for capacity,
 * onEviction is called with that entry.
 */
class ChannelMediaHolder : EvictionListener<String, ChannelMediaHolder.StateHolder> {
    /**
     * The declaration order gives PARTIAL < LOADING < LOADED, and channelHasEpgForDate and
     * setEPGCacheState compare states by that order.
     */
    enum class CacheState {
        PARTIAL,
        LOADING,
        LOADED
    }

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the holder must be
     * built on a thread that has one for posted notifications to run.
     */
    private val channelHandler = Handler()
    private val categoryHandler = Handler()
    private val programHandler = Handler()
    private val recordingHandler = Handler()
    /**
     * Holds the same instances as channelMap, because addChannels copies them from there.
     * Copy-on-write lets readers iterate while another thread appends.
     */
    private val channelMediaItems = Lists.newCopyOnWriteArrayList<ChannelMedia>()
    /**
     * Any category assigned here is given channelMediaItems as its channel list, so the
     * all-channels entry lists the full channel set.
     */
    var allChannelsCategory = ChannelCategory("All placeholder").also { it.channelMediaList = channelMediaItems }
                set(value) {
                    value.channelMediaList = channelMediaItems
                    field = value
                }
    /**
     * Parsed categories are keyed by resourceHref and the all-channels placeholder by its name;
     * insertion order is kept and becomes the category list order.
     */
    private val channelCategoryMap = LinkedHashMap<String, ChannelCategory>()
    /**
     * Keyed by channelId; filled by addChannelsToSet and read by addChannels, addOrUpdatePrograms
     * and the lookup methods.
     */
    private val channelMap = LinkedHashMap<String, ChannelMedia>()
    private val channelSetListeners = Sets.newConcurrentHashSet<ChannelSetChangedListener>()
    private val notifyChannelsChanged = ChannelMediaRunnable(NOTIFY_CHANNELS_CHANGED)
    private val programSetListeners = Sets.newConcurrentHashSet<ProgramSetChangedListener>()
    private val categorySetListeners = Sets.newConcurrentHashSet<CategorySetChangedListener>()
    private val notifyCategoriesChanged = ChannelMediaRunnable(NOTIFY_CATEGORIES_CHANGED)
    /**
     * Channels whose programs changed since the last main-thread run of notifyProgramListChanged,
     * which drains this set.
     */
    private val programsChangedChannels = Sets.newConcurrentHashSet<ChannelMedia>()
    private val notifyProgramsChanged = ChannelMediaRunnable(NOTIFY_PROGRAMS_CHANGED)
    private val removeRecordingTask = ChannelMediaRunnable(NOTIFY_REMOVE_RECORDING)
    private val epgWeigher = ChannelEpgWeigher()
    /**
     * Both bounds start at construction time and only widen as program start times arrive in
     * addOrUpdatePrograms.
     */
    var minAvailEpg: DateTime? = DateTime()
        private set
    var maxAvailEpg: DateTime? = DateTime()
        private set
    /**
     * Caches EPG loading state per channel and day.
     * Entry weight is program count. Cache is configured with max capacity.
     */
    private val epgCache = ConcurrentLinkedHashMap.Builder<String, StateHolder>()
            .maximumWeightedCapacity(MAX_EPG_CACHE_SIZE)
            .listener(this)
            .weigher(epgWeigher)
            .build()
    val intentQueue: LinkedBlockingDeque<Intent> = LinkedBlockingDeque()
    /**
     * Task ids marked by addTaskRun and queried by taskIsRun; clear and clearEPG empty it.
     */
    private val taskRuns = Sets.newConcurrentHashSet<Int>()
    private val checkedChannelCategories = Sets.newConcurrentHashSet<ChannelCategory>()

    /**
     * Discards the queued program additions on every listed channel without committing them,
     * unlike commitBulkProgramAdditions.
     */
    fun clearBulkProgramAdditions() {
        channelMediaItems.forEach {
            it.clearBulkAdditions()
        }
    }
    fun addChannels(channelMediaRR: List<ReadableRepresentation>) {
        val channelMedias = channelMediaRR.map {
            HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ChannelMedia
        }
        // The ones that exist in the original map
        val alreadyExisting = channelMedias.mapNotNull {
            // Takes the instance already stored in channelMap, not the freshly parsed object, so
            // channels must be registered by addChannelsToSet first; ids not in the map are
            // dropped.
            channelMap[it.channelId]
        }
        alreadyExisting.forEach {
            // The channel is appended to every category it names, and each category receives a new
            // list built from its old list plus this channel.
            for (channelCategoryName in it.channelCategoryList) {
                val channelCategory = channelCategoryMap[channelCategoryName]
                if (channelCategory != null) {
                    channelCategory.channelMediaList = channelCategory.channelMediaList + it
                } else {
                    Log.w(TAG, "Channel category list is not loaded for: " + channelCategoryName)
                }
            }
        }
        channelMediaItems.addAll(alreadyExisting)
        // Posts only when called on the main thread; a call from another thread changes the list
        // without scheduling a channel notification.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            channelHandler.post(notifyChannelsChanged)
        }
    }
    /**
     * Adds new programs to their channels or updates the existing ones
     * @param channelProgramListRR list of channel programs
     */
    fun addOrUpdatePrograms(channelProgramListRR: List<ReadableRepresentation>) {
        // Collected across the whole loop and not reset per program, so each successful add or
        // update marks every channel collected so far.
        val changedChannels = LinkedHashSet<ChannelMedia>()
        var channelId: String? = null
        // runBlocking holds the calling thread until pmap has turned every chunk of 100
        // representations into ProgramMedia; programs with an empty channelId are then dropped.
        for (program in runBlocking {
            channelProgramListRR.chunked(100).pmap {
                    it.map {
                        HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ProgramMedia
                    }
                }.flatten()
        }.filter { it.channelId.isNotEmpty() }) {
            // A recording is only attached when its channel is already mapped. If it is not,
            // the recording is skipped.
            if (program is RecordingProgramMedia) {
                val channelMedia = channelMap[program.channelId]
                if (channelMedia != null) {
                    changedChannels.add(channelMedia)
                    channelId = channelMedia.channelId
                } else {
                    continue
                }
            } else {
                channelId = program.channelId
                changedChannels.addAll(getChannelsByChannelId(program))
            }
            val programChannelId = channelId
            val channelMedia = channelMap[programChannelId]
            if (channelMedia != null) {
                val channelProgramContainer = channelMedia.programContainer
                if (channelProgramContainer != null) {
                    val programStartTime = program.mStartTime
                    // Because of the else, a start time lowers minAvailEpg only when it does not
                    // raise maxAvailEpg. With min 08:00 and max 20:00, a 22:00 start moves max to
                    // 22:00, a 06:00 start moves min to 06:00, and 12:00 changes neither.
                    if (maxAvailEpg?.isBefore(programStartTime) == true) {
                        maxAvailEpg = DateTime(programStartTime)
                    } else if (minAvailEpg?.isAfter(programStartTime) == true) {
                        minAvailEpg = DateTime(programStartTime)
                    }
                    // A new start time is added and a known one is replaced; when the container
                    // reports no change, the loop continues without marking channels or posting.
                    if (!channelProgramContainer.hasProgramWithStartTime(programStartTime)) {
                        if (channelProgramContainer.addContent(program)) {
                            programsChangedChannels.addAll(changedChannels)
                        } else {
                            continue
                        }
                    } else {
                        if (channelProgramContainer.updateContent(programStartTime, program)) {
                            programsChangedChannels.addAll(changedChannels)
                        } else {
                            continue
                        }
                    }
                    // Posted once per changed program; later runs find programsChangedChannels
                    // already drained and skip the listeners.
                    programHandler.post(notifyProgramsChanged)
                }
            }
        }
    }
    fun addChannelsToSet(channelMediaRR: List<ReadableRepresentation>) {
        val channelMedias = runBlocking {
            // Parses in chunks of 50 inside runBlocking, which blocks the caller until every chunk
            // is done.
            channelMediaRR.chunked(50).pmap{
                it.map{HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ChannelMedia}
            }.flatten()
        }

        // The ones that are not yet in the map
        val notYetExisting = channelMedias.filter {
            // This checks the map by channelId, the same key the entries are stored by.
            !channelMap.containsKey(it.channelId)
        }
        // Existing entries are kept, not replaced. The filter runs before any insert, so if one
        // batch repeats a channelId, both objects pass and the later one is stored.
        notYetExisting.forEach {
            channelMap[it.channelId] = it
        }
    }
    fun addCheckedChannelCategory(channelCategory: ChannelCategory): Boolean {
        // After the add, retainAll keeps only this category. From {All}, checking C returns true
        // for both the add and the retain, leaving {C} and posting; checking C again when the set
        // is {C} returns false twice and posts nothing.
        var result: Boolean = checkedChannelCategories.add(channelCategory)
        result = checkedChannelCategories.retainAll(Lists.newArrayList(channelCategory)) or result
        if (result) {
            channelHandler.post(notifyChannelsChanged)
        }
        return result
    }
    fun addOrUpdateChannelCategories(channelCategoryListRR: List<ReadableRepresentation>) {
        // Whenever the map lacks the all-channels placeholder, as after clear, it is put back
        // under its name and checked.
        if (!channelCategoryMap.containsValue(allChannelsCategory)) {
            channelCategoryMap[allChannelsCategory.name] = allChannelsCategory
            checkedChannelCategories.add(allChannelsCategory)
        }
        runBlocking {
            channelCategoryListRR
                .chunked(50)
                .pmap{ chunkedList ->
                    chunkedList.map {
                        HalObjectInstantiator.getObjectFromReadableRepresentation(it, ChannelCategory::class.java) as ChannelCategory
                    }
                }.flatten()
        }.sorted().forEach {
            // Relies on ChannelCategory ordering for sorted(). Putting a known resourceHref again
            // replaces the value but keeps its original position in the LinkedHashMap.
            channelCategoryMap[it.resourceHref] = it
        }
        // Posted on every call, even when no category changed.
        categoryHandler.post(notifyCategoriesChanged)
    }
    /**
     * Single-item convenience over the list version.
     */
    fun addOrUpdatePrograms(channelProgramRR: ReadableRepresentation) {
        addOrUpdatePrograms(listOf(channelProgramRR))
    }
    fun addTaskRun(task: Int) {
        taskRuns.add(task)
    }

    fun channelHasEpgForDate(channelMedia: ChannelMedia, date: DateTime): Boolean {
        // Throws IllegalStateException unless minutes and seconds are zero. The key is epgId
        // followed by the start-of-day millis, so 09:00 and 14:00 on one day hit the same entry.
        // LOADING and LOADED count as present; PARTIAL or no entry gives false.
        check(date.minuteOfHour == 0 && date.secondOfMinute == 0) { "Epg cache is grouped by full days" }
        return epgCache[channelMedia.epgId + date.withTimeAtStartOfDay().millis]?.state?.let {
            it >= CacheState.LOADING
        } ?: false
    }

    /**
     * Clears all channels, categories and cached EPG states
     */
    fun clear() {
        // The all-channels placeholder leaves both the map and the checked set here, and returns
        // on the next addOrUpdateChannelCategories.
        epgCache.clear()
        channelMap.clear()
        channelMediaItems.clear()
        taskRuns.clear()
        checkedChannelCategories.clear()
        channelCategoryMap.clear()
        notifyDataSetChanged()
    }
    fun clearCheckedChannelCategories(): Boolean {
        var result: Boolean
        // Reduces the selection to the placeholder. From {C}, retainAll empties the set and
        // returns true, then the placeholder is added. From {All}, nothing changes, false is
        // returned and nothing is posted.
        result = checkedChannelCategories.retainAll(setOf(allChannelsCategory))
        if (checkedChannelCategories.isEmpty()) {
            result = checkedChannelCategories.add(allChannelsCategory)
        }
        if (result == true) {
            channelHandler.post(notifyChannelsChanged)
        }
        return result
    }
    /**
     * Empties every channel's programs and all day states, so channelHasEpgForDate reports false
     * until days are loaded again.
     */
    fun clearEPG() {
        epgCache.clear()
        clearBulkProgramAdditions()
        channelMediaItems.forEach {
            it.clearPrograms()
            programHandler.post(notifyProgramsChanged)
        }
        taskRuns.clear()
    }
    fun clearEpgCacheStateLoading() {
        for (programTraceContainer in epgCache.values) {
            if (programTraceContainer.state == CacheState.LOADING) {
                // Removes LOADING entries so those days read as not loaded and can be requested
                // again. The key is rebuilt from epgId and startTimeMs, which setEPGCacheState
                // stores as the day start, so it matches the stored key.
                epgCache.remove(
                    programTraceContainer.channel.epgId!! + programTraceContainer.startTimeMs)
            }
        }
    }
    /**
     * Commits all enqueued programs to corresponding channels. Consecutively sets cache state to newCacheState
     * by day in channel
     */
    fun commitBulkProgramAdditions(newCacheState: CacheState) {
        // commitBulkAdditions returns start millis. Each becomes a DateTime for setEPGCacheState,
        // so every value must fall on a whole hour or the check there throws.
        channelMediaItems.forEach {
            val set = it.commitBulkAdditions()
            if (set.isNotEmpty()) {
                programsChangedChannels.add(it)
                programHandler.post(notifyProgramsChanged)
                set.forEach { startMs ->
                    setEPGCacheState(it, DateTime(startMs), newCacheState)
                }
            }
        }
    }
    val channelCategoryList: List<ChannelCategory>
        get() = channelCategoryMap.values.toList()
    /**
     * Skips categories with no channels, including the placeholder before any channel has been
     * added.
     */
    val channelCategoryListFilterEmpty: List<ChannelCategory>
        get() = channelCategoryMap.values.filter { it.channelMediaList.isNotEmpty() }.toList()
    val internalChannelCategoryList: List<ChannelCategory>
        get() = channelCategoryMap.values.toList()
    /**
     * Returns a snapshot copy; later changes to channelMediaItems do not show in the returned
     * list.
     */
    val channelMediaList: List<ChannelMedia>
        get() = channelMediaItems.toList()
    val channelMediaListAutoRecorded: List<ChannelMedia>
        get() = channelMediaList.filter { it.isAutoRecorded }
    val channelMediaListCatchup: List<ChannelMedia>
        get() = channelMediaList.filter { it.isCatchupChannel }
    val channelMediaListPlayableOnDevice: List<ChannelMedia>
        get() = channelMediaList
            .filter { it.playbackAccessStatus == ChannelMedia.PlaybackAccessStatus.PLAYABLE }
    val channelMediaListReTV: List<ChannelMedia>
        get() = channelMediaList.filter {  it.isRetvChannel }
    /**
     * Channel categories that contain at least one catchup channel
     */
    val channelCategoryContainingCatchupChannels: List<ChannelCategory>
        get() = channelCategoryMap.values
                .filter { it.channelMediaList.isNotEmpty() }
                .filter { it.channelMediaList.any{ chan -> chan.isCatchupChannel } }
                .toList()
    /**
     * Channel categories that contain at least one auto-recorded channel
     */
    val channelCategoryContainingRetvChannels: List<ChannelCategory>
        get() = channelCategoryMap.values
                .filter { it.channelMediaList.isNotEmpty() }
                .filter { it.channelMediaList.any{ chan -> chan.isAutoRecorded } }
                .toList()
    val checkedChannelCategoriesList: List<ChannelCategory>
        get() = checkedChannelCategories.toList()
    /**
     * Returns the live concurrent set itself, not a copy.
     */
    val checkedChannelCategorySet: Set<ChannelCategory>
        get() = checkedChannelCategories
    val isChannelListLoaded: Boolean
        get() = channelMediaItems.isNotEmpty()

    /**
     * ChannelMediaMap check
     * @return true if there is at least one entry in channelMap else false
     */
    val isChannelMapLoaded: Boolean
        get() = channelMap.isNotEmpty()

    fun getChannelById(channelId: String?): ChannelMedia? {
        if (channelId == null) {
            return null
        }
        return channelMap[channelId]
    }

    /**
     * Returns all channel medias that refer to the given channel id. Programs should update to all of the channels.
     * @param program
     * @return list of channel medias containing given channel id
     */
    fun getChannelsByChannelId(program: ProgramMedia): List<ChannelMedia> {
        // Searches channelMediaItems, not channelMap, so a channel that is only in the map is not
        // returned.
        return channelMediaItems.filter { it.channelId == program.channelId }
                .toList()
    }
    fun getChannelsByChannelId(channelId: String): List<ChannelMedia> {
        return channelMediaItems.filter { it.channelId == channelId }
    }

    /**
     * Gets list of channel media that can currently be displayed in UI:
     * the channels of the first checked channel category, or all channels if none is checked
     */
    val filteredChannelMediaList: List<ChannelMedia>
        get() {
            // When several categories are checked, which one comes first depends on the concurrent
            // set's iteration order; when none is checked, the full channel list is used.
            val checkedChannelCategoriesList = checkedChannelCategoriesList
            return (if (checkedChannelCategoriesList.isNotEmpty()) checkedChannelCategoriesList[0]
                .channelMediaList
            else channelMediaList).toList()
        }

    /**
     * Gets list of auto-recorded channel media that can currently be displayed in UI
     */
    val filteredChannelMediaListAutoRecorded: List<ChannelMedia>
        get() = filteredChannelMediaList.filter { it.isAutoRecorded }

    /**
     * Gets list of channel media that are part of Catch-up and can currently be displayed in UI
     */
    val filteredChannelMediaListCatchup: List<ChannelMedia>
        get() = filteredChannelMediaList.filter { it.isCatchupChannel }

    /**
     * Gets a filtered list of channel medias available on device
     */
    val filteredChannelMediaListPlayableOnDevice: List<ChannelMedia>
        get() = filteredChannelMediaList.filter {
            it.playbackAccessStatus === ChannelMedia.PlaybackAccessStatus.PLAYABLE
        }

    /**
     * Gets list of channel retv media that can currently be displayed in UI
     */
    val filteredChannelMediaListReTV: List<ChannelMedia>
        get() = filteredChannelMediaList
            .filter { (it.isRetvChannel)
        }

    /**
     * When the channel or its container is missing, returns a new empty container attached to no
     * channel, so content added to it is not kept.
     */
    fun getProgramContainerByChannelId(channelId: String): ProgramContainer {
        val channelMedia = channelMap[channelId]
        val container = channelMedia?.programContainer
        return container ?: ProgramContainer(channelId)
    }

    /**
     * Informs the UI that data set has changed - if the UI is listening at the UI thread
     */
    fun notifyDataSetChanged() {
        // Posts both runnables; the program runnable reaches listeners only if
        // programsChangedChannels holds channels.
        channelHandler.post(notifyChannelsChanged)
        programHandler.post(notifyProgramsChanged)
    }

    override fun onEviction(key: String, value: StateHolder) {
        // Deletes the evicted day's programs, from startTimeMs to 86,400,000 ms later, so the
        // program data held follows what the cache keeps.
        value.channel.deleteDateRange(value.startTimeMs, value.startTimeMs + 1 * 24 * 60 * 60 * 1000)
    }

    fun registerCategorySetChangedListener(aListener: CategorySetChangedListener) {
        categorySetListeners.add(aListener)
    }

    fun registerChannelSetChangedListener(aListener: ChannelSetChangedListener) {
        channelSetListeners.add(aListener)
    }

    fun registerProgramSetChangedListener(aListener: ProgramSetChangedListener) {
        programSetListeners.add(aListener)
    }

    /**
     * Falls back to the placeholder when the last checked category is removed and the placeholder
     * is in the map. Removing C from {C} returns true, then All is added and a notification is
     * posted.
     */
    fun removeCheckedChannelCategory(channelCategory: ChannelCategory): Boolean {
        var result: Boolean
        result = checkedChannelCategories.remove(channelCategory)
        if (channelCategoryMap.containsValue(allChannelsCategory) && checkedChannelCategories.isEmpty()) {
            result = result or checkedChannelCategories.add(allChannelsCategory)
        }
        if (result) {
            channelHandler.post(notifyChannelsChanged)
        }
        return result
    }

    /**
     * Removes only a RecordingProgramMedia found at that start, but posts both runnables whenever
     * the channel exists.
     */
    fun removeRecording(channelId: String, programStart: DateTime) {
        val channelMedia = getChannelById(channelId)
        if (channelMedia != null) {
            val program: ProgramMedia? = channelMedia.getProgram(programStart)
            if(program is RecordingProgramMedia){
                channelMedia.removeProgram(program)
                programsChangedChannels.add(channelMedia)
            }
            recordingHandler.post(removeRecordingTask)
            programHandler.post(notifyProgramsChanged)
        }
    }

    fun setEPGCacheState(channelMedia: ChannelMedia, date: DateTime, newState: CacheState) {
        // As in channelHasEpgForDate, only times with zero minutes and seconds pass; the key and
        // the stored start both use the day start.
        check(date.minuteOfHour == 0 && date.secondOfMinute == 0) { "Epg cache is grouped by full hours" }
        // Entries are keyed by the start of the day
        val key = channelMedia.epgId + date.withTimeAtStartOfDay().millis
        val oldValue = epgCache[key]
        // A state equal to or higher than the old one updates the holder in place. A lower state,
        // or no entry, stores a new holder: LOADED followed by PARTIAL replaces the entry with a
        // PARTIAL one.
        if (oldValue != null && newState >= oldValue.state) {
            oldValue.state = newState
            epgCache.replace(key, oldValue)
        } else {
            epgCache[key] = StateHolder(newState, date.withTimeAtStartOfDay().millis, channelMedia)
        }
    }
    fun taskIsRun(task: Int): Boolean {
        return taskRuns.contains(task)
    }
    fun unregisterCategorySetChangedListener(aListener: CategorySetChangedListener) {
        categorySetListeners.remove(aListener)
    }
    fun unregisterChannelSetChangedListener(aListener: ChannelSetChangedListener) {
        channelSetListeners.remove(aListener)
    }
    fun unregisterProgramSetChangedListener(aListener: ProgramSetChangedListener) {
        programSetListeners.remove(aListener)
    }

    /**
     * Listeners are called only on the main thread; run on any other thread, the runnable does
     * nothing.
     */
    private fun notifyChannelListChanged() {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            channelSetListeners.forEach { it.onChannelsUpdated() }
        }
    }

    private fun notifyCategoryListChanged() {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            categorySetListeners.forEach { it.onCategoriesUpdated() }
        }
    }

    private fun notifyProgramListChanged() {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            // Captured before draining so listeners run only when this run found channels. Only
            // the visited channels are removed afterwards, so one added by another thread and not
            // visited during the loop stays for the next run.
            val hasChangedChannels = programsChangedChannels.size > 0
            val notifiedChannels = LinkedList<ChannelMedia>()
            for (channelMedia in programsChangedChannels) {
                notifiedChannels.add(channelMedia)
                channelMedia.notifyProgramListChanged()
            }
            programsChangedChannels.removeAll(notifiedChannels)
            if (hasChangedChannels) {
                programSetListeners.forEach { it.onProgramsUpdated() }
            }
        }
    }

    /**
     * Has no main-thread check, unlike the other notify methods; it runs on the thread of
     * recordingHandler's Looper.
     */
    private fun notifyProgramRemoved() {
        programSetListeners.forEach { it.onProgramsDeleted() }
    }

    internal class ChannelEpgWeigher : EntryWeigher<String, StateHolder> {
        override fun weightOf(key: String, value: StateHolder): Int {
            var weight = 1
            // Entries still LOADING weigh 1. Otherwise the loop expects channel.programs ordered
            // by start time, because it stops at the first program after the day end.
            if (value.state != CacheState.LOADING) {
                val endTime: Long = value.startTimeMs + 1 * 24 * 60 * 60 * 1000
                var weightBefore = 0
                var programCount = 0
                for (program in value.channel.programs) {
                    if (program.mStartTime.millis < value.startTimeMs) {
                        weightBefore++
                    }
                    if (program.mStartTime.millis > endTime) {
                        break
                    }
                    programCount++
                }
                // Programs starting within the day of this entry
                val programsInDay = programCount - weightBefore
                // Example: programs at 22:00 the day before, 06:00, 12:00 and 06:00 the next day
                // give weightBefore 1 and programCount 3 before the break, so the weight is 2. A
                // day with no programs keeps weight 1.
                if (programsInDay > 0) {
                    weight = programsInDay
                }
            }
            return weight
        }
    }

    /**
     * state is mutable so setEPGCacheState can raise it in place; startTimeMs holds the day start
     * that setEPGCacheState passes in.
     */
    class StateHolder(var state: CacheState, val startTimeMs: Long, val channel: ChannelMedia)
    interface ChannelSetChangedListener {
        fun onChannelsUpdated()
    }

    interface ProgramSetChangedListener {
        fun onProgramsUpdated()
        fun onProgramsDeleted()
    }

    interface CategorySetChangedListener {
        fun onCategoriesUpdated()
    }
    /**
     * Inner so it can call the holder's private notify methods; one instance per type is reused
     * for every post.
     */
    internal inner class ChannelMediaRunnable(private val type: Int) : Runnable {
        override fun run() {
            when (type) {
                NOTIFY_CHANNELS_CHANGED -> notifyChannelListChanged()
                NOTIFY_PROGRAMS_CHANGED -> notifyProgramListChanged()
                NOTIFY_CATEGORIES_CHANGED -> notifyCategoryListChanged()
                NOTIFY_REMOVE_RECORDING -> notifyProgramRemoved()
            }
        }

    }

    companion object {
        val TAG: String = ChannelMediaHolder::class.java.simpleName
        /**
         * Measured in weigher units, roughly programs per channel-day, not in entries.
         */
        private const val MAX_EPG_CACHE_SIZE = 6000L
        private const val NOTIFY_CHANNELS_CHANGED = 1
        private const val NOTIFY_PROGRAMS_CHANGED = 2
        private const val NOTIFY_CATEGORIES_CHANGED = 0
        const val MODE_EPG = 0
        const val MODE_CATCHUP = 1
        const val MODE_RETV = 2
        private const val NOTIFY_REMOVE_RECORDING = 3
    }
}

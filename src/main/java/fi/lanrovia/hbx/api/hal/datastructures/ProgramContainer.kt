package fi.lanrovia.hbx.api.hal.datastructures

import android.util.Log

import org.joda.time.DateTime

import java.util.LinkedList
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds one channel's programs, with programsList kept sorted and programsMap keyed by start time;
 * list changes are guarded by synchronizing on programsList.
 */
public class ProgramContainer(private val mChannelId: String) {
    public val programsMap: MutableMap<DateTime, ProgramMedia> = LinkedHashMap<DateTime, ProgramMedia>()
    public val programsList: MutableList<ProgramMedia> = CopyOnWriteArrayList<ProgramMedia>()
    /**
     * Programs queued by addContent, kept sorted, until commitBulkAdditions merges them into
     * programsList.
     */
    private var bulkAdditions: MutableList<ProgramMedia> = java.util.ArrayList<ProgramMedia>()
    public var currentProgramSearchTimeStamp: DateTime? = null
    public var currentProgramNotFoundTimeStamp: DateTime? = null
    internal var hasNoEPGServerSide = false

    private var cachedCurrentProgram: ProgramMedia? = null

    /**
     * Returns the program airing now; when the cached one is no longer current,
     * searches programsList from currentProgramIndex for it.
     */
    public var currentProgram: ProgramMedia?
        get() {
            var currentProgram = cachedCurrentProgram

            synchronized(programsList) {
                val now = DateTime()
                cachedCurrentProgram?.let { cp ->
                    if (cp.mStartTime.isAfter(now) || cp.mStopTime.isBefore (now) ) {
                        cachedCurrentProgram = null
                        currentProgramIndex = 0
                    }
                }

                if (cachedCurrentProgram == null) {
                    // Picks the last program started before now, counting only from
                    // currentProgramIndex, and keeps it only if it has not ended yet.
                    cachedCurrentProgram = programsList
                            .listIterator(currentProgramIndex)
                            .asSequence()
                            .filter { cp -> cp.mStartTime.isBefore(now) }
                            .lastOrNull()
                            .takeIf { cp -> cp?.mStopTime?.isAfter(now) ?: false }
                }

                currentProgram = cachedCurrentProgram
            }

            // Records the search time when no program airs now, so callers can tell that the
            // lookup came up empty.
            currentProgramNotFoundTimeStamp = if (currentProgram == null) currentProgramSearchTimeStamp else null

            return currentProgram
        }

        set(currentProgram) {
            cachedCurrentProgram = currentProgram
            // A program not found in the list, or null, resets the search index to 0.
            currentProgramIndex = currentProgram?.let{ programsList.indexOf(it) } ?: 0
        }

    private var currentProgramIndex: Int = 0

    public fun updateContent(startTime: DateTime, programMedia: ProgramMedia): Boolean {
        programsMap[startTime]?.let { item ->
            synchronized(programsList) {
                // A program already in the list is replaced in place at the same index, and the
                // cache is cleared so the next read searches again.
                programsList.indexOf(item).takeIf { i -> i >= 0 }?.run {
                    Log.i(TAG, "Updated program: " + programMedia)
                    programsList.remove(item)
                    programsList.add(this, programMedia)
                    programsMap[programMedia.mStartTime] = programMedia
                    cachedCurrentProgram = null
                } ?: run {
                    insertSorted(programsList, programMedia, false)
                    programsMap[programMedia.mStartTime] = programMedia
                }
            }
            return true
        } ?: return false
    }

    /**
     * Keeps currentProgramIndex pointing at the cached program, or at 0 when it is not in the
     * list.
     */
    private fun updateCurrentProgramIndex(){
        currentProgramIndex = programsList.indexOf(cachedCurrentProgram)

        if (currentProgramIndex < 0) {
            currentProgramIndex = 0
        }
    }

    private fun insertSorted(dst: MutableList<ProgramMedia>, toBeAdded: ProgramMedia, isBulkOperation: Boolean): Boolean {
        // Appending is enough when the new program sorts after the last one.
        if (dst.isEmpty() || dst.last().compareTo(toBeAdded) < 0) {
            if (isBulkOperation) {
                //Accumulate bulk additions and add them to list at commitBulkAdditions
                insertSorted(bulkAdditions, toBeAdded, false)
                return false
            } else {
                dst.add(toBeAdded)
            }
        } else {
            if (isBulkOperation) {
                insertSorted(bulkAdditions, toBeAdded, false)
                return false
            } else {
                updateCurrentProgramIndex()
            }

            // Inserts before the first program that sorts equal to or after the new one, so equal
            // programs keep the newest first.
            run loop@{
                dst.forEachIndexed{ i, contentToCompare ->
                    if (toBeAdded.compareTo(contentToCompare) <= 0) {
                        dst.add(i, toBeAdded)
                        return@loop
                    }
                }
            }
        }

        updateCurrentProgramIndex()
        return true
    }

    //Queues the program in bulkAdditions until commitBulkAdditions is called
    public fun addContent(channelContent: ProgramMedia): Boolean {
        // The map is updated at once, while the list only changes at commitBulkAdditions.
        programsMap.put(channelContent.mStartTime, channelContent)
        return insertSorted(programsList, channelContent, true)
    }

    public fun clearBulkAdditions() {
        bulkAdditions.clear()
    }

    public fun clearPrograms() {
        currentProgram = null
        currentProgramIndex = 0

        synchronized(programsList) {
            programsList.clear()
            programsMap.clear()
        }
    }

    /**
     * Sort bulkAdditions media ProgramMedia content into @this contents
     *
     * @return Start of day timestamps of added programs that start and end on the same day and do not start at midnight
     */
    public fun commitBulkAdditions(): Set<Long> {
        val startOfTomorrowTimeStamps = TreeSet<Long>()

        if (bulkAdditions.size == 0) {
            return startOfTomorrowTimeStamps
        }

        synchronized(programsList) {
            //offset walks through programsList, which grows as bulk additions are inserted
            var offset = 0
            // At each offset, the queued programs starting no later than the program at that
            // offset are inserted before it; past the list end every remaining program is
            // appended.
            while (offset <= programsList.size) {
                if (bulkAdditions.isEmpty()) {
                    break
                }

                val first = programsList
                        .let { l ->
                            l.takeIf { i -> i.size > offset }?.get(offset)
                        }

                var numitemsToSplit = 0
                for (mediaItem in bulkAdditions) {
                    //Check if we have reached the closest time stamp
                    if (first == null || !mediaItem.mStartTime.isAfter(first.mStartTime)) {
                        numitemsToSplit++
                    } else {
                        break
                    }

                    //Collect the start of day of programs that start and end on the same day
                    if (mediaItem.mStartTime.withTimeAtStartOfDay().millis == mediaItem.mStopTime.withTimeAtStartOfDay().millis && mediaItem.mStartTime != mediaItem.mStartTime.withTimeAtStartOfDay()) {
                        startOfTomorrowTimeStamps.add(mediaItem.mStartTime.withTimeAtStartOfDay().millis)
                    }
                }

                if (numitemsToSplit > 0) {
                    programsList.addAll(offset, bulkAdditions.subList(0, numitemsToSplit))
                    // Drops the inserted head, keeping the not-yet-inserted tail of the queue for the next offset.
                    bulkAdditions.subList(0, numitemsToSplit).clear()
                }

                offset++
            }

            bulkAdditions.clear()
        }
        updateCurrentProgramIndex()

        // Clears the not-found mark when the merged programs now include one airing now.
        if (currentProgramNotFoundTimeStamp != null && !getCurrentPrograms(1).isEmpty()) {
            currentProgramNotFoundTimeStamp = null
        }

        return startOfTomorrowTimeStamps
    }

    /**
     * Check if deletedList contains a item that is not mapped to any insource program
     */
    public fun deleteListFromMap(deletedList: List<ProgramMedia>) {
        val notInsource = deletedList.flatMap { content ->
                    if (programsMap.remove(content.mStartTime) == null) {
                        listOf(content)
                    } else {
                        emptyList()
                    }
                }

        for (deletedContent: ProgramMedia? in notInsource) {
        }
    }

    /**
     * @param count How many programs to get, starting from the current program
     *
     * @return a clone of the content in current time frame
     */
    public fun getCurrentPrograms(count: Int): List<ProgramMedia> {
        synchronized(programsList) {
            return currentProgram?.let { cp ->
                val curProgramIndex = programsList.indexOf(cp)
                // End is capped at the list size, so fewer than count programs come back near the
                // end.
                val end = Math.min(count + curProgramIndex, programsList.size)

                if (curProgramIndex < 0 || programsList.size < curProgramIndex) {
                    return emptyList<ProgramMedia>()
                } else {
                    return programsList.subList(curProgramIndex, end).toList()
                }
            } ?: emptyList<ProgramMedia>()
        }
    }

    /**
     *
     * @return Returns next program after current or null if one does not exist
     */
    public val nextProgram: ProgramMedia?
        get() {
            synchronized(programsList){
                return if (programsList.size == 0){
                    null
                } else {
                    // Without a current program the search starts at currentProgramIndex itself,
                    // otherwise just after it.
                    val nowPlusOne = if (currentProgram == null) currentProgramIndex else currentProgramIndex + 1
                    val now = DateTime.now()

                    programsList.subList(nowPlusOne, programsList.size).find { it.mStartTime.isAfter(now) }
                }
            }
        }

    public fun hasProgramWithStartTime(startTime: DateTime): Boolean {
        return programsMap.containsKey(startTime)
    }

    public fun remove(program: ProgramMedia): Boolean {
        return programsList.remove(program)
    }

    /**
     * Remove all programs starting within the given range
     *
     * @param from Epoch milliseconds, the timestamp at which deletion of data begins (inclusive)
     * @param to   Epoch milliseconds, the timestamp at which deletion of data ends (exclusive)
     */
    public fun removeRange(from: Long, to: Long): List<ProgramMedia> {
        val startTimestamp = DateTime(from)
        val endTimestamp = DateTime(to)
        val deletedList = LinkedList<ProgramMedia>()

        synchronized(programsList) {
            programsList.forEach { content ->
                if (content.mStartTime >= startTimestamp && content.mStartTime < endTimestamp) {
                    deletedList.add(content)
                }
            }

            programsList.removeAll(deletedList)
        }
        updateCurrentProgramIndex()

        return deletedList
    }

    public companion object {
        private val TAG = ProgramContainer::class.java.simpleName
    }
}

package fi.lanrovia.hbx.api.hal.datastructures

import android.os.Looper
import com.google.common.collect.Sets
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import org.joda.time.DateTime

/**
 * A class representing media delivered via a channel. This type of media is live
 * and has associated programs.
 */
class ChannelMedia (channelMedia: ReadableRepresentation) : Media(channelMedia),
    CastableMedia, UniquelyIdentifiable {

  enum class PlaybackAccessStatus {
    /** can be played */
    PLAYABLE,
    /**
     * cannot be played on this device
     */
    NOT_PLAYABLE_ON_DEVICE,
    /**
     * subscription required
     */
    NOT_PURCHASED
  }

  fun interface ProgramSetChangedListener {
    fun onProgramsUpdated(channelMedia: ChannelMedia)
  }

/*------------------------------------------------------------------------
 *
 *  ChannelMedia member fields
 *
 */
  val channelTerm = channelMedia.getValue("datalistTerm") as String  // back-end datalist navigation

  /**
   * Lazy because the container needs channelId, which reads resourceHref. It is built on first
   * access, not while init is still running.
   */
  private val programContainerLazy: Lazy<ProgramContainer> = lazy { setProgramContainer(this) }
  private var currentProgramIndex = 0
  private val channelUniqueId: Long

  private var catchupAccess     = false
  private var autoRecordAccess  = false     // is this channel retv capable?
  private var openMdChannelAccess = false // has this channel got open access, no subscription needed
  var channelCategoryList: Set<String> = emptySet()
  var epgId: String? = null // EpgChannelId
    private set
  private var channelNumberValue: Int? = null
  var channelLogoUri: String? = null
    private set
  var channelLogoLargeUri: String? = null
    private set
  private var playbackLinkValue: Link? = null
  private var playbackUrlLink: Link? = null

  /**
   * A concurrent set, so listeners can be registered or removed while notifyProgramListChanged
   * iterates.
   */
  private val programSetChangedListeners: MutableSet<ProgramSetChangedListener> = Sets.newConcurrentHashSet()

  /*------------------------------------------------------------------------
   * ChannelMedia Life-cycle
   */
  init {
    // channel images: take the link target of the large image
    val hrs = channelMedia.getResourcesByRel("xrtv:image")
    val channelImageResources = hrs.filterIsInstance<ReadableRepresentation>().toMutableList()
    val largeFilterRegex = Regex("large")
    channelImageResources.forEach { hr ->
      val linkAttributes = hr.getLinkByRel("self")
      // matches() needs the whole link name to be exactly "large". A name such as "logo-large"
      // does not count.
      val isLarge = linkAttributes?.name?.let { largeFilterRegex.matches(it) } ?: false
      if (isLarge) {
        hr.getLinkByRel("describes")?.let {
          channelLogoLargeUri = it.href
        }
      }
    }

    // channel categories: take the resource links of the category profile objects
    val categoryList = channelMedia.getResourcesByRel("xrtv:media-category") as Iterable<ReadableRepresentation>

    val channelId = channelId

    // get the channel category list
    if (channelCategoryList.isEmpty()) {
      // Only filled if setLinks, which may run during the Media constructor before this init, has
      // not already set categories from the xrtv:media-category links.
      channelCategoryList = categoryList.map { it.resourceLink.href }.toSet()
    }

    // start with first program slot
    currentProgramIndex = 0

    // extract channel uid from the resource href
    channelUniqueId = if (channelId.isNotEmpty()) parseUniqueIdentifier(channelIdPattern, channelId) else -1L
  }

  /*------------------------------------------------------------------------
   * ChannelMedia getters and setters
   */
  val channelId: String
    get() {
      this.let {
        val uri = this.resourceHref
        return uri
      }
    }

  val channelNumber: String
    get() {
      this.let {
        var retString = ""
        channelNumberValue?.let {
          // A missing channel number yields an empty string, not "null".
          retString = "$channelNumberValue"
        }
        return retString
      }
    }

  val programContainer: ProgramContainer
    get() = programContainerLazy.value

  val playbackLink: Link?
    get() = playbackLinkValue

  val playbackUrl: Link?
    get() = playbackUrlLink

  val playbackUrlHref: String
    get() = playbackUrlLink?.href ?: ""

  fun setCurrentProgramSearchTimeStamp(timeStamp: DateTime) {
    programContainer.currentProgramSearchTimeStamp = timeStamp
  }

  val playbackAccessStatus: PlaybackAccessStatus
    /***
     * Find out playback access status
     * @return The PlaybackAccessStatus of the channel
     */
    get() =
      if (playbackLinkValue == null && playbackUrlLink == null) {
        if (openMdChannelAccess) {
          PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE
        }
        else {
          PlaybackAccessStatus.NOT_PURCHASED
        }
      }
      else {
        PlaybackAccessStatus.PLAYABLE
      }

/***
 * Find out if the server side has no EPG for this channel
 * @return Boolean value whether the server side has no EPG
 */
  val hasNoEPGServerSide: Boolean
    get() = programContainer.hasNoEPGServerSide

/***
 * Get current channel program
 * @return The ProgramMedia of current program
 */
  val currentProgram: ProgramMedia?
    get() = programContainer.currentProgram

/***
 * Get current program not found time stamp
 * @see ProgramContainer
 * @return DateTime of program not found timeStamp
 */
  val currentProgramNotFoundTimeStamp: DateTime?
    get() = programContainer.currentProgramNotFoundTimeStamp

/***
 * Get next channel program
 *
 * @return The ProgramMedia of next program
 */
  val nextProgram: ProgramMedia?
    get() = programContainer.nextProgram

  val programs: List<ProgramMedia>
    get() {
      // Returns a copy, so callers can iterate without being affected by later container changes.
      return programContainer.programsList.toList()
    }

  /***
   * Clears bulk programs
   * @see ProgramContainer
   */
  fun clearBulkAdditions() = programContainer.clearBulkAdditions()

  /***
   * removes a ProgramMedia from media programList
   * @param program The ProgramMedia
   */
  fun removeProgram(program: ProgramMedia) {
    programContainer.remove(program)
    // The program is also removed from the start-time map, so getProgram(time) can no longer
    // return it.
    programContainer.programsMap.remove(program.mStartTime)
  }

  /***
   * Clears the programList in the MediaProgram
   */
  fun clearPrograms() = programContainer.clearPrograms()

/***
 * Commit bulk additions to media programList
 * @see ProgramContainer#commitBulkAdditions()
 * @return Set of Long values reported by the program container
 */
  fun commitBulkAdditions(): Set<Long> = programContainer.commitBulkAdditions()

/***
 * Delete programs in the DateRange given in parameters
 * @param fromDate The DateRange starting time in ms long
 * @param toDate The DateRange end time in ms long
 */
  fun deleteDateRange(fromDate: Long, toDate: Long) {
    val programsToBeDeleted = programContainer.removeRange(fromDate, toDate)
    // Listeners are notified before the map entries are removed. Map lookups from listeners can
    // therefore still see the deleted programs.
    if (programsToBeDeleted.isNotEmpty()) {
      // notify that program list has changed
      notifyProgramListChanged()
      // finally remove from hash map
      programContainer.deleteListFromMap(programsToBeDeleted)
    }
  }

  override val castHref: String?
    get()  {
      return when {
        // Channels that need a session cast through the session link. Others cast through the
        // plain playback URL.
        this.requiresSession() -> playbackLinkValue?.href
        else                   -> playbackUrlLink?.href
      }
    }

  fun getCurrentPrograms(maxNumberOfHits: Int): List<HalResource> {
    return programContainer.getCurrentPrograms(maxNumberOfHits)
  }

  /***
   * Finds a program in media programList with the specified start time
   * @param time The DateTime to what start time is compared
   * @return The ProgramMedia found with given time or null
   */
  fun getProgram(time: DateTime): ProgramMedia? {
    return programContainer.programsMap[time]
  }

  /***
   * Fetches previous program for specific time in media programList
   * @param theTime The DateTime object to compare with
   * @return The ProgramMedia found before given DateTime or null
   */
  fun getPreviousProgramForTime(theTime: DateTime): ProgramMedia? {
    var oldMedia : ProgramMedia? = null

    val programs = programContainer.programsList

    // The list may have shrunk since the last lookup. Without this reset, the index would be out
    // of range for programs[current] and listIterator.
    if (programs.size <= currentProgramIndex) {
      currentProgramIndex = 0
    }

    if (programs.isEmpty()) {
      return null
    }
    else {
      // start from what we found previously
      // and find the closest match
      var current: Int
      var step = 1 // increased in loop below

      // step back in growing steps until a program before the given time is reached
      current = currentProgramIndex - 1
      // Walks backwards from the last cached position while the program at "current" starts at or
      // after theTime. The jump grows on each pass (1, 3, 5, ... indexes, so 2, 5, 10, ... in
      // total), which reaches far back quickly on long lists. This may overshoot past the real
      // boundary; the forward scan below corrects that.
      while (current >= 0 && !theTime.isAfter(programs[current].mStartTime)) {
        current -= step * 2
        step++
      }
      // An overshoot below zero is clamped so the forward scan can start from the head of the
      // list.
      if (current < 0) {
        current = 0
      }
      currentProgramIndex = current
      // Forward scan from the clamped index: every program starting before theTime becomes the
      // candidate. The index advances with it, so the next call for a nearby time starts close to
      // this position.
      val listIterator = programs.listIterator(currentProgramIndex)
      while (listIterator.hasNext()) {
        val tmpMidni = listIterator.next()
        if (tmpMidni.mStartTime.isBefore(theTime)) {
          // set
          oldMedia = tmpMidni
          currentProgramIndex++ // one further next iteration (that are bigger)
        }
        else {
          // we are at the new program
          return oldMedia
        }
      }
    }
    return oldMedia
  }

  /***
   * Fetches programs between given DateRange from media programList
   * @param startTime The DateTime to what start time must be greater than or equal of the ProgramMedias found
   * @param stopTime The DateTime to what start time must be less than of the ProgramMedias found
   * @return The List of ProgramMedias found between DateRange
   */
  fun getProgramsBetween(startTime: DateTime, stopTime: DateTime): List<ProgramMedia> {
    val tmpProgramList = ArrayList<ProgramMedia>()
    val programsInRange = ArrayList<ProgramMedia>()
    // The loop stops at the first program starting at or after stopTime. This assumes the programs
    // are ordered by start time.
    for (program in programs)
      if (program.mStartTime < stopTime)
        tmpProgramList.add(program)
      else
        break
    if (tmpProgramList.isEmpty()) {
      return emptyList()
    }
    // iterate backwards to find stop range
    var current: ProgramMedia
    // Scan backwards from the end for the last program starting before startTime. One next() then
    // steps back over it, so the copy below begins at the first program in range. If none is
    // found, the iterator sits at the start and everything is kept.
    val listIterator = tmpProgramList.listIterator(tmpProgramList.size)
    while (listIterator.hasPrevious()) {
      current = listIterator.previous()
      if (current.mStartTime < startTime) {
        listIterator.next()
        break // Return list
      }
    }
    while (listIterator.hasNext()) {
      current = listIterator.next()
      programsInRange.add(current)
    }

    return programsInRange.toList()
  }

  fun hasPlaybackUri(): Boolean {
    this.let {
      return playbackUrlHref.isNotEmpty()
    }
  }

  fun hasPlaybackLink(): Boolean {
    this.let {
      return playbackLinkValue?.href != null && !playbackLinkValue?.href?.isEmpty()!!
    }
  }

  fun hasOpenAccess(): Boolean {
    this.let {
      return openMdChannelAccess
    }
  }

  val isCatchupChannel: Boolean
    get() {
      this.let {
        return catchupAccess
      }
    }

  val isRetvChannel: Boolean
    get() {
      this.let {
        return autoRecordAccess
      }
    }

  val isAutoRecorded: Boolean
    get() {
      this.let {
        return catchupAccess || autoRecordAccess
      }
    }

  override fun isCastAvailable(): Boolean {
    return castHref != null
  }

  fun registerProgramSetChangedListener(aListener: ProgramSetChangedListener) {
    programSetChangedListeners.add(aListener)
  }

  fun unregisterProgramSetChangedListener(aListener: ProgramSetChangedListener) {
    programSetChangedListeners.remove(aListener)
  }

  fun notifyProgramListChanged() {
    // Calls from any other thread are silently dropped, so background updates produce no
    // notification.
    if (Looper.getMainLooper().thread === Thread.currentThread()) {
      // listeners are notified only on the main thread
      for (l in programSetChangedListeners) {
        l.onProgramsUpdated(this)
      }
    }
  }

  /***
   * Reads ChannelMedia metaData, insert values to class member variables
   * @param metaDataRR The ReadableRepresentation record for channel metaData
   */
  override fun readMetaData(metaDataRR: ReadableRepresentation) {
    super.readMetaData(metaDataRR)

    val dataMap: Map<*, *> = metaDataRR.getValue("data") as Map<*, *>
    // Missing keys leave epgId and the channel number null. A "data" entry that is not a map makes
    // the cast throw.
    epgId = dataMap["epg_channel_id"] as String?
    val type: String? = dataMap["channel_type"] as String?
    channelNumberValue = dataMap["channel_number"] as Int?

  }

  private fun readAccessData(accessList: List<Link>) {
    for (accessLink in accessList) {
      // Access links without a name are skipped. Unknown names leave every flag unchanged. Flags
      // are only ever set to true here, never reset.
      when (accessLink.name ?: continue) {
        "catchup"    -> catchupAccess = true
        "autorec"    -> autoRecordAccess = true
        "open-md-ch" -> openMdChannelAccess = true
      }
    }
  }

  override fun setLinks(links: List<Link>) {
    super.setLinks(
      // get access links
      links.takeKey("xrtv:access", ::readAccessData)
      .takeKey("xrtv:media-category") { accessList ->
        // get channel category list if needed
        if (channelCategoryList.isEmpty()) {
          // Category hrefs from links are used only if no categories are present yet.
          channelCategoryList = accessList.map { it.href }.toSet()
        }
      }
      // get link targets
      .takeKeys(listOf("xrtv:playbackuri",
                       "xrtv:logo",
                       "xrtv:logo-large",
                       "xrtv:playback-session",
                       "xrtv:playback-url"))  { foundLinks ->
        for (link in foundLinks) {
          // Links without a rel are skipped. Both playbackuri and playback-url feed the same
          // field, so whichever comes later in the list wins.
          val rel = link.rel ?: continue
          when (rel) {
            "xrtv:logo"             -> channelLogoUri = link.href
            "xrtv:logo-large"       -> channelLogoLargeUri = link.href
            "xrtv:playbackuri",
            "xrtv:playback-url"     -> playbackUrlLink = link
            "xrtv:playback-session" -> playbackLinkValue = link
          }
        }
      }
    )
  }

/*------------------------------------------------------------------------
 *
 *  Util methods
 *
 */

  override fun uniqueIdentifier(): Long {
    return channelUniqueId
  }

  override fun toString(): String {
    return "($epgId) ${name}"
  }

  /*------------------------------------------------------------------------
   *
   *  Helpers for Program Contaner
   *
   */
  companion object {
    const val PROFILE_STRING = "http://profiles.example/a/profiles/media/channel/"
    const val PROFILE_STRING_V2 = "http://api.example/a/xrtv/profiles/media/channel/"

    private val channelIdPattern = Regex("/ch-(\\d+)$")

    fun setProgramContainer(channel: ChannelMedia): ProgramContainer {
      return ProgramContainer(channel.channelId)
    }
  }

} // end class ChannelMedia

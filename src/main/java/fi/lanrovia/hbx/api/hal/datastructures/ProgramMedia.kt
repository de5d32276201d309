/*
 * Models one TV program read from a HAL representation and derives its recording state and
 * identity. readMetaData fills the start and stop times and the text fields from the metadata
 * "data" map. setLinks picks out the channel, recording and subscription links. The init block
 * reads embedded subscriptions and record forms, then builds a Long identifier from the href and
 * start time. Subscriptions are sorted by type into three lazily created lists, which
 * addSubscription, equals and the recording flags share.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordIntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm
import java.util.Objects
import org.joda.time.DateTime
import org.joda.time.Period
import org.koin.core.KoinComponent
import org.koin.core.get

open class ProgramMedia(mediaItem: ReadableRepresentation) : Media(mediaItem),
    Comparable<ProgramMedia>, UniquelyIdentifiable, KoinComponent {
    /**
     * Both times are lateinit, so reading either before readMetaData assigns it throws; init,
     * hashCode, compareTo and toString all read mStartTime.
     */
    lateinit var mStartTime: DateTime
    lateinit var mStopTime: DateTime

    /**
     * Holds the whole-minute span from updateDuration or the period parsed from the metadata
     * "length"; it stays null if neither has run.
     */
    private var duration: Period? = null
    var description: String? = null
        get() = field ?: shortDescription
        private set
    var actors: String? = null
        private set
    var director: String? = null
        private set

    var channelLink: Link? = null
        internal set
    private var alternateLinks: MutableList<Link>? = null

    var recordingLink: Link? = null
        private set

    /**
     * Each list is created on first access and then handed out as is, so callers of the getters
     * and properties below change the very lists that equals compares.
     */
    private val autoRecordSubscriptionsLazy: MutableList<Subscription> by lazy {
        mutableListOf<Subscription>()
    }

    private val continuousSubscriptionsLazy: MutableList<Subscription> by lazy {
        mutableListOf<Subscription>()
    }

    private val favoriteSubscriptionsLazy: MutableList<Subscription> by lazy {
        mutableListOf<Subscription>()
    }

    /**
     * This is computed once, on the first call, from the channel id and start time only.
     */
    private val hashCodeLazy: Int by lazy {
        Objects.hash(
            channelId,
            mStartTime,
        )
    }

    /**
     * Koin resolves this on first use without locking, so it is meant to be read from one thread.
     */
    private val channelHolderLazy: ChannelMediaHolder by lazy(LazyThreadSafetyMode.NONE) {
        get<ChannelMediaHolder>()
    }

    var subscribeForm: RecordSubscribeForm? = null
        private set
    /**
     * init sets this when subscriptions arrive as embedded resources; setLinks then ignores
     * subscription links, so subscriptions come from only one of the two sources.
     */
    private var hasSubscriptionResources = false

    /**
     * init sets this to true if any option of the record-intent form has the NETWORK type.
     */
    private var recordable = false

    val isRecordable: Boolean
        get() = recordable

    var recordForm: RecordIntentForm? = null
        private set

    /**
     * Same rule as recordable, but for the options of the schedule-subscription form.
     */
    private var continuousRecordable = false

    val isContinuousRecordable: Boolean
        get() = continuousRecordable

    /**
     * This is empty when there is no channel link, so every program without a channel shares the
     * id "" for hashing and equality.
     */
    open val channelId: String
        get() = channelLink?.href ?: ""

    private val identifier: Long

    companion object {
        protected val TAG: String = ProgramMedia::class.java.simpleName

        const val PROGRAM_TYPE = "program"
        const val PROFILE_STRING = "http://media.example/a/profiles/media/program/"
        const val PROFILE_STRING_V2 = "http://api.example/a/media/profiles/media/program/"

        const val HAL_KEY_PROGRAM_START = "start"
        const val HAL_KEY_PROGRAM_END = "end"

        const val HAL_KEY_DESCRIPTION = "description"
        const val HAL_KEY_ACTORS = "actors"
        const val HAL_KEY_DIRECTOR = "director"

        /**
         * Captures the digits between "/pr-" and the next "@"; for example "/pr-123@" gives the
         * group "123".
         */
        val RE_UNIQUE_IDENTIFIER = "/pr-(\\d+)@".toRegex()
    }

    /**
     * The cached value ignores later changes to channelLink or mStartTime, so set both before the
     * object goes into a hash-based collection.
     */
    override fun hashCode(): Int = hashCodeLazy

    val isCurrentProgram: Boolean get() {
        // True only when this channel's current program starts at the same instant as this one; a
        // channel without a current program gives false.
        channelHolderLazy.getProgramContainerByChannelId(channelId).currentProgram?.let {
            return it.mStartTime == mStartTime
        }
        return false
    }

    fun updateDuration() {
        // Integer division drops the seconds before rounding, so the span is cut down to whole
        // minutes: 90 min 30 s = 5430000 ms, /60000 gives 90, ×60000 gives 5400000 ms.
        this.duration = Period(Math.round(((mStopTime.millis - mStartTime.millis) / (1000 * 60) * 1.0)) * 60 * 1000)
    }

    fun getAutoRecordSubscriptionList(): MutableList<Subscription> = autoRecordSubscriptionsLazy

    fun addSubscription(subscription: Subscription) {
        val updatedSubscriptions: MutableList<Subscription> =
            when (subscription.type) {
                Subscription.Type.AUTO_RECORDED -> getAutoRecordSubscriptionList()
                Subscription.Type.SCHEDULED -> getContinuousSubscriptionList()
                Subscription.Type.RECORDED -> getFavoriteSubscriptionList()
                else -> {
                    return
                }
            }
        updatedSubscriptions.add(subscription)
    }

    fun getContinuousSubscriptionList(): MutableList<Subscription> = continuousSubscriptionsLazy

    fun getFavoriteSubscriptionList(): MutableList<Subscription> = favoriteSubscriptionsLazy

    /**
     * Only start times are compared, so two programs on different channels that start at the same
     * moment compare as 0 even though equals says false.
     */
    override fun compareTo(other: ProgramMedia): Int = mStartTime.compareTo(other.mStartTime)

    /**
     * Equality compares the channel id, start time, links, subscriptions and description of two
     * objects of exactly the same class; the hash takes only the first two, so it stays valid.
     */
    override fun equals(other: Any?): Boolean {
        // Null gives false through the elvis, and a subclass instance never equals a base
        // instance.
        return other?.let {
            if (this@ProgramMedia.javaClass != it.javaClass) return false
            val that = (other as ProgramMedia)
            this@ProgramMedia.channelId == that.channelId && this@ProgramMedia.mStartTime == that.mStartTime &&
                alternateLinks == that.alternateLinks &&
                getAutoRecordSubscriptionList() == that.getAutoRecordSubscriptionList() &&
                getContinuousSubscriptionList() == that.getContinuousSubscriptionList() &&
                getFavoriteSubscriptionList() == that.getFavoriteSubscriptionList() &&
                (description ?: "") == (that.description ?: "")
        } ?: false
    }

    fun getAutoRecordSubscriptions(): MutableList<Subscription> = getAutoRecordSubscriptionList()

    val channelName: String
        get() = channelLink?.name ?: ""

    val continuousSubscriptions: MutableList<Subscription> get() = getContinuousSubscriptionList()

    fun getDuration(context: Context): String = duration?.let { DateFormatHelper.getPeriodString(context, it) } ?: ""

    val favoriteSubscriptions: MutableList<Subscription> get() = getFavoriteSubscriptionList()

    val mDuration: Period?
        get() = this.duration

    /**
     * Example: a program from 10:00 to 11:00 read at 10:15 gives 900000 / 3600000 × 100 = 25.
     */
    val progressPercent: Int get() {
        val now = DateTime()
        if (now.isBefore(mStartTime)) return 0
        if (now.isAfter(mStopTime)) return 100

        val distanceFromStart = now.millis - mStartTime.millis
        val programDuration = mStopTime.millis - mStartTime.millis
        // If start equals stop and now is that instant, this is 0/0 = NaN, and toInt turns it into
        // 0.
        val percent = distanceFromStart * 1.0 / programDuration * 100.0

        return percent.toInt()
    }

    override val typeString: String get() = PROGRAM_TYPE

    fun hasActors(): Boolean = this.actors != null

    fun hasContinuousSubscriptions(): Boolean = continuousSubscriptions.isNotEmpty()

    fun hasDirector(): Boolean = this.director != null

    /**
     * This counts both favorite and continuous subscriptions, unlike hasFavoriteSubscriptions.
     */
    fun hasFavoriteSubscription(): Boolean = hasFavoriteSubscriptions() || hasContinuousSubscriptions()

    fun hasFavoriteSubscriptions(): Boolean = getFavoriteSubscriptionList().isNotEmpty()

    fun hasRecordingLink(): Boolean = recordingLink != null

    open val isFavoriteRecording: Boolean get() {
        if (hasFavoriteSubscriptions() && mStartTime.isBeforeNow) {
            return true
        }
        return false
    }

    open val isRecording: Boolean get() {
        // A recording link alone is enough; a subscription only counts once the program has
        // started.
        if (hasRecordingLink() || (hasFavoriteSubscription() && mStartTime.isBeforeNow)) {
            return true
        }
        return false
    }

    open fun parseId(): Long = parseUniqueIdentifier(RE_UNIQUE_IDENTIFIER, this.resourceHref)

    override fun readMetaData(metaDataRR: ReadableRepresentation) {
        super.readMetaData(metaDataRR)
        val data = metaDataRR.getValue("data").asMapOfType<String, Any>()
        // A missing key gives null, which Joda's DateTime constructor treats as the current time.
        this.mStartTime = DateTime(data[HAL_KEY_PROGRAM_START])
        this.mStopTime = DateTime(data[HAL_KEY_PROGRAM_END])

        // Each of these fields takes the "value" entry of its nested map.
        description = data[HAL_KEY_DESCRIPTION].asMapOfType<String, String>()["value"]
        this.actors = data[HAL_KEY_ACTORS].asMapOfType<String, String>()["value"]
        this.director = data[HAL_KEY_DIRECTOR].asMapOfType<String, String>()["value"]

        (data["length"] as String?)?.let {
            if (it.isNotEmpty()) this.duration = Period.parse(it)
        }
    }

    override fun setLinks(links: List<Link>) {
        // The three rels listed are handed to takeKeys; the lambda sorts the matching links into
        // fields.
        super.setLinks(links.takeKeys(listOf("xrtv:subscription", "xrtv:media-recording", "xrtv:media-channel")) { relLinks ->
            for (link in relLinks) {
                when (link.rel) {
                    "xrtv:media-channel" -> {
                        channelLink = link
                    }
                    "xrtv:alternate-media-channel" -> {
                        // Alternate channel links are not handled
                    }
                    "xrtv:media-recording" -> {
                        recordingLink = link
                    }
                    "xrtv:subscription" -> {
                        // This reads the flag that init set, so it only takes effect for calls
                        // made after init has run.
                        if (!hasSubscriptionResources) {
                            Subscription(link).also {
                                addSubscription(it)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun toString(): String =
        StringBuilder(ProgramMedia::class.java.simpleName)
            .append("[")
            .append(" epgId:").append(channelId)
            .append(" starts:").append(mStartTime)
            .append(" name:").append(name)
            .append(" ]").toString()

    override fun uniqueIdentifier(): Long = identifier

    init {
        // Resources without a rel id are skipped.
        for ((relId, resource) in mediaItem.resources) {
            relId ?: continue
            when (relId) {
                "xrtv:schedule-subscription-form" -> {
                    subscribeForm = RecordSubscribeForm(resource).apply {
                        for (option in options) {
                            if (option.type == IntentForm.Option.Type.NETWORK) {
                                continuousRecordable = true
                            }
                        }
                    }
                }
                "xrtv:subscription" -> {
                    hasSubscriptionResources = true
                    Subscription(resource).also {
                        addSubscription(it)
                    }
                }
                "xrtv:record-intent-form" -> {
                    recordForm = RecordIntentForm(resource).apply {
                        for (option in options) {
                            if (option.type == IntentForm.Option.Type.NETWORK) {
                                recordable = true
                            }
                        }
                    }
                }
            }
        }

        // An empty href gives -1. Otherwise the parsed id fills the upper 32 bits and the start
        // time the lower bits, for example id 7 at 1000 s gives 7 × 2^32 + 1000 = 30064772072.
        // parseId is open and called here, so an override runs during construction.
        identifier = if (resourceHref.isEmpty()) -1L else {
            val id = parseId()
            // Program start time in seconds, masked to 25 bits
            val time = mStartTime.millis / 1000 and 0x01_FF_FF_FF
            (id shl 32) + time
        }
    }

}

/*
 * Models one video-on-demand item read from a HAL representation. The init block turns embedded
 * resources into products, providers, sessions, categories, images and star ratings, and takes the
 * numeric id from the resource href. readMetaData fills the text, availability and length fields
 * from the "data" map. setLinks keeps the trailer, purchase-form and playback links before handing
 * the list to the superclass. The remaining getters work these stored values into periods relative
 * to now, combined description text, joined label strings and cast availability.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.util.Log
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.Period
import org.joda.time.PeriodType

/**
 * Data structure for VOD media content
 */
class VodMedia(vodItemRR : ReadableRepresentation) : Media(vodItemRR),
                                                     CastableMedia,
                                                     UniquelyIdentifiable
{

	companion object
	{
		val TAG : String = VodMedia::class.java.simpleName

		const val HAL_RESOURCE_MEDIA_CATEGORIES = "media-category"

		const val PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/vod/"
		const val PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/vod/"
		const val VOD_TYPE = "vod"
		/**
		 * Extracts the unique identifier of a media item from its href.
		 */
		private val UNIQUE_IDENTIFIER_REGEX : Regex = "/vd-(\\d+)$".toRegex()

		// Passed as the transform to joinToString in mediaCategoriesString.
		private object CategoryToString : (MediaCategory) -> CharSequence
		{
			override fun invoke(it : MediaCategory) : CharSequence
			{
				return it.toString()
			}

		}

		// Passed as the transform to joinToString in providerString.
		private object ProviderNameSelector : (MediaProvider) -> CharSequence
		{
			override fun invoke(provider : MediaProvider) : CharSequence
			{
				return provider.name
			}

		}

		val RE_UNIQUE_IDENTIFIER : Regex
			get() = UNIQUE_IDENTIFIER_REGEX
	}

	private var availableUntil : DateTime? = null
	var audioLanguages : String? = null

	private var durationPeriod : Period? = null

	// Gives a zero-length period when no "length" was read, so callers never get null.
	val duration : Period
		get() = durationPeriod ?: Period(0L)

	private var availableFrom : DateTime? = null
	/** Categories this media belongs to.*/
	private var mediaCategories = emptyList<MediaCategory>()

	override val typeString : String
		get() = VOD_TYPE

	var purchaseFormLink : Link? = null
		private set

	var playbackLink : Link? = null
		private set
	private var trailerLinks : List<Link> = emptyList()

	override val images : List<ImageMedia>

	val products : List<Product>

	val starRatings : List<StarRating>

	private val uniqueId : Long

	/** List of media content sources*/
	val providers : List<MediaProvider>

	/** Sessions of this media.*/
	var sessions : List<Session> = emptyList()

	var country : String? = null

	fun hasPurchaseFormLink() : Boolean = purchaseFormLink != null

	fun hasTrailer() : Boolean = trailerLinks.isNotEmpty()

	fun hasVideo() : Boolean = playbackLink != null

	// Only the first link is exposed, so the order of the link list decides which trailer plays.
	val trailerLink : Link? get() = if (trailerLinks.isNotEmpty()) trailerLinks[0] else null

	// Returns the start of the first inherited access entry of type VOD. Any later VOD entries are
	// ignored, and the result is null when there is none.
	fun getAccessStart() : DateTime?
	{
		for (access in access)
		{
			if (access.type == Access.Type.VOD)
			{
				return access.start
			}
		}
		return null
	}

	fun getAccessEnd() : DateTime?
	{
		for (access in access)
		{
			if (access.type == Access.Type.VOD)
			{
				return access.end
			}
		}
		return null
	}

	// Measured from the current clock on each call. It is positive while the start is still ahead
	// and negative once it has passed.
	fun getAccessStartPeriod() : Period? = getAccessStart()?.let { Period(DateTime.now(), it) }

	// Hours and minutes only, as the details print it (a standard period would set whole days aside).
	fun getAccessEndPeriod() : Period? = getAccessEnd()?.let { Period(DateTime.now(), it, PeriodType.time()) }

	fun getAvailableFrom() : DateTime? = availableFrom

	fun getAvailableUntil() : DateTime? = availableUntil

	var description : String? = null

	var director : String? = null

	private var plot : String? = null

	// With description "A" and plot "B", the default returns "A", and false returns "A\n\nB". When
	// both are null the result is an empty string. An empty but non-null description still takes
	// part in the join.
	fun getDescriptionAndPlot(onlyUseDescriptionIfBoth : Boolean = true) : String? =
			if (onlyUseDescriptionIfBoth && (!(description.isNullOrEmpty()) && !plot.isNullOrEmpty()))
			{
				description
			}
			else
			{
				listOfNotNull(description, plot).joinToString(separator = "\n\n")
			}

	var actors : String? = null

	var ageRating : String? = null

	// Negative when availableUntil is already in the past.
	fun getAvailableUntilPeriod() : Period?
	{
		// Copied into a local so the lambda reads one stable value.
		val availableUntil = availableUntil
		return availableUntil?.let {
			Period(DateTime.now(), availableUntil)
		}
	}

	var genre : String? = null

	var tagline : String? = null

	override fun isCastAvailable() : Boolean
	{
		return castHref != null
	}

	// Null exactly when no playback-session link was set, which makes isCastAvailable false.
	override val castHref : String? get()
	{
		if (playbackLink != null)
		{
			return playbackLink?.href
		}
		return null
	}

	var subtitleLanguages : String? = null

	override fun readMetaData(metaDataRR : ReadableRepresentation)
	{
		super.readMetaData(metaDataRR)

		// Most text fields are nested maps read through their "value" key, while age_rating is a
		// plain string. A missing key leaves its field null.
		val data = metaDataRR.getValue("data").asMapOfType<String, Any>()
		description = data["description"]?.asMapOfType<String, String?>()?.get("value")
		actors = data["actors"]?.asMapOfType<String, String?>()?.get("value")
		ageRating = data["age_rating"] as? String

		// Only Long values are taken, as epoch milliseconds. Any other type leaves the date null.
		availableFrom = (data["available_from"] as? Long)?.let { DateTime(it) }
		availableUntil = (data["available_until"] as? Long)?.let { DateTime(it) }

		director = data["director"]?.asMapOfType<String, String?>()?.get("value")
		plot = data["plot"]?.asMapOfType<String, String?>()?.get("value")
		genre = data["genre"]?.asMapOfType<String, String?>()?.get("value")
		country = data["country"]?.asMapOfType<String, String?>()?.get("value")
		audioLanguages = data["language"]?.asMapOfType<String, String?>()?.get("value")
		tagline = data["tagline"]?.asMapOfType<String, String?>()?.get("value")
		// Joda parses an ISO-8601 period such as "PT1H30M" here, and a malformed string throws.
		durationPeriod = (data["length"] as? String)?.let { Period.parse(it) }
		subtitleLanguages = data["subtitle_languages"]?.asMapOfType<String, String?>()?.get("value")
	}

	override fun requiresSession() : Boolean
	{
		return true
	}

	override fun setLinks(links : List<Link>)
	{
		super.setLinks(
				links.takeKey(
						"xrtv:media-category",
						{ categories ->
							// The embedded categories, read at construction, carry their level
							// and are kept when present.
							if (categories.isNotEmpty() && mediaCategories.isEmpty())
							{
								mediaCategories = categories
										.map { link -> MediaCategory(link) }
							}
						}).takeKey(
						"xrtv:trailer-playbackuri",
						{ value -> trailerLinks = value }).takeKey(
						"xrtv:trailer-playback-session",
						{ value ->
							if (value.isNotEmpty())
							{
								trailerLinksRequireSession = true
								trailerLinks = value
							}
						}).takeKeys(
						listOf("xrtv:product", "xrtv:express-purchase-form", "xrtv:playback-session"),
						{ theLinks ->
							for (link in theLinks)
							{
								when(link.rel)
								{
									"xrtv:product" -> Log.d(TAG, "$name has product link: $link")
									"xrtv:express-purchase-form" -> purchaseFormLink = link
									"xrtv:playback-session" -> playbackLink = link
								}
							}
						}))
	}

	private var trailerLinksRequireSession = false

	fun trailerRequireSession() : Boolean
	{
		return trailerLinksRequireSession
	}

	override fun uniqueIdentifier() : Long = uniqueId

	// Keeps only level-1 categories, for example giving "Drama / Comedy". The result is empty when
	// none are at level 1.
	val mediaCategoriesString : String get()
	{
		return mediaCategories
				.filter { mediaCategory -> mediaCategory.level == 1 }
				.joinToString(separator = " / ", transform = CategoryToString)
	}

	// With no providers this yields an empty string, not null.
	val providerString : String? get()
	{
		return providers.joinToString(separator = ", ", transform = ProviderNameSelector)
	}

	/**
	 * Description text, or the inherited short description if that text is empty.
	 * @param onlyUseDescriptionIfBoth If both description and plot are not empty,
	 * use only the description.
	 */
	fun getShortDescription(onlyUseDescriptionIfBoth : Boolean = true) : String =
			getDescriptionAndPlot(onlyUseDescriptionIfBoth).takeUnless { it.isNullOrEmpty() } ?: super.shortDescription

	// Calls getShortDescription, which falls back to super.shortDescription, so there is no
	// recursion.
	override val shortDescription : String get() = getShortDescription(true)

	init
	{

		// Add product links (there may be several)
		val productLinks = vodItemRR.getResourcesByRel("xrtv:product")
		products = productLinks.map {
			HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Product
		}

		// Set the global unique id
		uniqueId = Media.parseUniqueIdentifier(RE_UNIQUE_IDENTIFIER, resourceHref)

		providers = vodItemRR.getResourcesByRel("xrtv:media-provider")
				.orEmpty()
				.map {
					MediaProvider(it)
				}

		sessions = vodItemRR.getResourcesByRel("xrtv:session")
				.orEmpty()
				.map {
					HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Session
				}

		// A missing rel gives an empty list instead of null.
		mediaCategories = vodItemRR.getResourcesByRel("xrtv:media-category")
				?.map {
					MediaCategory(it)
				} ?: emptyList()

		images = vodItemRR.getResourcesByRel("xrtv:image").map {
			HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ImageMedia
		}

		// Ratings that fail to load are skipped
		starRatings = vodItemRR.getResourcesByRel("xrtv:rating")
				.orEmpty()
				.mapNotNull {
					var starRating : StarRating? = null
					try
					{
						starRating = HalObjectInstantiator.getObjectFromReadableRepresentation(it) as? StarRating
					}
					catch (e : IllegalStateException)
					{
						Log.w(TAG, "IllegalStateException trying to getObject form readable reference $e")
					}
					starRating
				}
	}
}

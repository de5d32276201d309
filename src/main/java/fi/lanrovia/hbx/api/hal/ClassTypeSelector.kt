/*
 * Maps HAL profile URIs to the HalResource subclasses used to read resources of that profile. The
 * companion object fills a shared static registry once: a HashMap from profile to class, plus an
 * ordered list of the distinct profile keys. getClassType resolves a link by its profile
 * attribute, or by its href when the profile is null. getClassTypes exposes the registered keys in
 * registration order. Several profiles can share one class, as with the image, access and schedule
 * profiles, and the same media classes are registered under two URI prefixes.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.hal.datastructures.Access
import fi.lanrovia.hbx.api.hal.datastructures.CatchupGrant
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.datastructures.Product
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.ScreenShotMedia
import fi.lanrovia.hbx.api.hal.datastructures.Session
import fi.lanrovia.hbx.api.hal.datastructures.StarRating
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.api.provider.HbxMenuItem

/**
 * Overrides both TypeSelector lookups with the static registry from the companion object.
 */
class ClassTypeSelector : TypeSelector() {
	companion object {
		/**
		 * Holds each registered key once, in the order of its first registration.
		 */
		private val profileKeys : ArrayList<String> = ArrayList()
		/**
		 * A second put with the same key replaces the class, while profileKeys keeps the key's
		 * original position.
		 */
		private val classByProfile = HashMap<String, Class<out HalResource>>()
		/**
		 * Runs once, when the companion is first loaded and before any lookup. Each statement
		 * updates both the map and the list, so a new profile needs both calls to appear in
		 * getClassType and getClassTypes.
		 */
		init {
			// This group and the group starting with the ChannelMedia entry further down map the
			// same media classes under two URI prefixes, so resources from either prefix resolve
			// to the same types.
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/channel/", ChannelMedia::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/channel/")
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/provider/", MediaProvider::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/provider/")
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/category/", MediaCategory::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/category/")
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/program/", ProgramMedia::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/program/")
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/recording/", RecordingProgramMedia::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/recording/")
			classByProfile.put("http://xrtv.hbx.fi/a/profiles/media/vod/", VodMedia::class.java); profileKeys.addIfNew("http://xrtv.hbx.fi/a/profiles/media/vod/")
			classByProfile.put("", DeviceResource::class.java); profileKeys.addIfNew("")
			// All three image profiles resolve to ImageMedia, so the returned class alone does not
			// tell a cover from a poster or a backdrop.
			classByProfile.put(ImageMedia.PROFILE_STRING_COVER, ImageMedia::class.java); profileKeys.addIfNew(ImageMedia.PROFILE_STRING_COVER)
			classByProfile.put(ImageMedia.PROFILE_STRING_POSTER, ImageMedia::class.java); profileKeys.addIfNew(ImageMedia.PROFILE_STRING_POSTER)
			classByProfile.put(ImageMedia.PROFILE_STRING_BACKDROP, ImageMedia::class.java); profileKeys.addIfNew(ImageMedia.PROFILE_STRING_BACKDROP)
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/rating/star/", StarRating::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/rating/star/")

			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/channel/", ChannelMedia::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/channel/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/provider/", MediaProvider::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/provider/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/category/", MediaCategory::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/category/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/program/", ProgramMedia::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/program/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/recording/", RecordingProgramMedia::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/recording/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/media/vod/", VodMedia::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/media/vod/")
			classByProfile.put(ImageMedia.PROFILE_STRING_COVER_V2, ImageMedia::class.java); profileKeys.addIfNew(ImageMedia.PROFILE_STRING_COVER_V2)
			classByProfile.put(ImageMedia.PROFILE_STRING_POSTER_V2, ImageMedia::class.java); profileKeys.addIfNew(ImageMedia.PROFILE_STRING_POSTER_V2)

			classByProfile.put(CatchupGrant.PROFILE_STRING, CatchupGrant::class.java); profileKeys.addIfNew(CatchupGrant.PROFILE_STRING)
			classByProfile.put(ScreenShotMedia.PROFILE_STRING_SCREENSHOT, ScreenShotMedia::class.java); profileKeys.addIfNew(ScreenShotMedia.PROFILE_STRING_SCREENSHOT)
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/bucket/group/", MediaBucket::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/bucket/group/")
			// Eight access profiles all resolve to Access. If two of these constants are equal,
			// addIfNew keeps a single key.
			classByProfile.put(Access.PROFILE_STRING_CONDITIONAL, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_CONDITIONAL)
			classByProfile.put(Access.PROFILE_STRING_GENERIC, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_GENERIC)
			classByProfile.put(Access.PROFILE_STRING_CATCHUP, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_CATCHUP)
			classByProfile.put(Access.PROFILE_STRING_STARTOVER, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_STARTOVER)
			classByProfile.put(Access.PROFILE_STRING_PAUSE_LVE_TV, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_PAUSE_LVE_TV)
			classByProfile.put(Access.PROFILE_STRING_RECORD_AUTO, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_RECORD_AUTO)
			classByProfile.put(Access.PROFILE_STRING_SERVICE, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_SERVICE)
			classByProfile.put(Access.PROFILE_STRING_RECORD, Access::class.java); profileKeys.addIfNew(Access.PROFILE_STRING_RECORD)
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/product/ondemand/", Product::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/product/ondemand/")
			// Both schedule profiles resolve to Subscription.
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/", Subscription::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/", Subscription::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/")

			// These entries register types from the provider package, so the registry is not
			// limited to the datastructures classes.
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/menu/node/", HbxMenuItem::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/menu/node/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/component/widget/", HbxComponent::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/component/widget/")
			classByProfile.put("http://api.hbx.fi/a/xrtv/profiles/session/clip/", Session::class.java); profileKeys.addIfNew("http://api.hbx.fi/a/xrtv/profiles/session/clip/")
		}

		/**
		 * Uses a linear indexOf scan, which is cheap for a list filled once at class load.
		 */
		protected fun ArrayList<String>.addIfNew(k: String) {
			if(this.indexOf(k) < 0) {
				this.add(k)
			}
		}
	}

	/**
	 * Matching is exact string equality. For example, a link with a null profile and an href equal
	 * to the vod profile URI returns VodMedia, while the same URI without its trailing slash
	 * returns null.
	 */
	public override fun getClassType(profile: Link) : Class<out HalResource>? {
		val key = if(profile.profile != null) profile?.profile else profile?.href
		return classByProfile.get(key)
	}

	/**
	 * toTypedArray builds a new array on each call, so callers cannot change the registry through
	 * the result.
	 */
	override fun getClassTypes(): Array<String> {
		return profileKeys.toTypedArray()
	}
}

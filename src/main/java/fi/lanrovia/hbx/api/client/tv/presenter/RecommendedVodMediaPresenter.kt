/*
 * Adapts VodPresenter for recommended items by supplying the recommended card height and width
 * from dimension resources. It also exposes PosterUriFunction as IMAGE_SELECTOR, which picks a
 * poster URI from a VodMedia. The function looks only at images whose profile is one of the two
 * poster profiles. It falls back to posterHref only when the media has no images at all.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import com.google.common.base.Function
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RecommendedVodMediaPresenter : VodPresenter() {
    companion object {
        val IMAGE_SELECTOR: Function<VodMedia, Uri> =
                PosterUriFunction
    }

    override fun getHeight(parent: ViewGroup): Int {
        return parent.resources.getDimensionPixelSize(R.dimen.tv_recommended_card_height)
    }

    override fun getWidth(parent: ViewGroup): Int {
        return parent.resources.getDimensionPixelSize(R.dimen.tv_recommended_card_width)
    }

    /**
     * Returns null for null input, for a non-empty image list with no poster, and when the chosen
     * string fails to parse.
     */
    internal object PosterUriFunction : Function<VodMedia, Uri> {
        override fun apply(`in`: VodMedia?): Uri? {
            var uri: Uri? = null

            if (`in` != null) {
                val images = `in`.images
                var posterUriString: String? = null

                // Each matching poster overwrites posterUriString. The loop stops after the second
                // one, so the second poster wins. For example, images poster A, other, poster B,
                // poster C give B, and a single poster gives that poster.
                if (!images.isEmpty()) {
                    var residue = 1

                    for (media in images) {
                        val identifier = media.profileString

                        if (ImageMedia.PROFILE_STRING_POSTER != identifier && ImageMedia.PROFILE_STRING_POSTER_V2 != identifier) {
                            continue
                        }
                        posterUriString = media.imageLinkHref
                        // Stop at the second poster image
                        if (residue++ > 1) {
                            break
                        }
                    }
                } else {
                    // posterHref is consulted only when the image list is empty, not when the list
                    // holds no poster.
                    posterUriString = `in`.posterHref
                }

                if (posterUriString != null) {
                    // A parse failure is logged and leaves the result null.
                    try {
                        uri = Uri.parse(posterUriString)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to parse poster URI " + posterUriString, e)
                    }
                }
            }

            return uri
        }
    }
}

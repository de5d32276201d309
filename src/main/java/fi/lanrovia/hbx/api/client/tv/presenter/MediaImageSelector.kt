/*
 * Selects a media item's poster as a center-cropped image and returns null for a null item or a
 * missing posterHref, which lets an OrderedImageSelector move on to the next selector.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.widget.ImageView

import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector.ImageInfo
import fi.lanrovia.hbx.api.hal.datastructures.Media

class MediaImageSelector<Type : Media> : ImageSelector<Type>
{
    override fun apply(programMedia: Type?): ImageInfo?
    {
        if (programMedia == null)
        {
            return null
        }
        val posterHref = programMedia.posterHref
        return if (posterHref != null) ImageInfo(Uri.parse(posterHref), ImageView.ScaleType.CENTER_CROP) else null
    }
}

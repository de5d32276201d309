package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.widget.ImageView

import com.google.common.base.Function

/**
 * Maps an item to the image to show for it.
 */
interface ImageSelector<Type> : Function<Type, ImageSelector.ImageInfo> {
    /**
     * Image location and how it should be scaled.
     */
    class ImageInfo(val uri: Uri, val scaleType: ImageView.ScaleType)
}

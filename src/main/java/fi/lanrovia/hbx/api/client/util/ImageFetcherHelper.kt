/*
 * Builds ImageFetcher instances that all use the same placeholder drawable, and clears Glide's
 * memory and disk caches. A fetcher is registered with the hosting activity only when that
 * activity is a DataAccessActivity; otherwise it is returned unregistered. The height-only
 * overload forwards to the full builder with a width of 0.
 */
package fi.lanrovia.hbx.api.client.util

import android.app.Activity
import android.content.Context

import com.bumptech.glide.Glide
import com.google.android.displaybitmaps.util.ImageFetcher

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

object ImageFetcherHelper {

    @Suppress("unused") private val LOGTAG = ImageFetcher::class.java.simpleName

    fun getImageFetcher(context : Activity, mImageWidth: Int, mImageHeight: Int) : ImageFetcher {
        val imageFetcher = ImageFetcher(context, mImageWidth, mImageHeight)
        // Registration happens after the placeholder is set, so the activity receives a fully
        // configured fetcher.
        imageFetcher.setLoadingImage(R.drawable.image_placeholder)
        (context as? DataAccessActivity)?.registerImageFetcher(imageFetcher)
        return imageFetcher
    }

    fun clearCache(context : Context) {
        // The disk cache must be cleared off the main thread; the memory cache on it
        val clearCacheThread = object : Thread() {
            override fun run() {
                Glide.get(context).clearDiskCache()
            }
        }
        clearCacheThread.apply {
            // The apply block runs on the calling thread before start(), so the memory cache is
            // cleared synchronously and the disk cache afterwards on the new thread.
            Glide.get(context).clearMemory()
        }.start()
    }

    fun getImageFetcher(
        context: Activity,
        mImageHeight: Int
    ) : ImageFetcher {
        // The width argument is fixed at 0 here.
        return getImageFetcher(context, 0, mImageHeight)
    }
}

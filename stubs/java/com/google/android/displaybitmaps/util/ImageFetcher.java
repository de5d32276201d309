// Stands in for the util classes of Google's DisplayingBitmaps sample (sample code, not a published artifact); images load through Glide 3.
package com.google.android.displaybitmaps.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Loads images (URLs and other models Glide takes) into image views at the fetcher's image size,
 * showing the loading image until they arrive. Glide fetches, decodes and caches them.
 */
public class ImageFetcher {

    private final Context context;
    private int imageWidth;
    private int imageHeight;
    private boolean uniform;
    private int loadingImageResId;

    /**
     * @param context an activity; loads follow its lifecycle
     * @param imageWidth width to decode at, 0 when only the height is given
     * @param imageHeight height to decode at, 0 when only the width is given
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.context = context;
        setImageSize(imageWidth, imageHeight);
    }

    /** Drawable shown while an image loads and when it cannot be loaded. */
    public void setLoadingImage(int resId) {
        loadingImageResId = resId;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /** A square image size. */
    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    /** Whether every image is scaled to fit the one image size, whatever the view's scale type. */
    public void setUniform(boolean uniform) {
        this.uniform = uniform;
    }

    /** Read as {@code isUniform} by some Kotlin callers. */
    public boolean isUniform() {
        return uniform;
    }

    /** Read as {@code uniform} by other Kotlin callers. */
    public boolean getUniform() {
        return uniform;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /** Loads the image into the view, fading it in. */
    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, true);
    }

    /**
     * Loads the image into the view. A null data shows the loading image.
     *
     * @param fadeIn whether the image fades in over the loading image or replaces it at once
     */
    public void loadImage(Object data, ImageView imageView, boolean fadeIn) {
        // Unlike the sample's loadImage, which returns at once on null data and leaves the view as
        // it was, a null data still goes to Glide here and the loading image shows.
        DrawableRequestBuilder<Object> request = Glide.with(context).load(data).placeholder(loadingImageResId);
        // With both sides known the image is decoded at the image size; otherwise Glide sizes it
        // to the view.
        if (imageWidth > 0 && imageHeight > 0) {
            request = request.override(imageWidth, imageHeight);
            if (uniform) {
                request = request.fitCenter();
            }
        }
        if (!fadeIn) {
            request = request.dontAnimate();
        }
        request.into(imageView);
    }
}

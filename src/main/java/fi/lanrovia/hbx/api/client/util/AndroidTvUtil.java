/*
 * Helpers for Android TV screens. One checks whether the device runs in television UI mode. The
 * other loads a blurred, centre-cropped bitmap from an image URI and hands it to a Leanback
 * BackgroundManager. The blur is requested from the image server through width and blur query
 * parameters, with the radius read from an integer resource, and Glide then delivers the bitmap
 * asynchronously at the given target size.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import fi.lanrovia.hbx.api.client.R;

public class AndroidTvUtil {

    public static boolean isTVDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only television mode counts; desk, car, watch and normal modes all return false.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static void setBackground(final Context context, final BackgroundManager backgroundManager, Uri imageUri, int width, int height) {
        // A null manager makes the call a no-op, so callers without a Leanback background can pass
        // null.
        if (backgroundManager == null) {
            return;
        }

        Drawable defaultBackground = ContextCompat.getDrawable(context, R.drawable.tv_default_background);
        int blurRadius = context.getResources().getInteger(R.integer.tv_background_blur);

        // A null URI clears the current background bitmap rather than showing the default
        // drawable.
        if (imageUri == null) {
            backgroundManager.setBitmap(null);
            return;
        }

        // With width 1920 and a blur resource of 10, an image URI gains width=1920 and blur=10 as
        // query parameters, and any existing parameters are kept.
        Uri blurredImageUri = imageUri.buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("blur", String.valueOf(blurRadius))
                .build();

        Glide.with(context)
                .load(blurredImageUri)
                .asBitmap()
                .centerCrop()
                .fallback(defaultBackground)
                .error(defaultBackground)
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // Glide calls this with the decoded bitmap after sizing it to the width
                        // and height given to the target.
                        backgroundManager.setBitmap(resource);
                    }
                });

    }

}

// Stands in for the util classes of Google's DisplayingBitmaps sample (sample code, not a published artifact); images load through Glide 3.
package com.google.android.displaybitmaps.util;

import android.os.Build;

/** Platform version checks. */
public final class Utils {

    private Utils() {
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}

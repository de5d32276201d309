/*
 * Swaps one of Typeface's static default fonts, found by field name, for a font loaded from the
 * app's assets, so later reads of that static field get the custom font.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Strings;

import java.lang.reflect.Field;

public class TypefaceUtil {

    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        // A null or empty file name leaves the defaults untouched.
        if (Strings.isNullOrEmpty(customFontFileNameInAssets)) {
            return;
        }

        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        }
        catch (Exception e) {
            // Any failure, such as a missing asset or an unknown field name, is only logged, and
            // the default font stays in place.
            Log.e("TypefaceUtil", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + ": " + e.getMessage());
        }
    }
}

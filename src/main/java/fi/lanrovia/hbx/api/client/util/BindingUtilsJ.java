/*
 * Applies a bottom margin given as a float of pixels to a view, rounding it to whole pixels.
 */
package fi.lanrovia.hbx.api.client.util;

import android.view.View;
import android.view.ViewGroup;

public class BindingUtilsJ {

    /**
     * Sets the bottom margin, in pixels, of a view whose layout params carry margins.
     */
    public static void setBottomMargin(View view, float bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Views whose params carry no margin fields are left unchanged.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = Math.round(bottomMargin);
            // Setting the params again makes the view request a new layout, so the new margin
            // takes effect.
            view.setLayoutParams(layoutParams);
        }
    }
}

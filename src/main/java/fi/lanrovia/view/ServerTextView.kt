/*
 * Gives the text views of layouts their labels from StringService. Each XML constructor passes its
 * attributes to the shared setServerText extension. That extension reads the android:text resource
 * id and replaces the bundled string the superclass has already set.
 */
package fi.lanrovia.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import fi.lanrovia.hbx.api.hal.data.StringService

/**
 * A TextView whose XML text (android:text given as a string resource) is looked up through
 * StringService, so a translation delivered by the server replaces the bundled string.
 */
class ServerTextView : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setServerText(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setServerText(attrs)
    }
}

private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"

/**
 * Replaces the text with StringService's text for the android:text string resource. A literal
 * text (no resource) is left as inflated.
 */
internal fun TextView.setServerText(attrs: AttributeSet?) {
    // A null attrs and a literal android:text both yield the default 0 here, so in both cases the
    // inflated text stays.
    val textResId = attrs?.getAttributeResourceValue(ANDROID_NAMESPACE, "text", 0) ?: 0
    if (textResId != 0) {
        text = StringService.getText(context, textResId)
    }
}

/*
 * Gives a radio button inflated from XML its label from StringService. The constructor without
 * attributes skips the lookup, so text set from code stays as set.
 */
package fi.lanrovia.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton

/**
 * A RadioButton whose XML label is looked up through StringService, like ServerTextView.
 */
class ServerRadioButton : RadioButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setServerText(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setServerText(attrs)
    }
}

/*
 * Extends ImageCardView with two styleable settings read during construction: a background color
 * for the card and its info field, and a flag that adds a horizontal progress bar to the top of
 * the info field. Each constructor passes its style attribute and the leanback ImageCardView style
 * to initAttributes. When the flag is off, progressBar stays null; when it is on, the bar starts
 * invisible and must be shown and updated by the caller.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView

import fi.lanrovia.hbx.api.client.R

/**
 * A ProgramCardView can display a progress bar inside the info field
 */
class ProgramCardView : ImageCardView {

    /**
     * Non-null only when the progress bar flag was true; it can be assigned only inside this
     * class.
     */
    var progressBar: ProgressBar? = null
        private set

    /**
     * Setting this repaints both the card and its info field; initAttributes assigns it during
     * construction, using Color.GRAY when the attribute is absent.
     */
    @field:ColorInt
    @get:ColorInt
    var cardBackgroundColor = 0
        set(color) { field = color
        setBackgroundColor(field)
        findViewById<View>(R.id.info_field).setBackgroundColor(field)
    }

    constructor(context: Context?) : super(context) {
        initAttributes(null, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(attrs, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(attrs, defStyleAttr, R.style.Widget_Leanback_ImageCardView)
    }

    fun initAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {

        // Attributes are resolved from the attribute set, then the default style attribute, then
        // the default style resource; index 1 is read as the progress bar flag and index 0 as the
        // color.
        val activity = context.obtainStyledAttributes(
            attrs, R.styleable.ProgramCardView, defStyleAttr, defStyleRes)

        var progressBarAttr: Boolean
        try {
            progressBarAttr =
                activity.getBoolean(1, false)
            cardBackgroundColor =
                activity.getColor(0, Color.GRAY)
        } finally {
            // Recycling in finally returns the TypedArray even when a read throws.
            activity.recycle()
        }

        // Let's add a progress bar programatically if needed
        val infoField = findViewById<View>(R.id.info_field) as RelativeLayout
        if (progressBarAttr) {
            progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progressBar!!.id = R.id.card_progress_bar
            progressBar!!.isIndeterminate = false
            progressBar!!.progressDrawable =
                ContextCompat.getDrawable(progressBar!!.context, R.drawable.tv_progress_bar)
            // INVISIBLE keeps the bar's height reserved in the layout while it is hidden.
            progressBar!!.visibility = View.INVISIBLE

            var params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                progressBar!!.resources.getDimensionPixelSize(R.dimen.tv_progress_bar_height))
            // -1 is RelativeLayout.TRUE, which pins the bar to the top of the info field.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1)
            progressBar!!.layoutParams = params

            infoField.addView(progressBar)
        }
    }

}

/*
 * Builds a leanback image card whose background color and optional progress bar come from the
 * ChannelCardView style attributes, which each constructor resolves once through
 * applyStyleAttributes. The progress bar is added only when the style asks for it and the info
 * field is a RelativeLayout. Otherwise progressBar stays null, so callers must check for null.
 * setCardBackgroundColor paints the card and its info field together and records the color for
 * getCardBackgroundColor.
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
 * ChannelCardView
 *
 * An ImageCardView with an optional progress bar that is added to the top of the info field.
 *
 */
class ChannelCardView : ImageCardView {

    /**
     * Returns the progress bar element.
     */
    var progressBar: ProgressBar? = null
        /**
         * Only applyStyleAttributes writes this. Null means no bar was added.
         */
        private set
    /**
     * Holds the last color passed to setCardBackgroundColor. Calling setBackgroundColor directly
     * on the view does not update it.
     */
    private var cardBackgroundColor = 0

    /**
     * Constructor for use when instantiating object programmatically
     */
    constructor(context: Context?) : super(context) {
        applyStyleAttributes(null, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyStyleAttributes(attrs, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyStyleAttributes(attrs, defStyle, R.style.Widget_Leanback_ImageCardView)
    }

    private fun applyStyleAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ChannelCardView,
                defStyleAttr,
                defStyleRes)
        // Recycling in finally releases the TypedArray even if reading an attribute throws.
        // Color.GRAY applies when the style gives no background color.
        val showProgress = try {
            // index 1: show progress bar, index 0: card background color
            val progress = typedArray.getBoolean(1, false)
            setCardBackgroundColor(typedArray.getColor(0, Color.GRAY))
            progress
        } finally {
            typedArray.recycle()
        }
        val infoFieldRoot = findViewById<View>(R.id.info_field)
        if (infoFieldRoot is RelativeLayout && showProgress) {
            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progressBar.id = R.id.card_progress_bar
            progressBar.isIndeterminate = false
            progressBar.progressDrawable = ContextCompat.getDrawable(progressBar.context, R.drawable.tv_progress_bar)
            // INVISIBLE rather than GONE keeps the bar's height reserved in the layout until a
            // bound program makes it visible.
            progressBar.visibility = View.INVISIBLE
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    progressBar.resources.getDimensionPixelSize(R.dimen.tv_progress_bar_height))
            // -1 is the value of RelativeLayout.TRUE, so this rule pins the bar to the top of the
            // info field.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1)
            progressBar.layoutParams = params
            this.progressBar = progressBar
            infoFieldRoot.addView(progressBar)
        }
    }

    /**
     * Sets the card background color.
     */
    fun setCardBackgroundColor(color: Int) {
        this.cardBackgroundColor = color
        super.setBackgroundColor(color)
        findViewById<View>(R.id.info_field).setBackgroundColor(color)
    }

    /**
     * Returns the card background color.
     */
    @ColorInt
    fun getCardBackgroundColor() = cardBackgroundColor

}

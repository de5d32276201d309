/*
 * Extends the Leanback image card with a settable background colour and an optional horizontal
 * progress bar, both driven by styled attributes. Every constructor calls applyAttributes. That
 * method reads the showProgress flag and the background colour, then builds the bar and adds it to
 * the card's info field if the flag is set. The colour setter paints both the card and its info
 * field, so the two stay in step.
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

class VodCardView : ImageCardView {

    @ColorInt
    var cardBackgroundColor: Int = 0
        set(value) {
            // Colours the card root and the info_field child; the lookup expects that child to
            // exist in the card.
            field = value
            setBackgroundColor(field)
            findViewById<View>(R.id.info_field).setBackgroundColor(field)
        }

    /**
     * Stays null unless the card was styled with showProgress, so callers must null-check it.
     */
    var progressBar: ProgressBar? = null
        private set

    constructor(context: Context?) : super(context) {
        // With no attributes, values come only from the image card theme attribute and the
        // Leanback default style.
        applyAttributes(null, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(attrs, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(attrs, defStyleAttr, R.style.Widget_Leanback_ImageCardView)
    }

    fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        // If showProgress is missing it defaults to false, and a missing colour defaults to gray.
        val a = context.obtainStyledAttributes(attrs, R.styleable.VodCardView, defStyleAttr, defStyleRes)
        val showProgressBar: Boolean
        try {
            showProgressBar = a.getBoolean(R.styleable.VodCardView_showProgress, false)
            cardBackgroundColor = a.getColor(R.styleable.VodCardView_cardBackgroundColor, Color.GRAY)
        } finally {
            // Recycling in finally releases the typed array even when reading a value fails.
            a.recycle()
        }
        val infoField = findViewById<View>(R.id.info_field) as RelativeLayout
        if (showProgressBar) {
            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progressBar.id = R.id.card_progress_bar
            progressBar.isIndeterminate = false
            progressBar.progressDrawable = ContextCompat.getDrawable(progressBar.context, R.drawable.tv_progress_bar);
            // The bar starts invisible, so something else must set its progress and make it
            // visible.
            progressBar.visibility = View.INVISIBLE
            // The bar is full width, takes its height from a dimension resource and is pinned to
            // the top of the info field.
            val layoutParams = RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    progressBar.resources.getDimensionPixelSize(R.dimen.tv_progress_bar_height)
            )
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            progressBar.layoutParams = layoutParams
            this.progressBar = progressBar
            infoField.addView(progressBar)
        }
    }
}

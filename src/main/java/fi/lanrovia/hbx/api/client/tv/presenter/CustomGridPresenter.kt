package fi.lanrovia.hbx.api.client.tv.presenter

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import fi.lanrovia.hbx.api.client.R

/**
 * CustomGridPresenter
 *
 * An adapter class for overriding the layout resource with a defined theme context
 *
 */
class CustomGridPresenter : VerticalGridPresenter {

    /**
     * The themed context is created lazily on the first createGridViewHolder call and then reused
     * for every later grid.
     */
    private var themeContext : Context? = null

    @StyleRes
    private val styleId: Int

    /**
     * Constructor for the CustomGridPresenter
     *
     * @param styleId The style to apply to the theme context
     */
    constructor(@StyleRes styleId: Int) : super() {
        this.styleId = styleId
    }

    /**
     * Constructor for the CustomGridPresenter
     *
     * @param styleId The style to apply to the theme context
     * @param focusZoomFactor The zoom factor for the focused elements in the grid
     */
    constructor(@StyleRes styleId: Int, focusZoomFactor: Int) : super(focusZoomFactor) {
        this.styleId = styleId
    }

    /**
     * Constructor for the CustomGridPresenter
     *
     * @param styleId The style to apply to the theme context
     * @param focusZoomFactor The zoom factor for the focused elements in the grid
     * @param useFocusDimmer  Whether to use the focus dimming effect on the grid elements
     */
    constructor(@StyleRes styleId: Int, focusZoomFactor: Int, useFocusDimmer: Boolean) :
            super(focusZoomFactor, useFocusDimmer) {
        this.styleId = styleId
    }

    /**
     * Creates a new VerticalGridView element in the provided ViewGroup container.
     *
     * @param parent The parent container
     * @return The ViewHolder object for the created VerticalGridView
     */
    override fun createGridViewHolder(parent: ViewGroup): VerticalGridPresenter.ViewHolder {
        // The theme wrapper is built from the first parent's context. Later parents reuse it, so
        // their own context is not used here.
        val context = this.themeContext ?: ContextThemeWrapper(parent.context, styleId).also {
            themeContext = it
        }

        // The stock leanback grid layout is inflated with the themed context, so styleId's
        // attributes apply to it.
        val view = LayoutInflater.from(context).inflate(
            R.layout.lb_vertical_grid, parent, false
        )

        val browseGrid = view.findViewById<View>(R.id.browse_grid) as VerticalGridView
        return VerticalGridPresenter.ViewHolder(browseGrid)
    }

}

/*
 * Full-width details row presenter that gives the overview area a fixed height taken from a
 * dimension resource. It lets the superclass build the holder, then replaces the overview's layout
 * parameters with FrameLayout parameters carrying that height.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import fi.lanrovia.hbx.api.client.R

class VodDetailsRowPresenter(
        detailsPresenter: Presenter,
        logoPresenter: DetailsOverviewLogoPresenter
) : FullWidthDetailsOverviewRowPresenter(detailsPresenter, logoPresenter) {

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val holder = super.createRowViewHolder(parent)
        (holder as? FullWidthDetailsOverviewRowPresenter.ViewHolder)?.let {
            // Copying the existing params keeps their width; only the height is replaced below.
            val overviewLayoutParams = FrameLayout.LayoutParams(it.overviewView.layoutParams)
            overviewLayoutParams.height = parent.resources.getDimensionPixelSize(R.dimen.tv_vod_details_height)
            it.overviewView.layoutParams = overviewLayoutParams
        }
        return holder
    }
}

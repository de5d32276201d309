/*
 * Logo presenter for the full-width details row that shows the row's image in a fixed-size,
 * centre-cropped image view. Binding sets the drawable, then calls notifyOnBindLogo on the parent
 * row presenter when isBoundToImage agrees. LogoViewHolder returns the parent presenter and parent
 * holder that the base ViewHolder keeps in its mParentPresenter and mParentViewHolder fields.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import fi.lanrovia.hbx.api.client.R

class VodLogoPresenter : DetailsOverviewLogoPresenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // The item must be a DetailsOverviewRow, and the view must be an ImageView; otherwise a
        // cast throws.
        val row = item as DetailsOverviewRow
        (viewHolder.view as ImageView).setImageDrawable(row.imageDrawable)

        val holder = viewHolder as LogoViewHolder
        // The parent is told only when the base check reports that this holder is bound to the
        // row's image.
        if (isBoundToImage(holder, row)) {
            holder.parentPresenter.notifyOnBindLogo(holder.parentViewHolder)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val imageView = LayoutInflater.from(parent.context)
                .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false) as ImageView

        val res = parent.resources
        val layoutWidth = res.getDimensionPixelSize(R.dimen.tv_vod_description_logo_width)
        val layoutHeight = res.getDimensionPixelSize(R.dimen.tv_vod_description_logo_height)
        // Width and height come from dimension resources and replace the params given by the
        // inflated layout.
        imageView.layoutParams = ViewGroup.MarginLayoutParams(layoutWidth, layoutHeight)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // This presenter creates only LogoViewHolder instances, so the cast in onBindViewHolder
        // holds for holders it made.
        return LogoViewHolder(imageView)
    }

    class LogoViewHolder(view: View?) : DetailsOverviewLogoPresenter.ViewHolder(view) {

        override fun getParentPresenter(): FullWidthDetailsOverviewRowPresenter {
            return mParentPresenter
        }

        override fun getParentViewHolder(): FullWidthDetailsOverviewRowPresenter.ViewHolder {
            return mParentViewHolder
        }

    }
}

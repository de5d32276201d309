/*
 * Supplies the logo for a full-width leanback details overview row. onCreateViewHolder inflates
 * the leanback logo layout as an ImageView, fixes its size to the constructor's width and height
 * in pixels and gives it the channel card background color. onBindViewHolder shows the row's image
 * drawable in that view. It then tells the parent presenter that the logo is bound, but only when
 * isBoundToImage accepts the holder and row. The nested view holder lets binding reach the parent
 * presenter and parent view holder as typed properties.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import fi.lanrovia.hbx.api.client.R

class ProgramLogoPresenter(
    private val width: Int,
    private val height: Int
) :
        DetailsOverviewLogoPresenter() {

    /**
     * Returns the inherited parent fields, typed as the full-width row presenter and its view
     * holder, for use in onBindViewHolder.
     */
    class ProgramLogoViewHolder(view: View?) :
            DetailsOverviewLogoPresenter.ViewHolder(view) {

        override fun getParentPresenter(): FullWidthDetailsOverviewRowPresenter {
            return mParentPresenter
        }

        override fun getParentViewHolder(): FullWidthDetailsOverviewRowPresenter.ViewHolder {
            return mParentViewHolder
        }

    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val row = item as DetailsOverviewRow
        val imageView = viewHolder.view as ImageView
        imageView.setImageDrawable(row.imageDrawable)
        // This cast smart-casts viewHolder for the lines below. It holds only for holders made by
        // this presenter's onCreateViewHolder.
        viewHolder as ProgramLogoViewHolder

        // When isBoundToImage rejects the holder and row, the drawable is still set but the parent
        // presenter receives no notification.
        if (isBoundToImage(viewHolder, row)) {
            viewHolder.parentPresenter.notifyOnBindLogo(viewHolder.parentViewHolder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val imageView = LayoutInflater.from(parent.context)
                .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false) as ImageView
    // These new layout params replace the ones the inflated layout declared, so the logo always
    // has exactly width by height pixels.
    imageView.layoutParams = ViewGroup.MarginLayoutParams(width, height)
        imageView.setBackgroundColor(
                ContextCompat.getColor(parent.context, R.color.tv_channel_card_background)
        )
        return ProgramLogoViewHolder(imageView)
    }

}

/*
 * Binds a ChannelMedia to an inflated layout that shows either the channel logo or the channel
 * title. Glide loads the logo, and the title text is shown only when no logo URI exists. After
 * each bind exactly one of the two views is visible.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

/*
 * ChannelImagePresenter
 *
 * Presenter for the channel logo of a ChannelMedia, falling back to the channel title
 *
 */
class ChannelImagePresenter : Presenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, o: Any) {
        val media = o as ChannelMedia
        val holder = viewHolder as ImageViewHolder

        holder.titleView.text = media.title
        // Clears the previous item's drawable so a recycled holder does not show another channel's
        // logo while the new one loads.
        holder.imageView.setImageDrawable(null)

        // The large logo wins. The regular logo is used only when the large URI is null.
        val channelLogoUri = media.channelLogoLargeUri ?: media.channelLogoUri

        if (channelLogoUri == null) {
            holder.imageView.visibility = View.GONE
            holder.titleView.visibility = View.VISIBLE
        } else {
            holder.imageView.visibility = View.VISIBLE
            holder.titleView.visibility = View.GONE
            val context = holder.view.context

            // The width query is three quarters of the card width, written as a Double string. For
            // example, a 200 px card gives width=150.0.
            val uri = Uri.parse(channelLogoUri).buildUpon().appendQueryParameter("width",
                    (context.resources.getDimensionPixelSize(R.dimen.tv_channel_card_width)*0.75).toString()
            ).build()

            Glide.with(context).load(uri).into(holder.imageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_channel_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    /**
     * ImageViewHolder
     *
     * ViewHolder for Image content
     *
     */
    class ImageViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * These casts throw if the layout lacks these ids or the views are of other types.
         */
        val imageView = view.findViewById<View>(R.id.channel_image_view) as ImageView
        val titleView = view.findViewById<View>(R.id.channel_text_view) as TextView
    }

}

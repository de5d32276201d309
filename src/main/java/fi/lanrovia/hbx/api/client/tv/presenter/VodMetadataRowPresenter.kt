/*
 * Row presenter for a metadata row that is bound to a VodMedia through data binding. It also loads
 * the first provider's logo with Glide. Holders are inflated from the vod_metadata_row layout, and
 * each bind sets the media variable, then refreshes the logo image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.leanback.widget.RowPresenter
import com.bumptech.glide.Glide
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.VodMetadataRowBinding
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

class VodMetadataRowPresenter : RowPresenter() {

    inner class VodMetadataRowViewHolder(val binding: VodMetadataRowBinding) : RowPresenter.ViewHolder(binding.root)

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder? {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), R.layout.vod_metadata_row, parent, false)
        return VodMetadataRowViewHolder(binding as VodMetadataRowBinding)
    }

    /**
     * Returning false stops RowPresenter from applying its default selection effect to this row.
     */
    override fun isUsingDefaultSelectEffect(): Boolean {
        return false
    }

    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder?, item: Any?) {
        // Because the casts are safe, a wrong holder type turns the bind into a no-op, and a wrong
        // item type binds null media.
        val holder = vh as? VodMetadataRowViewHolder
        val media = item as? VodMedia

        holder?.let {
            holder.binding.vodMedia = media
            // The old logo is cleared first, so a recycled holder does not keep the previous
            // media's image when the new media has no logo.
            holder.binding.providerLogo.setImageDrawable(null)

            // Only the first provider's logo is loaded. If there are no providers or the logo URI
            // is null, the image stays empty.
            media?.providers?.firstOrNull()?.logoUri?.let {
                val uri = Uri.parse(it)
                Glide.with(holder.binding.root.context)
                        .load(uri)
                        .asBitmap()
                        .into(holder.binding.providerLogo)
            }
        }
    }
}

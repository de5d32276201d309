/*
 * Fills the Leanback details description with a VOD item's title, tagline and short description.
 * Items are cast to VodMedia, so any other type throws ClassCastException.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

class VodDescriptionPresenter : AbstractDetailsDescriptionPresenter() {

    override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
        val media = item as VodMedia
        val context = vh.view.context
        vh.title.text = media.title
        vh.subtitle.text = media.tagline
        // A boolean resource is passed to getShortDescription to choose which text it returns.
        vh.body.text = media.getShortDescription(context.resources.getBoolean(R.bool.vod_show_only_description))
    }
}

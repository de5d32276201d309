/*
 * Supplies rows for a subtitle picker, one for each LocalizedAsset. Each row is labelled with the
 * asset's title, or with the localized "none" string when the asset's id is -1.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability

class SubtitleArrayAdapter(
    list: List<*>?,
    context: Context,
    resourceId: Int,
    items: List<LocalizedAsset>,
    capability: SubtitleCapability,
    delegate: LanroviaPlaybackController.DefaultSubtitleDelegate,
    builder: AlertDialog.Builder
) : ArrayAdapter<LocalizedAsset>(context, resourceId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View = super.getView(position, convertView, parent)

        val item: LocalizedAsset? = getItem(position)
        if (item != null) {
            // With no TextView under text1, the row keeps the base adapter's toString() text.
            val tv: TextView? = v.findViewById<View>(android.R.id.text1) as? TextView
            if (tv != null) {
                // Id -1 marks the no-subtitles entry, so an item with id -1 shows the
                // movie_language_none text and not its title.
                tv.text = if (item.id == -1) StringService.getText(
                    context,
                    R.string.movie_language_none
                ) else item.title
            }
        }
        return v
    }
}

/*
 * Supplies rows for a language picker, one for each LocalizedAsset, with the asset's title in the
 * row's standard text view. Only the context, the row layout and the items reach the base adapter.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset

class LanguageArrayAdapter(
    list: List<*>?,
    context: Context,
    resourceId: Int,
    items: List<LocalizedAsset>,
    capability: AudioTrackCapability,
    delegate: LanroviaPlaybackController.DefaultLanguageDelegate,
    builder: AlertDialog.Builder
) : ArrayAdapter<LocalizedAsset>(context, resourceId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View = super.getView(position, convertView, parent)
        // With no TextView under text1, the row keeps the base adapter's text, which is the item's
        // toString().
        val tv: TextView? = v.findViewById<View>(android.R.id.text1) as? TextView
        if (tv != null) {
            tv.text = getItem(position)?.title
        }
        return v
    }
}

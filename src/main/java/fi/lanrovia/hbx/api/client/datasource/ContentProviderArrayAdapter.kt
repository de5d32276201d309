/*
 * Builds list rows for an array of ChannelMedia. Each row shows the item's title in a TextView
 * chosen by the caller and its logo in the R.id.logo ImageView, loaded through the shared
 * ImageFetcher. Every row is forced to one configured width.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

class ContentProviderArrayAdapter(
    context: Context,
    resourceId: Int,
    textViewResourceId: Int,
    private val objects: Array<ChannelMedia>,
    imageFetcher: ImageFetcher
) : ArrayAdapter<ChannelMedia>(context, resourceId, objects) {
    
    var mContext: Context = context
    var mInflater: LayoutInflater = LayoutInflater.from(context)
    private val layoutResource = resourceId
    private val textViewResource = textViewResourceId
    var mImageFetcher: ImageFetcher = imageFetcher
    var mItemHeight = 0
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused as they are; only when none is given is the layout inflated,
        // without attaching it to the parent.
        val rowView = convertView ?: mInflater.inflate(layoutResource, parent, false)
        val icon = rowView.findViewById<View>(R.id.logo) as ImageView
        val text = rowView.findViewById<View>(textViewResource) as TextView
        text.text = getItem(position)!!.title

        val layoutParams = rowView.layoutParams
        layoutParams.width = mContext.resources.getDimensionPixelSize(
            fi.lanrovia.hbx.api.client.R.dimen.channel_wide_default_width
        )
        rowView.layoutParams = layoutParams

        // The logo URI is read from the constructor array by position, the same index getItem uses
        // for the title.
        mImageFetcher.loadImage(objects[position].channelLogoUri, icon, false)

        return rowView
    }
    
    override fun areAllItemsEnabled(): Boolean {
        return false
    }
}

/*
 * Shows channel categories in a RecyclerView as checkboxes with a colour swatch, keeping their
 * checked state in the checked set of channelMediaHolder. Rows are filled through setCategoryList,
 * and the generic add, addFromReadableRepresentation and set entry points throw
 * IllegalStateException. Binding reads set membership into the holder. Ticking a box, or clicking
 * a row, goes through the ViewHolder's isChecked setter, which sets the CheckBox and so fires
 * onCheckedChanged, which adds or removes the category in the shared set. The adapter is both the
 * CheckBox listener and the row click listener, and onCreateViewHolder wires both.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.HalResource

class ChannelCategoryRVAdapter(mContext: Context) : RRRecyclerViewAdapter<ChannelCategoryRVAdapter.ViewHolder>(mContext),
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener
{

    private val context:Context = mContext

    // A mutable backing list that only setCategoryList and remove change.
    private val categories: MutableList<ChannelCategory> = ArrayList()

    class ViewHolder(v: View) : MediaItemViewHolder<ChannelCategory>(v) {
        // A colour string for Color.parseColor; null or empty leaves the swatch with no fill.
        var color: String? = null
        var cbCategoryName: CheckBox
            = v.findViewById(fi.lanrovia.hbx.api.client.R.id.cb_category_name)
        var vCategoryColor: View
            = v.findViewById(fi.lanrovia.hbx.api.client.R.id.category_color)
        // Setting this also sets the CheckBox, which fires the adapter's OnCheckedChangeListener
        // when the value actually changes.
        var isChecked: Boolean = false
            private set(checked) {
                field = checked
                cbCategoryName.isChecked = checked
        }

        init {
            // Rows can take focus through key navigation, while touch does not focus them.
            v.isFocusable = true
            v.isFocusableInTouchMode = false
        }

        fun bindCategoryItem(aCategory: ChannelCategory, position: Int, isChecked: Boolean) {
            // mediaItem and the CheckBox tag are set before isChecked below, because setting
            // isChecked can fire onCheckedChanged, which reads both through the tag.
            mediaItem = aCategory
            cbCategoryName.tag = this
            color = aCategory.color
            color = mediaItem?.color
            cbCategoryName.text = aCategory.toString()

            this.isChecked = isChecked

            val background = GradientDrawable()
            if (! color.isNullOrEmpty()) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                background.setColor(Color.parseColor(color))
            }
            // A fresh drawable is made on each bind, so a category without a colour does not keep
            // the previous row's fill.
            vCategoryColor.background = background
        }

        fun setCategoryChecked(isChecked: Boolean) {
            this.isChecked = isChecked
        }
    }

    override fun add(halResources: List<HalResource>) {
        throw IllegalStateException("Not implemented!")
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        throw IllegalStateException("Not implemented!")
    }

    fun getItem(position: Int): ChannelCategory {
        return this.categories[position]
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun getItemViewType(position: Int) : Int {
        return mMediaLayoutSelector.getType(ChannelCategory::class.java)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categories[position]

        // The checked state comes from membership in the shared set rather than from the holder,
        // so a recycled row shows its new category's state.
        holder.bindCategoryItem(item, position,
                channelMediaHolder.checkedChannelCategorySet.contains(item))

        // With this flag on, the swatch shows only on checked rows; with it off, visibility is not
        // touched here.
        if (context.resources.getBoolean(R.bool.hide_category_color_when_unchecked)) {
            holder.vCategoryColor.visibility = if (holder.isChecked) View.VISIBLE else View.INVISIBLE
        }
    }

    /*** Callback method to be invoked when the checked state of a Channel Category CheckBox has changed.
     ** @param buttonView The button view whose state has changed.
     ** @param isChecked  The new checked state of buttonView.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The tag was set to the holder in bindCategoryItem.
        val holder = buttonView.tag as ViewHolder
        val item = holder.mediaItem
        if (item != null) {
            val channelMediaHolder = channelMediaHolder

            if (isChecked) {
                // For example, ticking an unchecked row adds its category to the set, and
                // unticking it removes the category again.
                channelMediaHolder.addCheckedChannelCategory(item)
            } else {
                channelMediaHolder.removeCheckedChannelCategory(item)
            }

            // Syncs the holder's field; the CheckBox already holds this value, so no second
            // callback follows.
            holder.setCategoryChecked(isChecked);
        }
    }

    /*** Called when a view has been clicked.
     ** @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        // The row's tag is the holder, set in onCreateViewHolder.
        val holder = v.tag as ViewHolder
        // Flipping the flag sets the CheckBox, so a row click goes through onCheckedChanged just
        // like a direct tick.
        holder.setCategoryChecked(!holder.isChecked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(mMediaLayoutSelector.getLayout(viewType), parent, false)

        val holder = ViewHolder(view)
        holder.cbCategoryName.setOnCheckedChangeListener(this)
        view.setOnClickListener(this)
        view.tag = holder
        return holder
    }

    /* Remove an item from the data held by this adapter.
     */
    fun remove(position: Int) {
        // Later categories shift down one position.
        categories.removeAt(position)
    }

    override fun set(halResources: List<HalResource>) {
        throw IllegalStateException("Not implemented!")
    }

    fun setCategoryList(categoryList: List<ChannelCategory>) {
        // Appends to the current categories rather than replacing them.
        this.categories.addAll(categoryList)
    }

    companion object {
        private val TAG = ChannelCategoryRVAdapter::class.java.simpleName
    }

}

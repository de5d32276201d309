/*
 * Shows arbitrary items as text cards in a Leanback row. Each holder is inflated from a card
 * layout, and binding turns the item into a string through the supplied function. That function
 * defaults to toString, with empty text for null. Selection colouring is left to the inherited
 * base classes; the holder only supplies the normal and selected colours and how to apply them.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.google.common.base.Function
import fi.lanrovia.hbx.api.client.R

class TextPresenter @JvmOverloads constructor(
        private val stringProvider: Function<Any, String> = DEFAULT_STRING_PROVIDER
) : AbstractSelectionPresenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_text_card, parent, false)

        return TextCardViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // The superclass binding runs before this class sets the item and text.
        super.onBindViewHolder(viewHolder, item)

        val holder = viewHolder as TextCardViewHolder
        // Keeps the bound item on the holder so code that has only the holder can read it back.
        holder.item = item
        holder.textView.text = stringProvider.apply(item)
    }

    /**
     * Nothing is cleared here; the next bind overwrites both the item and the text.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // NOP
    }

    class TextCardViewHolder(view: View): SelectableViewHolder(view) {

        var textView: TextView = view.findViewById<View>(R.id.card_text_view) as TextView

        var item: Any? = null

        init {
            // The normal and selected card colours are read from resources once per holder.
            setColor(ContextCompat.getColor(view.context, R.color.tv_card_background))
            setColorSelected(ContextCompat.getColor(view.context, R.color.tv_card_background_selected))
        }

        /**
         * The selection colour is painted on the whole card root view.
         */
        override fun updateSelectionColor(@ColorInt color: Int) {
            view.setBackgroundColor(color)
        }
    }

    companion object {

        val DEFAULT_STRING_PROVIDER: Function<Any, String> = ToStringFunction()

        private class ToStringFunction : Function<Any, String> {

            // A null item becomes an empty string rather than the text "null".
            override fun apply(o: Any?) = o?.toString() ?: ""
        }
    }
}

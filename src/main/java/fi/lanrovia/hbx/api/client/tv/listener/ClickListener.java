package fi.lanrovia.hbx.api.client.tv.listener;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

/**
 * Item click listener interface
 */
public interface ClickListener<Type> {

    /**
     * This method will be invoked when an item is clicked.
     *
     *  @param item A representation of the item corresponding to the Viewholder.
     *  @param viewHolder The ViewHolder of the item clicked.
     */
    void onClick(@NonNull final Type item, @NonNull final Presenter.ViewHolder viewHolder);
}

package fi.lanrovia.hbx.api.client.tv.listener;

import android.util.Log;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A OnItemViewClickedListener that delegates processing to the a class - specific {@link ClickListener}
 */
public class ClickListenerSelector implements OnItemViewClickedListener {

    public final ImmutableMap<Class, ClickListener> listeners;

    private ClickListenerSelector(Map<Class, ClickListener> listeners) {
        this.listeners = ImmutableMap.copyOf(Preconditions.checkNotNull(listeners));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Lookup uses the exact runtime class, so a subclass of a registered class finds no
        // listener unless it is registered itself.
        ClickListener listener = listeners.get(item.getClass());
        if(listener != null) {
            listener.onClick(item, itemViewHolder);
        } else {
            // An unmatched click is only logged, with no fallback handler.
            Log.w("ClickListenerSelector", "No listener registered for class " + item.getClass().getSimpleName());
        }
    }

    public static class Builder {

        /**
         * This map stays mutable until build, which copies it, so later additions do not affect an
         * already built selector.
         */
        public Map<Class, ClickListener> listeners = new HashMap<>(5);

        /**
         * Adds a {@link ClickListener} implementation for a given class or subclass. If a {@link ClickListener} was
         * already added for the given class, it will be replaced.
         *
         * @param clazz The class the {@link ClickListener} will be associated with
         * @param listener The listener
         */
        @SuppressWarnings("unchecked")
        public <Type> Builder addListener(Class<? extends Type> clazz, ClickListener<Type> listener) {
            Preconditions.checkNotNull(clazz);
            Preconditions.checkNotNull(listener);
            // Registering the same class twice keeps only the last listener.
            listeners.put(clazz, listener);
            return this;
        }

        /**
         * Build an {@link ClickListenerSelector}.
         *
         * @return The built {@link ClickListenerSelector}.
         */
        public ClickListenerSelector build() {
            return new ClickListenerSelector(listeners);
        }
    }


}

/*
 * Presents several leanback object adapters as one flat list, with the children laid end to end in
 * the order given. A composite position is mapped to a child by walking the children and
 * subtracting each earlier child's size until one is large enough to hold it. At construction each
 * child gets its own observer, which shifts the child's change notifications by that child's
 * starting offset and raises them again on the composite. The child list is an immutable copy, so
 * which children there are and their order stay fixed, while each child's size may still change.
 */
package fi.lanrovia.hbx.api.client.tv.adapter;

import androidx.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * An object adapter which delegates read access to a collection of {@link ObjectAdapter}s.
 */
public class CompositeAdapter extends ObjectAdapter {
    /**
     * Fixed order of the children; every composite position and offset is computed from this order
     * and the children's current sizes.
     */
    public final List<ObjectAdapter> adapters;

    public CompositeAdapter(ObjectAdapter... adapters) {
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    public CompositeAdapter(Collection<ObjectAdapter> adapters) {
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    /**
     * Each call registers one new observer on every child, so every further call beyond the
     * constructor's makes each child change reported one more time.
     */
    public final void registerObservers() {
        for(ObjectAdapter adapter : adapters) {
            adapter.registerObserver(new ChildAdapterObserver(adapter));
        }
    }

    @Override
    public Object get(int position) {
        // Example with children of sizes 3 and 5 and position 4: 4 is not below 3, so position
        // becomes 1; 1 is below 5, so item 1 of the second child is returned.
        for(ObjectAdapter adapter : adapters) {
            if(position < adapter.size()) {
                return adapter.get(position);
            } else {
                position -= adapter.size();
            }
        }
        // A position at or past the total size falls through all children and gives null instead
        // of an exception.
        return null;
    }

    @Override
    public int size() {
        // Summed on every call, so the result always reflects the children's current sizes.
        int size = 0;
        for(ObjectAdapter adapter : adapters) {
            size += adapter.size();
        }
        return size;
    }

    /**
     * Relays one child's notifications to the composite; the held child is the one it was
     * registered on in registerObservers.
     */
    public class ChildAdapterObserver extends ObjectAdapter.DataObserver {
        public ObjectAdapter adapter;

        public ChildAdapterObserver(ObjectAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            // A full change of any child is reported as a full change of the whole composite.
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Example: after a first child of size 3, a change starting at child position 2 is
            // reported at composite position 5.
            notifyItemRangeChanged(indexOf(CompositeAdapter.this, adapter) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // The offset depends only on the sizes of earlier children, so the child's own new
            // size does not move the reported start.
            notifyItemRangeInserted(indexOf(CompositeAdapter.this, adapter) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(indexOf(CompositeAdapter.this, adapter) + positionStart, itemCount);
        }
    }

    /**
     * Returns the position of the child's first item within the composite adapter, or -1 if it is not a child.
     */
    public static int indexOf(CompositeAdapter compositeAdapter, ObjectAdapter child) {
        // Sums the sizes of the children before the match; matching is by identity, not equals.
        int index = 0;
        for(ObjectAdapter objectAdapter : compositeAdapter.adapters) {
            if(objectAdapter == child) {
                return index;
            } else {
                index += objectAdapter.size();
            }
        }
        // Reached when the adapter is not one of the children.
        return -1;
    }
}

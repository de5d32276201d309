/*
 * Backs a Leanback list whose items arrive page by page from a Delegate. The list calls get for a
 * position; a page that is not stored yields the shared placeholder plus a loadPage call, and the
 * delegate later calls pageLoaded. pageLoaded stores the page, trims the cache around it and
 * reports changed, inserted or removed ranges so the list redraws. The pages map and size are the
 * shared state: clear resets both, while invalidate empties only the map and keeps the size.
 */
package fi.lanrovia.hbx.api.client.tv.adapter;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object adapter over a paginated list. Pages are numbered from 1 and hold pageSize items each.
 * Items of pages that are not loaded are shown as a {@link Dummy} with the loading text, and asking
 * for such an item asks the delegate to load its page. At most cacheSize pages are kept; the page
 * furthest from the newest loaded page is dropped first. The size grows page by page while the
 * loaded pages have a next link, and never exceeds maxItems (a value below 1 means no limit).
 */
public class PageAdapter extends ObjectAdapter {

    /**
     * Loads pages on request; the loaded page is handed back through {@link #pageLoaded(Page)}.
     */
    public interface Delegate {
        void loadPage(int page);
    }

    private final int cacheSize;
    private final int pageSize;
    private final int maxItems;
    private final Delegate delegate;
    /**
     * One placeholder instance is shared by every unloaded position, so the list gets the same
     * object for all of them.
     */
    private final Dummy dummy;

    /** Loaded pages by page number. */
    private final Map<Integer, Page<?>> pages = new HashMap<>();

    /** The number of items shown, loaded or not. */
    private int size = 0;

    private PageAdapter(Builder builder) {
        super(builder.selector);
        this.cacheSize = builder.cacheSize;
        this.pageSize = builder.pageSize;
        this.maxItems = builder.maxItems;
        this.delegate = builder.delegate;
        this.dummy = new Dummy(builder.loadingText);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Drops every item; the next page loaded starts the list again.
     */
    public void clear() {
        pages.clear();
        int oldSize = size;
        size = 0;
        if (oldSize > 0) {
            notifyItemRangeRemoved(0, oldSize);
        }
    }

    /**
     * Items of loaded pages are returned as they are. Any other position gives the placeholder and
     * asks the delegate for its page.
     */
    @Override
    public Object get(int position) {
        // Worked example with pageSize 20: position 45 falls in page 45 / 20 + 1 = 3, at index 45
        // % 20 = 5 within that page.
        int number = position / pageSize + 1;
        Page<?> page = pages.get(number);
        if (page != null) {
            List<?> elements = page.getElements();
            int index = position % pageSize;
            // A page shorter than pageSize leaves indexes past its elements; those fall through to
            // a load request just like an unloaded page.
            if (index < elements.size()) {
                return elements.get(index);
            }
        }
        // Every get of an unloaded position calls loadPage again, so the delegate can see repeated
        // requests for the same page before pageLoaded arrives.
        delegate.loadPage(number);
        return dummy;
    }

    /**
     * Forgets the loaded pages but keeps the size, so every item shows the placeholder again and
     * is reloaded when it is asked for.
     */
    public void invalidate() {
        pages.clear();
        if (size > 0) {
            notifyItemRangeChanged(0, size);
        }
    }

    /**
     * Stores the page and updates the size: a page with a next link adds the following page as
     * placeholders, a page without one ends the list. Pages starting at or past maxItems are
     * ignored.
     */
    public void pageLoaded(Page<?> page) {
        int number = page.getNumber();
        int start = (number - 1) * pageSize;
        // With pageSize 20 and maxItems 50, page 3 starts at 40 and is kept, while page 4 starts
        // at 60 and is dropped before it is stored.
        if (maxItems > 0 && start >= maxItems) {
            return;
        }

        pages.put(number, page);
        // The page just stored has distance 0 from itself, so trimming never removes it and drops
        // the pages furthest from it instead.
        trimCache(number);

        int newSize;
        if (page.getNext() != null) {
            // Example with pageSize 20 and size 20: page 1 with a next link gives max(20, 40) =
            // 40, so page 2 appears as twenty placeholders; max keeps a larger size that later
            // pages already reached.
            newSize = Math.max(size, (number + 1) * pageSize);
        } else {
            // Without a next link the list ends after this page: page 3 with 7 elements at
            // pageSize 20 gives 40 + 7 = 47, which can shrink a size grown earlier.
            newSize = start + page.getElements().size();
        }
        if (maxItems > 0) {
            newSize = Math.min(newSize, maxItems);
        }

        int oldSize = size;
        size = newSize;

        // The page's own items replace their placeholders, then the tail grows or shrinks.
        int changedEnd = Math.min(Math.min(oldSize, newSize), start + page.getElements().size());
        if (changedEnd > start) {
            notifyItemRangeChanged(start, changedEnd - start);
        }
        if (newSize > oldSize) {
            notifyItemRangeInserted(oldSize, newSize - oldSize);
        } else if (newSize < oldSize) {
            notifyItemRangeRemoved(newSize, oldSize - newSize);
        }
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Drops the pages furthest from the given page until at most cacheSize pages are left.
     */
    private void trimCache(int current) {
        // The builder only accepts a cacheSize above 0, so the loop always ends with at least the
        // current page left.
        while (pages.size() > cacheSize) {
            int furthest = current;
            for (int number : pages.keySet()) {
                // Strictly greater means that on a tie the first page met in the map's iteration
                // order is removed.
                if (Math.abs(number - current) > Math.abs(furthest - current)) {
                    furthest = number;
                }
            }
            pages.remove(furthest);
        }
    }

    public static class Builder {
        private PresenterSelector selector;
        private int cacheSize = 3;
        private int pageSize = 20;
        /**
         * A value of 0 or less turns the limit off, since pageLoaded applies maxItems only when it
         * is above 0.
         */
        private int maxItems = -1;
        private Delegate delegate;
        private String loadingText = "";

        private Builder() {}

        public Builder selector(PresenterSelector val) {
            selector = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder cacheSize(int val) {
            Preconditions.checkArgument(val > 0);
            cacheSize = val;
            return this;
        }

        public Builder pageSize(int val) {
            Preconditions.checkArgument(val > 0);
            pageSize = val;
            return this;
        }

        /**
         * Not checked, so any value of 0 or less means no limit.
         */
        public Builder maxItems(int val) {
            maxItems = val;
            return this;
        }

        public Builder delegate(Delegate val) {
            delegate = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder loadingText(String val) {
            loadingText = val;
            return this;
        }

        public PageAdapter build() {
            // selector and delegate have no defaults, so build fails when either setter was
            // skipped.
            Preconditions.checkNotNull(selector);
            Preconditions.checkNotNull(delegate);
            return new PageAdapter(this);
        }
    }
}

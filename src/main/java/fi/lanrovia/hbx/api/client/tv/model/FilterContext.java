/*
 * Holds an immutable set of media filter settings that can only be assembled through the nested
 * Builder. A Builder starts either from defaults via builder() or from an existing instance via
 * buildUpon(). It can be filled from an Android settings Bundle, and it produces a new instance on
 * build(), so changing a filter always means building a new context. Instances are Serializable
 * because they travel inside Bundles and Parcels, as SearchFragment and TVLink do.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.provider.HbxItem;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("WeakerAccess")
public class FilterContext implements Serializable {

    private static final String TAG = FilterContext.class.getSimpleName();
    /**
     * Built from the Builder's defaults: VOD profile, empty title, empty provider and category
     * arrays, both flags false, no dates, no channels, ANY channel type, and null order and query.
     * TVLink.Builder falls back to it when no context is given.
     */
    public static final FilterContext DEFAULT_CONTEXT = FilterContext.builder().build();

    public enum ChannelType {
        ANY, CATCHUP, RETV
    }

    public enum Profile {
        VOD, RECORDING, PROGRAM;
    }

    /**
     * Mutable accumulator for a FilterContext. The setters that take objects reject null with a
     * NullPointerException, except settingsBundle, after, before and query, where null means no
     * bundle, no bound or no query.
     */
    public static class Builder {
        private String title                      = "";
        private Profile profile                   = Profile.VOD;
        private String[] providers                = new String[0];
        private String[] categories               = new String[0];
        private boolean favoritesOnly             = false;
        private boolean purchasedOnly             = false;
        private DateTime afterDate                = null;
        private DateTime beforeDate               = null;
        private String order                      = null;
        private List<String> channels             = ImmutableList.of();
        private ChannelType channelType           = ChannelType.ANY;
        private String query                      = null;

        private Builder() {}

        /**
         * Copies every field of base, so build() with no further calls yields a context with the
         * same values. The Optional dates are turned back into nullable values with orNull, so an
         * absent bound stays absent.
         */
        private Builder(FilterContext base) {
            this.title = base.getTitle();
            this.profile = base.getProfile();
            this.providers = base.getProviders();
            this.categories = base.getCategories();
            this.order = base.getOrder();
            this.favoritesOnly = base.isFavoritesOnly();
            this.purchasedOnly = base.isPurchasedOnly();
            this.afterDate = base.getAfterDate().orNull();
            this.beforeDate = base.getBeforeDate().orNull();
            this.channels = base.getChannels();
            this.channelType = base.getChannelType();
            this.query = base.getQuery();
        }

        /**
         * Overlays values from a settings Bundle: only keys that are present replace the current
         * fields, and a null bundle leaves the builder unchanged. Providers and categories are
         * parsed by HbxItem with the prefixes pv- and ct- respectively.
         */
        public Builder settingsBundle(Bundle settings) {
            if (settings != null) {
                if (settings.containsKey("selectedProviders")) {
                    providers = HbxItem.Companion.collectionStringToArrayWithOptionalPrefix(settings.getString("selectedProviders"), "pv-");
                }
                if (settings.containsKey("selectedCategories")) {
                    categories = HbxItem.Companion.collectionStringToArrayWithOptionalPrefix(settings.getString("selectedCategories"), "ct-");
                }
                if (settings.containsKey("order")) {
                    order = settings.getString("order");
                }
                // A date window is set only when both keys exist. Because both keys are known to
                // be present, the getString defaults below apply only when the stored value is
                // null or is not a String.
                if (settings.containsKey("interval") &&
                        settings.containsKey("offset")) {
                    try {
                        int offset = Integer.parseInt(settings.getString("offset", "0"));
                        int interval = Integer.parseInt(settings.getString("interval", "-1"));
                        // A non-positive interval sets no window and keeps any dates already in
                        // the builder. Example: at 10:00 with offset -2 and interval 4, after
                        // becomes 08:00 and before becomes 12:00.
                        if (interval > 0) {
                            DateTime now = DateTime.now();
                            // Both branches shift now by offset hours; a negative offset is
                            // negated so minusHours receives a positive count.
                            DateTime after = offset < 0 ? now.minusHours(-offset) : now.plusHours(offset);
                            DateTime before = after.plusHours(interval);
                            after(after).before(before);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not parse offset and/or interval values from settings bundle", e);
                    }
                }
            }
            return this;
        }

        public Builder title(String val) {
            title = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder type(Profile val) {
            profile = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder providers(String[] val) {
            providers = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder categories(String[] val) {
            categories = Preconditions.checkNotNull(val);
            return this;
        }

        public Builder favoritesOnly(boolean val) {
            favoritesOnly = val;
            return this;
        }

        public Builder purchasedOnly(boolean val) {
            purchasedOnly = val;
            return this;
        }

        /**
         * Null clears the lower bound; build() turns it into an absent Optional.
         */
        public Builder after(DateTime val) {
            afterDate = val;
            return this;
        }

        /**
         * Null clears the upper bound, the same way after does for the lower one.
         */
        public Builder before(DateTime val) {
            beforeDate = val;
            return this;
        }

        public Builder channelType(ChannelType val) {
            channelType = Preconditions.checkNotNull(val);
            return this;
        }

        /**
         * ImmutableList.copyOf takes a snapshot, so later changes to val do not reach the builder.
         * It throws NullPointerException on any null element.
         */
        public Builder channels(Collection<String> val) {
            Preconditions.checkNotNull(val);
            channels = ImmutableList.copyOf(val);
            return this;
        }

        public Builder query(@Nullable String val) {
            query = val;
            return this;
        }

        public Builder channels(String... vals) {
            Preconditions.checkNotNull(vals);
            channels = ImmutableList.copyOf(vals);
            return this;
        }

        /**
         * Each call creates a new instance from the current fields, so one builder can produce
         * several contexts.
         */
        public FilterContext build() {
            return new FilterContext(title, profile, providers, categories, favoritesOnly,
                    purchasedOnly, afterDate, beforeDate, channels, channelType,order, query);
        }
    }

    private final String      title;
    private final Profile     profile;
    private final String[]    providers;
    private final String[]    categories;
    private final boolean     favoritesOnly;
    private final boolean     purchasedOnly;
    private final Optional<DateTime> afterDate;
    private final Optional<DateTime> beforeDate;
    private final ChannelType channelType;
    private final String order;
    private final List<String> channels;
    private final String query;

    private FilterContext(String title,
                          Profile type,
                          String[] providers,
                          String[] categories,
                          boolean favoritesOnly,
                          boolean purchasedOnly,
                          @Nullable DateTime afterDate,
                          @Nullable DateTime beforeDate,
                          List channels,
                          ChannelType channelType,
                          String order,
                          @Nullable String query) {
        this.title = title;
        this.profile = type;
        this.providers = providers;
        this.categories = categories;
        this.favoritesOnly = favoritesOnly;
        this.purchasedOnly = purchasedOnly;
        // The nullable dates are stored as Optional, so the date getters never return null; absent
        // means no bound.
        this.afterDate = Optional.fromNullable(afterDate);
        this.beforeDate = Optional.fromNullable(beforeDate);
        // The raw List parameter is copied into an ImmutableList, so getChannels returns a list
        // that cannot be modified.
        this.channels = ImmutableList.copyOf(channels);
        this.channelType = channelType;
        this.order = order;
        this.query = query;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public Optional<DateTime> getAfterDate() {
        return afterDate;
    }

    public Optional<DateTime> getBeforeDate() {
        return beforeDate;
    }

    public String[] getCategories() {
        return categories;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public List<String> getChannels() {
        return channels;
    }

    public String getOrder() {
        return order;
    }

    public Profile getProfile() {
        return profile;
    }

    public String[] getProviders() {
        return providers;
    }

    @Nullable
    public String getQuery() {
        return query;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null or zero-length array counts as no category filter.
     */
    public boolean hasCategories() {
        return categories != null && categories.length > 0;
    }

    /**
     * Null and empty order strings both mean no explicit order.
     */
    public boolean hasOrder() {
        return !Strings.isNullOrEmpty(order);
    }

    /**
     * A null or zero-length array counts as no provider filter.
     */
    public boolean hasProviders() {
        return providers != null && providers.length > 0;
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public boolean isPurchasedOnly() {
        return purchasedOnly;
    }
}

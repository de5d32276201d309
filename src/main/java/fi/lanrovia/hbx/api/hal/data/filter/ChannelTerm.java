/*
 * Builds a channel filter term from channel objects or from raw channel ids, joining the values
 * with single spaces into one term string. The ofChannels factories first map each ChannelMedia to
 * its channel term through channelTermFunction. Every factory rejects empty input with
 * IllegalArgumentException.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import androidx.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.util.Collection;

import javax.annotation.Nullable;

public class ChannelTerm implements Term {

    public static final String TYPE = "channel";

    public static final Joiner spaceJoiner = Joiner.on(" ");

    public static final Function<ChannelMedia, String> channelTermFunction = new Function<ChannelMedia, String>() {

        @Nullable
        @Override
        public String apply(@Nullable ChannelMedia input) {
            // A null channel maps to an empty string, which still adds a separator, so a, null, b
            // joins to "a  b".
            return input == null ? "" : input.getChannelTerm();
        }

    };

    public final String term;

    public ChannelTerm(Collection<String> channels) {
        // Collections2.transform gives a lazy view, so the mapping runs during this join, and the
        // term is fixed from then on.
        term = spaceJoiner.join(channels);
    }

    public ChannelTerm(String[] channels) {
        term = spaceJoiner.join(channels);
    }

    public static ChannelTerm ofChannels(@NonNull Collection<ChannelMedia> channels) {
        Preconditions.checkArgument(!channels.isEmpty());
        return new ChannelTerm(Collections2.transform(channels, channelTermFunction));
    }

    public static ChannelTerm ofChannels(@NonNull ChannelMedia... channels) {
        Preconditions.checkArgument(channels.length > 0);
        // ImmutableList.copyOf rejects null elements, so here a null channel throws
        // NullPointerException instead of becoming an empty string.
        return new ChannelTerm(Collections2.transform(ImmutableList.copyOf(channels), channelTermFunction));
    }

    public static ChannelTerm ofIds(@NonNull Collection<String> channelIds) {
        Preconditions.checkArgument(!channelIds.isEmpty());
        return new ChannelTerm(channelIds);
    }

    public static ChannelTerm ofIds(@NonNull String... channelIds) {
        Preconditions.checkArgument(channelIds.length > 0);
        return new ChannelTerm(channelIds);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return TYPE;
    }

}

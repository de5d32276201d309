/*
 * Fixed channel-list filter values, each holding the lowercase string sent as its term under the
 * shared type channel-list.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

public enum ChannelListTerm implements Term {

    PERSONAL("personal"),
    AUTORECORDED("autorecorded"),
    AUTORECORDABLE("autorecordable"),
    LISTED("listed");

    public static final String TYPE = "channel-list";

    public final String term;

    ChannelListTerm(String term) {
        this.term = Preconditions.checkNotNull(term);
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

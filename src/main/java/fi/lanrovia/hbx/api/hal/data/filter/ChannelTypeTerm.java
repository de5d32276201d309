/*
 * Channel-type filter values tv and radio, each reported under the type channel-type.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

public enum ChannelTypeTerm implements Term {

    TV("tv"),
    RADIO("radio");

    public final String term;

    ChannelTypeTerm(String term) {
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "channel-type";
    }

}

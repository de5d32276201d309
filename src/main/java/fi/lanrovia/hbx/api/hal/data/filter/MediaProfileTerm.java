/*
 * Maps each kind of media to the two-letter code the server expects under the profile type.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

/**
 * Profile filter term: the kind of media a query returns. Several profiles are sent space-joined
 * in one term, for example "pr rc".
 */
public enum MediaProfileTerm implements Term {

    CATEGORY("ct"),
    CHANNEL("ch"),
    CONTENT_PROVIDER("pv"),
    PROGRAM("pr"),
    RECORDING("rc"),
    VIDEO_ON_DEMAND("vd");

    public final String term;

    MediaProfileTerm(String term) {
        // Each code is checked for null once, when the enum class loads.
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        // All constants share the PROFILE type, so only getTerm tells them apart.
        return MediaQueryFilter.PROFILE;
    }

}

/*
 * Gives the access filter a fixed set of values, each pairing the ACCESS type with its term string
 * from MediaQueryFilter.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

/**
 * Access term; VOD matches the media the user has purchased access to.
 */
public enum AccessTerm implements Term {

    VOD(MediaQueryFilter.ACCESS_TERM_VOD);

    public final String term;

    AccessTerm(String term) {
        // checkNotNull throws NullPointerException when the enum loads if a constant's term is
        // null.
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return MediaQueryFilter.ACCESS;
    }

}

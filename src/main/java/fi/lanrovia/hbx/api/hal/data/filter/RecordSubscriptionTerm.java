/*
 * Provides the single record-subscription filter value as a term whose type is the literal
 * "record-subscription".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

/**
 * Record subscription term; FAVORITE matches the recordings the user has subscribed to.
 */
public enum RecordSubscriptionTerm implements Term {

    FAVORITE("favorite");

    public final String term;

    RecordSubscriptionTerm(String term) {
        // Each constant's term is checked for null once, when the enum class loads.
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "record-subscription";
    }

}

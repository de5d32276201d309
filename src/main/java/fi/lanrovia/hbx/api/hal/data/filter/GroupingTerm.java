/*
 * Supplies the two grouping values as terms of type "group", and each constant's term is the
 * lowercase word the server receives.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

/**
 * Grouping term: the results come back as buckets of media of the same series or title.
 */
public enum GroupingTerm implements Term {

    SERIES("series"),
    TITLE("title");

    public final String term;

    GroupingTerm(String term) {
        // The null check runs once for each constant, when the enum class is first loaded.
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "group";
    }

}

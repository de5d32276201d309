/*
 * Defines one rating filter term, typed "rating" with the value "explicit", read through getType
 * and getTerm.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

@SuppressWarnings("unused")
public enum RatingTerm implements Term {

    EXPLICIT("explicit");

    public final String term;

    private RatingTerm(String term) {
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getType() {
        return "rating";
    }

    @Override
    public String getTerm() {
        return term;
    }

}

/*
 * A serializable filter term of type category whose value is one category, or several categories
 * joined by single spaces.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;

public class CategoryTerm implements Term, Serializable {

    public static final Joiner spaceJoiner = Joiner.on(" ");

    public final String term;

    public CategoryTerm(String term) {
        // A null term fails at once with NullPointerException.
        this.term = Preconditions.checkNotNull(term);
    }

    public static CategoryTerm of(String term) {
        return new CategoryTerm(term);
    }

    public static CategoryTerm of(Collection<String> categories) {
        Preconditions.checkNotNull(categories);
        if (!categories.isEmpty()) {
            // An empty collection yields null rather than a term, so callers must check the
            // result; for example, news and sport give the term "news sport".
            return new CategoryTerm(spaceJoiner.join(categories));
        } else {
            return null;
        }
    }

    /**
     * Follows the same rules as the collection form.
     */
    public static CategoryTerm of(String[] categories) {
        Preconditions.checkNotNull(categories);
        if (categories.length > 0) {
            return new CategoryTerm(spaceJoiner.join(categories));
        } else {
            return null;
        }
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "category";
    }

}

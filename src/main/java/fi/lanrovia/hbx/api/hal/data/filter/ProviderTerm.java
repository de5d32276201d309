/*
 * Holds a provider filter term of type "provider" whose value is a space-separated list of
 * provider identifiers.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;

@SuppressWarnings("unused")
public class ProviderTerm implements Term, Serializable {

    public static final Joiner joiner = Joiner.on(" ");

    public static final String TYPE = "provider";

    public final String term;

    public ProviderTerm(String term) {
        this.term = Preconditions.checkNotNull(term);
    }

    /**
     * Joins with single spaces, so ["a", "b"] gives "a b". A null collection throws, an empty one
     * returns null, which addTerm(Term) treats as nothing to add, and Joiner throws on a null
     * element.
     */
    public static ProviderTerm of(Collection<String> providers) {
        Preconditions.checkNotNull(providers);
        if (!providers.isEmpty()) {
            return new ProviderTerm(joiner.join(providers));
        }
        return null;
    }

    public static ProviderTerm of(String[] providers) {
        Preconditions.checkNotNull(providers);
        if (providers.length > 0) {
            return new ProviderTerm(joiner.join(providers));
        }
        return null;
    }

    /**
     * Unlike of with empty input, this returns a real term whose value is the empty string.
     */
    public static ProviderTerm emptyTerm() {
        return new ProviderTerm("");
    }

    public String getType() {
        return TYPE;
    }

    public String getTerm() {
        return term;
    }

}

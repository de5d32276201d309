/*
 * Turns a space-separated query into a "search" filter term in which each word ends with a '*'
 * wildcard.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.Serializable;

public class SearchTerm implements Term, Serializable {

    public final String term;

    public SearchTerm( String semicolonSeparatedTermsWithOptionalWildcard ) {
        Preconditions.checkNotNull(semicolonSeparatedTermsWithOptionalWildcard);
        // Only trailing asterisks of the whole string are trimmed before splitting on single
        // spaces, so "cat dog*" becomes "cat* dog*", while "cat* dog" keeps the inner asterisk and
        // gives "cat** dog*".
        Iterable<String> termList = Splitter.on(" ").split(CharMatcher.is('*').trimTrailingFrom(semicolonSeparatedTermsWithOptionalWildcard));
        this.term = Joiner.on("* ").join(termList).concat("*");
    }

    public static Term of(String term) {
        return new SearchTerm(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "search";
    }

}

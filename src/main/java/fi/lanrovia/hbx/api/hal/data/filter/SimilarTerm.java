/*
 * Builds a "similar" filter term, either from a ready string or from one or more Media items. Each
 * item's datalist term is taken in iteration order and the terms are joined with single spaces.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.hal.datastructures.Media;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

public class SimilarTerm implements Term, Serializable {

    public final static Joiner joiner = Joiner.on(" ");
    public final String term;

    public SimilarTerm(String similarTerm) {
        this.term = Preconditions.checkNotNull(similarTerm);
    }

    public static SimilarTerm of(Media similarTerm) {
        return new SimilarTerm(similarTerm.getDatalistTerm());
    }

    /**
     * An empty collection fails checkArgument with IllegalArgumentException. Two items with terms
     * "a" and "b" give the term "a b".
     */
    public static SimilarTerm of(Collection<Media> similarTerms) {
        Preconditions.checkNotNull(similarTerms);
        Preconditions.checkArgument(!similarTerms.isEmpty());
        LinkedList<String> terms = new LinkedList<String>();
        for( Media t : similarTerms ) {
            terms.add(t.getDatalistTerm());
        }
        return new SimilarTerm(joiner.join(terms));
    }

    /**
     * Follows the same rules as the collection overload: an empty array is rejected, and the terms
     * keep array order.
     */
    public static SimilarTerm of(Media[] similarTerms) {
        Preconditions.checkNotNull(similarTerms);
        Preconditions.checkArgument(similarTerms.length > 0);
        LinkedList<String> terms = new LinkedList<String>();
        for( Media t : similarTerms ) {
            terms.add(t.getDatalistTerm());
        }
        return new SimilarTerm(joiner.join(terms));
    }

    @Override
    public String getTerm() {
        return this.term;
    }

    @Override
    public String getType() {
        return "similar";
    }

}

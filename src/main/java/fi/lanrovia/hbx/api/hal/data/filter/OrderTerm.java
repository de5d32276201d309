/*
 * Turns an order value into a Term. The four fixed orders are enum constants, and of(String)
 * returns the matching constant or wraps any other value in the private Value class, which has the
 * same ORDER type. Both kinds send their value unchanged.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Order term of a query. Besides the fixed orders, the server may offer other order values as
 * options; of(String) wraps those.
 */
public enum OrderTerm implements Term {

    LATEST("LATEST"),
    OLDEST("OLDEST"),
    POPULARITY("POPULARITY"),
    MOST_RECORDED("MOST_RECORDED");

    public final String term;

    OrderTerm(String term) {
        this.term = Preconditions.checkNotNull(term);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return MediaQueryFilter.ORDER;
    }

    /**
     * The fixed order with this value, or a term carrying the server-given value as it is. A null
     * order gives null, which MediaQueryFilter.addTerm skips, so the server's default order
     * applies.
     */
    public static Term of(String order) {
        if (order == null)
            return null;
        // Matching is exact and case-sensitive, so "latest" is not LATEST and becomes a Value
        // instead.
        for (OrderTerm orderTerm : values()) {
            if (orderTerm.term.equals(order))
                return orderTerm;
        }
        return new Value(order);
    }

    /**
     * An order value that is not one of the fixed orders.
     */
    private static final class Value implements Term, Serializable {

        /**
         * Value has no null check of its own, because of() has already returned before reaching it
         * for a null order.
         */
        private final String term;

        Value(String term) {
            this.term = term;
        }

        @Override
        public String getTerm() {
            return term;
        }

        @Override
        public String getType() {
            return MediaQueryFilter.ORDER;
        }
    }

}

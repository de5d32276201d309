/*
 * Builds a start-interval term from two instants, given either as epoch milliseconds or as Joda
 * DateTimes, and fixes the term's text at construction.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * Start-time interval term: media starting in [from, to), sent as "<fromEpochMs> <toEpochMs>".
 */
public class IntervalTerm implements Term, Serializable {

    public final String term;

    public IntervalTerm(long fromMillis, long toMillis) {
        // For example, from 1000 and to 5000 give the term "1000 5000", and the order of the two
        // bounds is not checked.
        this.term = fromMillis + " " + toMillis;
    }

    public static IntervalTerm of(long fromMillis, long toMillis) {
        return new IntervalTerm(fromMillis, toMillis);
    }

    public static IntervalTerm of(DateTime from, DateTime to) {
        // The DateTime overload throws NullPointerException for a null bound before reading any
        // millis.
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        return new IntervalTerm(from.getMillis(), to.getMillis());
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return MediaQueryFilter.START_INTERVAL;
    }

}

/*
 * Makes an "ongoing" term from one instant, given as epoch milliseconds, as a Joda DateTime or as
 * the current time.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Preconditions;

import org.joda.time.DateTime;

import java.io.Serializable;

/**
 * Ongoing term: programs running at an instant, sent as its epoch milliseconds.
 */
public class OngoingTerm implements Term, Serializable {

    public final String term;

    public OngoingTerm(long atMillis) {
        // For example, 1500 becomes the term "1500".
        this.term = String.valueOf(atMillis);
    }

    public static OngoingTerm of(DateTime at) {
        Preconditions.checkNotNull(at);
        return new OngoingTerm(at.getMillis());
    }

    public static OngoingTerm now() {
        // now() reads the clock when the term is built, so a term kept for later still names that
        // earlier instant.
        return of(DateTime.now());
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "ongoing";
    }

}

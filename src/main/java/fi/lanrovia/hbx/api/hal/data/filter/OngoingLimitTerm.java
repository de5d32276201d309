/*
 * Formats a per-channel limit and offset into one term of type "ongoing-limit", and the text is
 * fixed when the object is built.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import java.io.Serializable;

/**
 * Limits an ongoing query to limit programs per channel, skipping the first offset ones; sent as
 * "<limit> <offset>".
 */
public class OngoingLimitTerm implements Term, Serializable {

    public final String term;

    public OngoingLimitTerm(int limit, int offset) {
        // of(3, 6) gives "3 6", and negative numbers pass through unchanged with their minus sign.
        this.term = limit + " " + offset;
    }

    public static OngoingLimitTerm of(int limit, int offset) {
        return new OngoingLimitTerm(limit, offset);
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "ongoing-limit";
    }

}

/*
 * Lists media usage kinds as filter terms of type "usage", each constant carrying a short code
 * that is its term value, and converts a code back to its constant.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

@SuppressWarnings("unused")
public enum MediaUsageTerm implements Term {

    PROGRAM("pr"), CHANNEL("ch"), RECORDING("rc"), CATEGORY("ct"), VOD("vd");

    public final String code;

    private MediaUsageTerm(String symbolicName) {
        code = symbolicName;
    }

    @Override
    public String getType() {
        return "usage";
    }

    @Override
    public String getTerm() {
        return code;
    }

    @Override
    public String toString() {
        // Prints type and code joined by a colon, so PROGRAM gives usage:pr.
        return getType() + ":" + getTerm();
    }

    /**
     * Null and unknown codes give an absent value; matching is exact and case-sensitive, so "PR"
     * is not recognised.
     */
    public static Optional<MediaUsageTerm> fromString(String code) {
        if (code == null) return Optional.<MediaUsageTerm>absent();
        MediaUsageTerm result;
        switch (code) {
            case "pr":
                result = PROGRAM;
                break;
            case "ch":
                result = CHANNEL;
                break;
            case "rc":
                result = RECORDING;
                break;
            case "vd":
                result = VOD;
                break;
            case "ct":
                result = CATEGORY;
                break;
            default:
                return Optional.<MediaUsageTerm>absent();
        }
        return Optional.of(result);
    }

}

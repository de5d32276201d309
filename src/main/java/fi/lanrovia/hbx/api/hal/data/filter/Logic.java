package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

/**
 * Clause kinds for combining filter terms, each carrying its string form, with a parser that maps
 * that string back to the enum.
 */
public enum Logic {

    SHOULD("should"),
    MUST("must"),
    MUST_NOT("must-not");

    public String value;

    Logic(String value) {
        this.value = value;
    }

    public static Optional<Logic> fromString(String value) {
        // An unknown string gives absent; a null value makes the string switch throw
        // NullPointerException.
        switch (value) {
            case "should":
                return Optional.of(Logic.SHOULD);
            case "must":
                return Optional.of(Logic.MUST);
            case "must-not":
                return Optional.of(Logic.MUST_NOT);
            default:
                return Optional.absent();
        }
    }

    public String getLogic() {
        return value;
    }

    @Override
    public String toString() {
        // Concatenation therefore yields should, must or must-not rather than the constant name.
        return getLogic();
    }

}

/*
 * Category depth levels 0 to 4 as filter terms of type category-level, ordered from content
 * provider down to sub-collection, with a parser from the digit string.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import com.google.common.base.Optional;

public enum MediaCategoryLevelTerm implements Term {

    CONTENT_PROVIDER("0"),
    GENRE("1"),
    GENERAL("2"),
    COLLECTION("3"),
    SUB_COLLECTION("4");

    public final String term;

    MediaCategoryLevelTerm(String term) {
        this.term = term;
    }

    public static Optional<MediaCategoryLevelTerm> fromString(String value) {
        // Null, and any string other than the five digits (for example "5" or " 1"), gives absent.
        if (value == null) {
            return Optional.absent();
        } else {
            switch (value) {
                case "0":
                    return Optional.of(CONTENT_PROVIDER);
                case "1":
                    return Optional.of(GENRE);
                case "2":
                    return Optional.of(GENERAL);
                case "3":
                    return Optional.of(COLLECTION);
                case "4":
                    return Optional.of(SUB_COLLECTION);
                default:
                    return Optional.absent();
            }
        }
    }

    @Override
    public String getTerm() {
        return term;
    }

    @Override
    public String getType() {
        return "category-level";
    }

    @Override
    public String toString() {
        // Type and term are joined by a colon, so GENRE prints category-level:1.
        return getType() + ":" + getTerm();
    }

}

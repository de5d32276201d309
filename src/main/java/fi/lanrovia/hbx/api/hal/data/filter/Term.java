/*
 * Every filter value implements this pair of strings, a type and a term.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * One query term: MediaQueryFilter sends it as {"type": getType(), "term": getTerm()}.
 */
public interface Term {

    String getTerm();

    String getType();

}

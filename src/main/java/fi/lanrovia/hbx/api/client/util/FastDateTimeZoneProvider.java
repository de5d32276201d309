package fi.lanrovia.hbx.api.client.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 * Zone provider backed by java.util.TimeZone that turns every zone into a fixed offset.
 */
public class FastDateTimeZoneProvider implements Provider {

    // The available zones.
    public static final Set<String> AVAILABLE_IDS = new HashSet<>();

    // Initialize the available ids once only.
    static {
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    @Override
    public DateTimeZone getZone(String id) {
        // As we are only using fixed offsets, always use UTC as a default where
        // the requested id cannot be found.
        if (id == null) {
            return DateTimeZone.UTC;
        }

        // An unknown id gives the GMT zone here, not null, so it resolves to a zero offset.
        final TimeZone timeZone = TimeZone.getTimeZone(id);
        if (timeZone == null) {
            return DateTimeZone.UTC;
        }

        // The offset is fixed at the moment of lookup; a later change in daylight time is not
        // reflected in the returned zone.
        final int raw = timeZone.getRawOffset();

        // Add the DST savings if daylight time is in effect right now.
        return DateTimeZone.forOffsetMillis(timeZone.inDaylightTime(new Date()) ? raw + timeZone.getDSTSavings() : raw);
    }
}

package app.beans.delegates;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;

import java.util.Date;

/**
 * This is to properly store date values, by their time in milliseconds.
 */
public class DatePersistenceDelegate extends DefaultPersistenceDelegate {

    /**
     * The instance is rebuilt through the Date(long) constructor, so only the millisecond value is
     * written; 0 gives the epoch.
     */
    @Override
    public Expression instantiate(Object oldInstance, Encoder out) {
        Date date = (Date) oldInstance;
        return new Expression(date, date.getClass(), "new", new Object[] { date.getTime() });
    }
}

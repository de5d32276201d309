/*
 * Writes the encoder statements that rebuild a map entry by entry, after the default bean
 * initialization. For each key it reads the original value and writes that read so the encoder
 * holds a copy. It then reads the same key from the map being rebuilt and writes a put only where
 * the two differ. Failures go to the encoder's exception listener per key, and iteration
 * continues.
 */
package app.beans.delegates;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;
import com.googlecode.openbeans.PersistenceDelegate;
import com.googlecode.openbeans.Statement;

import java.util.Map;
import java.util.Set;

/**
 * This is to properly store map values.
 */
public class MapPersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    public void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
        // The superclass handles the default bean state before any entries are written.
        super.initialize(type, oldInstance, newInstance, out);

        Map oldMap = (Map) oldInstance;
        Set oldSet = oldMap.keySet();

        // Entries are written in the order of the original key set, so the statements follow that
        // map's iteration order.
        for (Object key : oldSet) {
            Expression oldGetExp = new Expression(oldInstance, "get", new Object[] { key });
            try {
                Object oldValue = oldGetExp.getValue();

                out.writeExpression(oldGetExp);

                Object newValue = out.get(oldValue);
                Object oldMapValue = null;
                boolean isODBCalled = true;

                try {
                    // Under the Map contract, a key that is missing from the rebuilt map gives
                    // null, which is handled like a missing value.
                    Expression oldMapGetExp = new Expression(newInstance, "get", new Object[] { key });
                    oldMapValue = oldMapGetExp.getValue();
                } catch (ArrayIndexOutOfBoundsException ignore) {
                }

                Statement addStatement = null;
                // If both the copy and the rebuilt map's value are null, nothing is written; if
                // only the rebuilt value is non-null, put(key, null) overwrites it.
                if (newValue == null) {
                    if (oldMapValue != null) {
                        addStatement = new Statement(oldInstance, "put", new Object[] { key, null });
                    } else {
                        isODBCalled = false;
                    }
                } else {
                    PersistenceDelegate delegate = out.getPersistenceDelegate(newValue.getClass());

                    // If the copy already mutates to the new map's value, the put is skipped.
                    // mutatesTo is protected in openbeans; reflection still asks the element's own delegate.
                    java.lang.reflect.Method mutatesTo = PersistenceDelegate.class.getDeclaredMethod("mutatesTo",
                            Object.class, Object.class);
                    mutatesTo.setAccessible(true);
                    // mutatesTo is called on the delegate of the copy's class, comparing the copy
                    // with the value already in the rebuilt map; true skips the put.
                    if ((Boolean) mutatesTo.invoke(delegate, newValue, oldMapValue)) {
                        isODBCalled = false;
                    } else {
                        // The key and value come from the original map, and the encoder maps them
                        // to their copies.
                        addStatement = new Statement(oldInstance, "put", new Object[] { key, oldValue });
                    }
                }

                if (isODBCalled)    {
                    out.writeStatement(addStatement);
                }
            } catch (Exception exception) {
                // The exception is reported, and the loop continues with the next key.
                out.getExceptionListener().exceptionThrown(exception);
            }
        }
    }
}

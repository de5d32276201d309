/*
 * Writes the encoder statements that rebuild a list element by element, as the initialize step
 * after the list copy exists. For each index it reads the element from the original list and
 * writes that read to the encoder so the encoder holds a copy. It then compares that copy with
 * whatever the list being rebuilt already has at the same index. An add is written only when the
 * two differ. A failure at one index goes to the encoder's exception listener, and the loop moves
 * on to the next index.
 */
package app.beans.delegates;

import com.googlecode.openbeans.DefaultPersistenceDelegate;
import com.googlecode.openbeans.Encoder;
import com.googlecode.openbeans.Expression;
import com.googlecode.openbeans.PersistenceDelegate;
import com.googlecode.openbeans.Statement;

import java.util.List;

/**
 * This is to properly store list values.
 */
public class ListPersistenceDelegate extends DefaultPersistenceDelegate {

    @Override
    public void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
        List oldList = (List) oldInstance;
        int size = oldList.size();

        for (int i = 0; i < size; i++) {
            // The index is boxed to an Integer, and calling getValue runs list.get(i) on the
            // original list by reflection.
            Expression oldGetExp = new Expression(oldInstance, "get", new Object[] { i });
            try {
                Object oldValue = oldGetExp.getValue();

                // Writing the read first registers the element with the encoder, so out.get on the
                // next line can return its copy.
                out.writeExpression(oldGetExp);

                Object newValue = out.get(oldValue);
                Object oldListValue = null;
                boolean isODBCalled = true;

                try {
                    // If the rebuilt list is shorter than the original, get throws, and
                    // oldListValue stays null.
                    Expression oldListGetExp = new Expression(newInstance, "get", new Object[] { i });
                    oldListValue = oldListGetExp.getValue();

                } catch (IndexOutOfBoundsException ignore) {
                }

                // addStatement is null only when isODBCalled is false, so writeStatement below
                // never receives null.
                Statement addStatement = null;
                if (newValue == null) {
                    if (oldListValue != null) {
                        addStatement = new Statement(oldInstance, "add", new Object[] { null });
                    } else {
                        isODBCalled = false;
                    }
                } else {
                    PersistenceDelegate delegate = out.getPersistenceDelegate(newValue.getClass());

                    // If the element's delegate says the copy already mutates to what the new list
                    // holds, no add is written.
                    // mutatesTo is protected in openbeans; reflection still asks the element's own delegate.
                    java.lang.reflect.Method mutatesTo = PersistenceDelegate.class.getDeclaredMethod("mutatesTo",
                            Object.class, Object.class);
                    mutatesTo.setAccessible(true);
                    // Example: an original [x] and an empty rebuilt list give copy(x) against
                    // null; if mutatesTo returns false, add(x) is written.
                    if ((Boolean) mutatesTo.invoke(delegate, newValue, oldListValue)) {
                        isODBCalled = false;
                    } else {
                        // The statement targets the original list and element, and the encoder
                        // maps them to their copies.
                        addStatement = new Statement(oldInstance, "add", new Object[] { oldValue });
                    }
                }

                if (isODBCalled)    {
                    out.writeStatement(addStatement);
                }
            } catch (Exception exception) {
                // The exception is only reported, so one bad element does not stop the remaining
                // indexes.
                out.getExceptionListener().exceptionThrown(exception);
            }
        }
    }
}

package app.hal.joiner;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.theoryinpractise.halbuilder.impl.representations.BaseRepresentation;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The argument to apply is a function that maps each stored value to a string, and the result is
 * those strings deduplicated, sorted and joined.
 */
public class SortedJoinFunction implements Function {

    public final String separator;
    public final Iterable values;

    @Override
    @Nullable
    public Object apply(@Nullable final Object in) {
        @SuppressWarnings("unchecked")
        Function<Object, String> apply = (Function<Object, String>) in;

        Iterable functionedValues = Iterables.transform(values, apply);
        // The hash set drops duplicates, so values mapping to "b", "a" and "b" with separator ","
        // give "a,b".
        Set<String> uniqueValues = Sets.newHashSet(functionedValues);
        // Strings sort by their toString order, with nulls placed first.
        List<String> list = Ordering.usingToString().nullsFirst().sortedCopy(uniqueValues);
        // skipNulls then drops any null, so it never appears in the output.
        return Joiner.on(separator).skipNulls().join(list);
    }

    public SortedJoinFunction(final BaseRepresentation baseRepresentation
            , final String separator, final Iterable values) {
        this.separator = separator;
        this.values = values;
    }
}

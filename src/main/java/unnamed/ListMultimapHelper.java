/*
 * Calls Guava ListMultimap methods but returns the results as plain Collections; get gives a live
 * view that is empty for an absent key, while removeAll and replaceValues return the values the
 * key held before.
 */
package unnamed;

import com.google.common.collect.ListMultimap;

import java.util.Collection;

public abstract class ListMultimapHelper {
    public static Collection get(ListMultimap instance, Object key) {
        return instance.get(key);
    }

    public static Collection removeAll(ListMultimap instance, Object key) {
        return instance.removeAll(key);
    }

    public static Collection replaceValues(ListMultimap instance, Object key, Iterable values) {
        return instance.replaceValues(key, values);
    }
}

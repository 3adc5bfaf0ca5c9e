/*
 * Calls Guava SortedSetMultimap methods, each in a Set-typed and a Collection-typed variant that
 * make the same call. get returns a live sorted view that is empty for an absent key, while
 * removeAll and replaceValues return the values the key held before, in sorted order.
 */
package unnamed;

import com.google.common.collect.SortedSetMultimap;

import java.util.Collection;
import java.util.Set;

public abstract class SortedSetMultimapHelper {
    public static Set getSet(SortedSetMultimap instance, Object key) {
        return instance.get(key);
    }

    public static Collection getCollection(SortedSetMultimap instance, Object key) {
        return instance.get(key);
    }

    public static Set removeAllSet(SortedSetMultimap instance, Object key) {
        return instance.removeAll(key);
    }

    public static Collection removeAllCollection(SortedSetMultimap instance, Object key) {
        return instance.removeAll(key);
    }

    public static Set replaceValuesSet(SortedSetMultimap instance, Object key, Iterable values) {
        return instance.replaceValues(key, values);
    }

    public static Collection replaceValuesCollection(SortedSetMultimap instance, Object key, Iterable values) {
        return instance.replaceValues(key, values);
    }
}

/*
 * Returns a Guava RowSortedTable's row keys and row map, both of which are sorted live views of
 * the table.
 */
package unnamed;

import com.google.common.collect.RowSortedTable;

import java.util.Map;
import java.util.Set;

public abstract class RowSortedTableViews {
    public static Set rowKeySet(RowSortedTable instance) {
        return instance.rowKeySet();
    }

    public static Map rowMap(RowSortedTable instance) {
        return instance.rowMap();
    }
}

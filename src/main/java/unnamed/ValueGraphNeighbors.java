/*
 * Exposes a Guava ValueGraph's predecessor and successor node sets; an unknown node makes either
 * call throw IllegalArgumentException.
 */
package unnamed;

import com.google.common.graph.ValueGraph;

public abstract class ValueGraphNeighbors {
    public static Iterable getPredecessors(ValueGraph instance, Object node) {
        return instance.predecessors(node);
    }

    public static Iterable getSuccessors(ValueGraph instance, Object node) {
        return instance.successors(node);
    }
}

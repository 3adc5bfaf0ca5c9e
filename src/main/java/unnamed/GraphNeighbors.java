/*
 * Exposes a Guava Graph's predecessor and successor node sets; either call throws
 * IllegalArgumentException if node is not in the graph.
 */
package unnamed;

import com.google.common.graph.Graph;

public abstract class GraphNeighbors {
    public static Iterable getPredecessors(Graph instance, Object node) {
        return instance.predecessors(node);
    }

    public static Iterable getSuccessors(Graph instance, Object node) {
        return instance.successors(node);
    }
}

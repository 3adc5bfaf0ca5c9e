/*
 * Exposes a Guava Network's predecessor and successor node sets; an unknown node makes either call
 * throw IllegalArgumentException.
 */
package unnamed;

import com.google.common.graph.Network;

public abstract class NetworkGraphNeighbors {
    public static Iterable getPredecessors(Network instance, Object node) {
        return instance.predecessors(node);
    }

    public static Iterable getSuccessors(Network instance, Object node) {
        return instance.successors(node);
    }
}

/*
 * Represents the logical OR of two predicates; the composition methods build new wrapper objects
 * through PredicateUtils rather than changing this one.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class OrPredicate implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public OrPredicate(final Predicate first, final Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean test(final Object data) {
        // Short-circuits: when first returns true, the result is true and second is not called.
        return PredicateUtils.testOr(this.first, this.second, data);
    }

    @Override
    public Predicate and(Predicate other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return PredicateUtils.or(this, other);
    }
}

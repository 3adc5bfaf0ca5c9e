/*
 * Represents the logical AND of two predicates; and, negate and or build new wrapper objects
 * through PredicateUtils, so compound conditions form a tree that is evaluated on each test call.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class AndPredicate implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public AndPredicate(final Predicate first, final Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean test(final Object data) {
        // Short-circuits: when first returns false, second is not called and the result is false.
        return PredicateUtils.testAnd(this.first, this.second, data);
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

/*
 * Inverts the result of a wrapped predicate; further and, negate and or calls wrap this object
 * again through PredicateUtils.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class NotPredicate implements Predicate {
    public final Predicate predicate;

    public NotPredicate(final Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(final Object data) {
        return PredicateUtils.testNot(this.predicate, data);
    }

    @Override
    public Predicate and(Predicate other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate negate() {
        // Wraps this object again rather than returning predicate, so negating twice tests !!p,
        // which gives the same answer as p.
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return PredicateUtils.or(this, other);
    }
}

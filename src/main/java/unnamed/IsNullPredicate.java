/*
 * Matches only null inputs; PredicateUtils.isEqualTo returns this for a null target, because
 * EqualsPredicate cannot call equals on null.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class IsNullPredicate implements Predicate {
    @Override
    public final boolean test(final Object o) {
        return PredicateUtils.isNull(o);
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

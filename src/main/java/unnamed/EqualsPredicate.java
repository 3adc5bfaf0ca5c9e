/*
 * Matches inputs that are equal to a fixed target, using the target's equals method.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class EqualsPredicate implements Predicate{
    public final Object target;

    public EqualsPredicate(final Object target) {
        this.target = target;
    }

    @Override
    public final boolean test(final Object o) {
        // target must be non-null or this throws NullPointerException; PredicateUtils.isEqualTo
        // sends a null target to IsNullPredicate instead.
        return PredicateUtils.equal(target, o);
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

/*
 * Matches inputs that are equal to a fixed string; and, negate and or build wrappers through
 * PredicateUtils.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class StringEqualsPredicate implements Predicate {

    /**
     * Set at construction. test calls equals on it, so it must be non-null.
     */
    public final String expected;

    public StringEqualsPredicate(final String expected) {
        this.expected = expected;
    }

    @Override
    public final boolean test(final Object data) {
        // A null input passes the cast and gives false, while a non-String non-null input throws
        // ClassCastException.
        return this.expected.equals((String) data);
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

package unnamed;

import androidx.core.util.Predicate;

public final class StringEqualsPredicate implements Predicate {

    /**
     * Set from expected. test calls equals on it, so it must be non-null.
     */
    public final String toBeIgnored;

    public StringEqualsPredicate(final String expected) {
        this.toBeIgnored = expected;
    }

    @Override
    public final boolean test(final Object data) {
        // Non-String input throws ClassCastException, and null input yields false.
        return this.toBeIgnored.equals((String) data);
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

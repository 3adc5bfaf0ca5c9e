/*
 * Adapts IntentSanitizer.Builder.f into a composable predicate over strings, with composition
 * through PredicateUtils.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class StringSanitizerPredicate implements Predicate {
    @Override
    public final boolean test(final Object data) {
        // A non-null input that is not a String throws ClassCastException before f runs.
        return IntentSanitizer.Builder.f((String) data);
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

/*
 * Adapts IntentSanitizer.Builder.o into a composable predicate that accepts any Object without a
 * cast, with and, negate and or built through PredicateUtils.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ObjectSanitizerPredicate implements Predicate {
    @Override
    public final boolean test(final Object data) {
        return IntentSanitizer.Builder.o(data);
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

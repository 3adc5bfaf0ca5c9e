/*
 * Adapts IntentSanitizer.Builder.a into a composable predicate over ComponentName values, with
 * composition delegated to PredicateUtils.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ComponentNameSanitizerPredicate implements Predicate {
    @Override
    public final boolean test(final Object data) {
        // Because the cast comes first, a non-null value of another type throws ClassCastException
        // and never reaches a.
        return IntentSanitizer.Builder.a((ComponentName)data);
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

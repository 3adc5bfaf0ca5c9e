/*
 * Adapts IntentSanitizer.Builder.q into a composable predicate over ClipData, with and, negate and
 * or built through PredicateUtils.
 */
package unnamed;

import android.content.ClipData;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ClipDataSanitizerPredicate implements Predicate {
    @Override
    public final boolean test(final Object data) {
        // The cast throws ClassCastException for any non-null argument that is not ClipData.
        return IntentSanitizer.Builder.q((ClipData)data);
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

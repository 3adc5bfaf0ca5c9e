/*
 * Adapts IntentSanitizer.Builder.m into a composable predicate over Uri values, with composition
 * through PredicateUtils.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriSanitizerPredicate implements Predicate {
    @Override
    public final boolean test(final Object data) {
        // A non-null input that is not a Uri throws ClassCastException at the cast.
        return IntentSanitizer.Builder.m((Uri)data);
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

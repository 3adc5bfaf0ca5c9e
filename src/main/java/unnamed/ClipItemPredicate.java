/*
 * Wraps a java.util.function.Predicate so it can be used where an androidx Predicate over
 * ClipData.Item is expected, with and, negate and or composed through PredicateUtils.
 */
package unnamed;

import android.content.ClipData;

import androidx.core.util.Predicate;

public final class ClipItemPredicate implements Predicate {
    public final java.util.function.Predicate predicate;

    public ClipItemPredicate(final java.util.function.Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(final Object o) {
        // A non-null input that is not a ClipData.Item fails the cast with ClassCastException
        // before the wrapped predicate runs.
        return this.predicate.test((ClipData.Item) o);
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

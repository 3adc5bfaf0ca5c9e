/*
 * Tests a ComponentName against a package name fixed at construction by passing both to
 * IntentSanitizer.Builder.c; and, negate and or build wrappers through PredicateUtils.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ComponentPackagePredicate implements Predicate {

    /**
     * Sent unchanged as the first argument of every c call.
     */
    public final String packageName;

    public ComponentPackagePredicate(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public final boolean test(final Object data) {
        // A non-ComponentName input throws ClassCastException at the cast.
        return IntentSanitizer.Builder.c(this.packageName, (ComponentName) data);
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

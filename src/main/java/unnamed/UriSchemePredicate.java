/*
 * Tests a Uri against a string fixed at construction by passing both to IntentSanitizer.Builder.g;
 * and, negate and or build wrappers through PredicateUtils.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriSchemePredicate implements Predicate {

    /**
     * Sent unchanged as the first argument of every g call.
     */
    public final String uriValue;

    public UriSchemePredicate(final String uriValue){
        this.uriValue = uriValue;
    }

    @Override
    public final boolean test(final Object data) {
        return IntentSanitizer.Builder.g(this.uriValue,(Uri)data);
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

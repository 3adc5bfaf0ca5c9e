/*
 * Holds the shared logic for the predicate wrapper classes: their test methods call the test
 * helpers here, and their and, negate and or methods call the factory helpers, which build
 * AndPredicate, NotPredicate and OrPredicate objects.
 */
package unnamed;

import androidx.core.util.Predicate;

import java.util.Objects;

public abstract class PredicateUtils {

    public static boolean isNull(Object o) {
        return Objects.isNull(o);
    }

    public static boolean equal(Object target, Object o){
        // Throws NullPointerException when target is null; isEqualTo keeps null targets away from
        // this path.
        return target.equals(o);
    }

    public static boolean testAnd(Predicate first, Predicate second, Object data) {
        return first.test(data) && second.test(data);
    }

    public static Predicate and(Predicate predicate, Predicate other) {
        // Rejects a null other with NullPointerException as soon as the wrapper is built, not
        // later at test time.
        Objects.requireNonNull(other);
        return new AndPredicate(predicate, other);
    }

    public static Predicate negate(Predicate predicate) {
        return new NotPredicate(predicate);
    }

    public static Predicate not(Predicate predicate) {
        Objects.requireNonNull(predicate);
        // For the wrappers in this package, negate returns a new NotPredicate.
        return predicate.negate();
    }

    public static boolean testNot(Predicate predicate, Object o) {
        return !predicate.test(o);
    }

    public static boolean testOr(Predicate first, Predicate second, Object o) {
        return first.test(o) || second.test(o);
    }

    public static Predicate or(Predicate predicate, Predicate other) {
        Objects.requireNonNull(other);
        return new OrPredicate(predicate, other);
    }

    public static Predicate isEqualTo(Object target) {
        // isEqualTo(null) gives an IsNullPredicate, while isEqualTo("a") gives an EqualsPredicate
        // matching "a".
        return (target == null)
                ? new IsNullPredicate()
                : new EqualsPredicate(target);
    }
}

package unnamed;

public abstract class CheckedArithmetic {
    public static long addExact(long x, long y) {
        long result = x + y;
        // Overflow when both operands share a sign that the result does not
        if (((x ^ result) & (y ^ result)) < 0) {
            // Example: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE and throws here.
            throw new ArithmeticException();
        }
        return result;
    }
}

// Shim for Fresco 1.5.0, which refers to the old support-library Pools; the AndroidX-only class
// path lacks them. The pool is androidx.core's under the old name.
package android.support.v4.util;

/**
 * Only SynchronizedPool here; the support library also has the Pool interface and SimplePool.
 */
public final class Pools
{
    private Pools()
    {
    }

    public static class SynchronizedPool<T> extends androidx.core.util.Pools.SynchronizedPool<T>
    {
        public SynchronizedPool(int maxPoolSize)
        {
            super(maxPoolSize);
        }
    }
}

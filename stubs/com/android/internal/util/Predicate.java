// Shim for Fresco 1.5.0, whose classes refer to this framework-internal interface; the Android
// framework under Robolectric lacks it. Tells whether a value passes a test.
package com.android.internal.util;

public interface Predicate<T>
{
    boolean apply(T t);
}

/*
 * Creates a DelegateLastClassLoader, which searches the boot classpath, then dexPath, and only
 * then parent; requires API 27.
 */
package unnamed;

import dalvik.system.DelegateLastClassLoader;

public abstract class DelegateClassLoaderFactory {
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }
}

/*
 * Subclasses supply createInstance(args); the no-argument form passes null.
 */
package com.ellefen.util;

public abstract class UtilInstanceCreator<T> {
    public abstract T createInstance(IUtilCacheableArgs args);
    public T createInstance() {
        return(createInstance(null));
    }
}

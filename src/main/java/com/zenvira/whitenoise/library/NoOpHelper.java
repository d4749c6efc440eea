package com.zenvira.whitenoise.library;

/**
 * Abstract holder for a static no-op method; it has no state.
 */
public abstract class NoOpHelper
{
    // Has no effect.
    public static void doNothing() {}
}

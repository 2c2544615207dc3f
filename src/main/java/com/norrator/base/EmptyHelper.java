package com.norrator.base;

/**
 * Provides an initialize hook with an empty body, so calling it does nothing.
 */
public abstract class EmptyHelper {
    public static void initialize() { }
}

package com.norrator.base;

/**
 * An empty abstract class with no members; it contributes only its type.
 */
public abstract class EmptyBase {
}

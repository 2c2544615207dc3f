/*
 * Empty abstract type with no members, so it offers nothing to call.
 */
package com.norrator.base;

public abstract class ReservedTypeH { }

/*
 * Joins two strings with one space, dropping any part that is null, empty or whitespace-only.
 */
package com.norrator.getweatherAPP.report;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class TextJoiner {
    public static final String joinNonBlank(String first, String second){
        Iterable parts = CollectionsKt.listOf(new String[]{first, second});
        Collection nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (part != null && !StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        // A limit of -1 means no truncation; with both parts blank the result is "", and ("晴", "
        // ") gives "晴".
        return CollectionsKt.joinToString(CollectionsKt.toList(nonBlank), " ", "", "", -1, "...", null);
    }
}

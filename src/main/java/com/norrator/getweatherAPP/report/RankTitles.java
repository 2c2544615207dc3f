/*
 * Turns a reporter level into a title and a one-to-five star rating, with five levels per title
 * and five titles, so levels run from 1 to 25.
 */
package com.norrator.getweatherAPP.report;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import kotlin.ranges.RangesKt;

public final class RankTitles {
    public static final RankTitles instance = new RankTitles();

    private static final List titles = CollectionsKt.listOf(new String[]{"天氣特派員", "資深特派員", "金牌特派員", "報天氣達人", "報天氣大師"});

    private RankTitles() {
    }

    private final int clampLevel(int level) {
        return RangesKt.coerceIn(level, 1, titles.size() * 5);
    }

    public final String getTitle(int level) {
        // Level 12 stays 12 after clamping, (12-1)/5 = 2 picks "金牌特派員", and getStarLevel gives
        // (11%5)+1 = 2 stars; levels below 1 act as 1 and levels above 25 act as 25.
        return (String) titles.get((clampLevel(level) - 1) / 5);
    }

    public final String getStars(int level) {
        return StringsKt.repeat("★", getStarLevel(level));
    }

    public final int getStarLevel(int level) {
        return ((clampLevel(level) - 1) % 5) + 1;
    }
}

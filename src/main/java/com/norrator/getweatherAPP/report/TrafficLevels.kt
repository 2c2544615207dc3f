/*
 * Maps road-segment congestion levels to hex line colours. It also decides a segment's travel
 * direction from its name, falling back to a direction code in its id.
 */
package com.norrator.getweatherAPP.report

/** 路段壅塞等級色階與行車方向判斷。 */
object TrafficLevels {
    /** 等級 1（順暢）到 5（嚴重壅塞）與 -1（封閉）的線色；其他值為灰色。 */
    fun levelColor(level: Int): String = when (level) {
        1 -> "#22c55e"
        2 -> "#a3e635"
        3 -> "#facc15"
        4 -> "#f97316"
        5 -> "#ef4444"
        -1 -> "#7f1d1d"
        else -> "#64748b"
    }

    /**
     * 南向／東向（順向）為 true，北向／西向為 false。先看名稱中的「南向／東向／北向／西向」，
     * 再看 id 中的方向碼（如 "-S-"、"-N-"）；都沒有時視為順向。
     */
    fun isForward(name: String, id: String): Boolean {
        when {
            name.contains("南向") || name.contains("東向") -> return true
            name.contains("北向") || name.contains("西向") -> return false
        }
        // The id is uppercased first, so "x_s_1" also gives S. The code must sit between two
        // dashes or underscores.
        val token = Regex("""[-_]([NSEW])[-_]""").find(id.uppercase())?.groupValues?.get(1)
        return token == null || token == "S" || token == "E"
    }
}

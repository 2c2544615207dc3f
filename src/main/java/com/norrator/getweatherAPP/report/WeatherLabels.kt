package com.norrator.getweatherAPP.report

/** 路況文字與事件顏色：行車方向代碼的中文名稱、事件標題對應的圓點顏色。 */
object WeatherLabels {
    private val DIRECTIONS = mapOf(
        "N" to "北向", "S" to "南向", "E" to "東向", "W" to "西向",
        "NS" to "雙向", "EW" to "雙向", "O" to "外環", "I" to "內環"
    )

    // Checked in order; the first keyword found in the title picks the colour
    private val INCIDENT_COLORS = listOf(
        "事故" to "#ef4444",
        "故障" to "#f97316",
        "障礙" to "#f97316",
        "施工" to "#f59e0b",
        "管制" to "#a855f7",
        "封閉" to "#a855f7",
        "壅塞" to "#eab308",
        "回堵" to "#eab308"
    )

    /** "N" → 北向…；未知代碼原樣回傳（空字串仍為空字串）。 */
    fun directionLabel(dir: String): String = DIRECTIONS[dir.trim().uppercase()] ?: dir

    /** 事件標題 → "#rrggbb"；無對應關鍵字時為藍色。 */
    fun incidentColor(title: String?): String {
        val text = title ?: return "#3b82f6"
        return INCIDENT_COLORS.firstOrNull { text.contains(it.first) }?.second ?: "#3b82f6"
    }
}

package com.norrator.getweatherAPP.report

/**
 * 「氣象觀測」卡片用的資料來源抽象介面。
 */
interface ObservationSource {

    /**
     * 圖層名稱
     */
    val name: String

    /**
     * 卡片標題（預設 "即時"）
     */
    val title: String
        get() = "即時"

    /**
     * 是否為即時模式（未選日期且未選時間）
     */
    val isInstant: Boolean

    /**
     * 觀測日期選單期別（昨日～14 日前）。
     * @return 依新到舊排列的 (顯示名 MM/dd, 期別鍵值 yyyyMMdd)
     */
    val recentDates: List<Pair<String, String>> get() {
        // Locale.US keeps digits ASCII so the fixed substring offsets hold.
        val sdf = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        val out = ArrayList<Pair<String, String>>()
        // d runs 1 to 14, giving 14 entries newest first; today is excluded.
        for (d in 1..14) {           // 昨日～14 日前
            // A fresh Calendar per step, so d is subtracted from now rather than accumulated.
            val cal = java.util.Calendar.getInstance()
            cal.add(java.util.Calendar.DAY_OF_MONTH, -d)
            val fc = sdf.format(cal.time)
            // Key yyyyMMdd becomes label MM/dd from offsets 4–6 and 6–8.
            out.add(fc.substring(4, 6) + "/" + fc.substring(6, 8) to fc)
        }
        return out
    }

    /** 依期別鍵值切換資料源 */
    fun setSelected(key: String)

    /** 套用濾鏡文字，由各實作自行決定意義。 */
    fun setFilter(filter: String?)

    /** 手動觸發資料刷新。 */
    fun refresh()

    /** 最近24小時模式時為 true（顯示「即時」chip）。 */
    val isLast24Hours: Boolean

    /** 即時 chip 的文字。 */
    val label: String

    /** 日期標題文字（"最近24小時" 或 "MM/dd"）。 */
    fun getDateLabel(): String

    /**
     * 目前期別的時間項目：first=時間鍵 yyyyMMddHHmm, second=該時間是否有資料。
     */
    val items: List<Pair<String, Boolean>>

    companion object
}

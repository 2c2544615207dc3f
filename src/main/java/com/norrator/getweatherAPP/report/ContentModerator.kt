/*
 * Screens user text locally against category word lists and returns a score with a label. moderate
 * normalizes the text once, then checks the porn, politics, abuse and ad lists in that order, and
 * returns 0 at the first hit. Only when no list hits can a URL lower the score to 50. Each list is
 * read from the SharedPreferences file that storeWords writes, and a stored list replaces the
 * built-in list for its category.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight local content moderation (ad / abuse / porn / politics).
 * Returns: 100=pass, 50=contains URL, 0=blocked.
 */
object ContentModerator {

    private val PORN_WORDS = listOf("約砲", "一夜情", "裸聊", "援交")

    private val AD_WORDS = listOf(
        "加賴", "加line", "賴id", "微信號", "代購", "下單",
        "折扣碼", "優惠碼", "私訊購買", "限時特價"
    )

    private val ABUSE_WORDS = listOf(
        "fuck", "shit", "bitch", "幹你", "幹妳", "他媽的", "白痴", "智障", "去死", "機掰", "靠北"
    )

    private const val PREFS = "local_moderation"

    /**
     * @param conf 100 = passed, 50 = contains URL, 0 = blocked.
     * @param type null when passed; otherwise 廣告導購／不適當言語／色情 etc.
     */
    data class TextResult(
        val conf: Int,
        val type: String?,
        val cat: String? = null // ad/porn/politics/abuse/url
    )

    fun moderate(context: Context, text: String?): TextResult {
        /**
         * Null, empty or whitespace-only text passes with 100 and no type.
         */
        if (text.isNullOrBlank()) return TextResult(100, null)

        val hay = normalize(text)

        // 1) 色情
        if (matchesAny(hay, loadWords(context, "porn", PORN_WORDS)))
            return TextResult(0, "色情", "porn")

        // 2) 政治敏感（預設空；未儲存字詞時不攔截）
        if (matchesAny(hay, loadWords(context, "politics", emptyList())))
            return TextResult(0, "政治敏感", "politics")

        // 3) 不適當言語（預設詞庫，可由已儲存的字詞覆蓋）
        if (matchesAny(hay, loadWords(context, "abuse", ABUSE_WORDS)))
            return TextResult(0, "不適當言語", "abuse")

        // 4) 廣告導購（預設詞庫，可由已儲存的字詞覆蓋）
        if (matchesAny(hay, loadWords(context, "ad", AD_WORDS)))
            return TextResult(0, "廣告導購", "ad")

        // 5) URL：含網址 → 降級為 50（不直接擋）；無網址 → 直接通過。
        if (hay.contains("http") || hay.contains("www."))
            return TextResult(50, "廣告導購（含網址）", "url")

        return TextResult(100, null)
    }

    /** 字詞配置寫入本機（key = ad/porn/politics/abuse，value = JSONArray string）。 */
    fun storeWords(context: Context, json: JSONObject) {
        // Only keys present as arrays are written, and absent keys keep their earlier stored list.
        // If anything throws, apply is never reached and nothing is saved.
        try {
            val ed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            ed.putInt("ver", json.optInt("ver", 0))
            for (k in listOf("ad", "porn", "politics", "abuse")) {
                val arr = json.optJSONArray(k) ?: continue
                ed.putString(k, arr.toString())
            }
            ed.apply()
        } catch (_: Exception) {
            // ignore
        }
    }

    fun getStoredVersion(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("ver", 0)

    /**
     * 大小寫不敏感、忽略空白的子字串比對；字詞與內文都先經過同樣的正規化。
     */
    private fun matchesAny(hay: String, words: List<String>): Boolean {
        // Empty words are skipped because contains("") is always true and would flag every text.
        return words.any { w -> w.isNotEmpty() && hay.contains(normalize(w)) }
    }

    private fun normalize(s: String): String {
        val sb = StringBuilder(s.length)
        for (char in s) {
            val cp = char.code

            // Full-width → ASCII
            val ch = when {
                cp == 0x3000 -> ' '
                cp in 0xFF01..0xFF5E -> (cp - 0xFEE0).toChar()
                else -> char
            }

            // Drop whitespace, compare in lowercase
            if (ch.isWhitespace()) continue

            sb.append(ch.lowercaseChar())
        }
        return sb.toString()
    }

    private fun loadWords(context: Context, key: String, fallback: List<String>): List<String> {
        // A missing key or unparsable JSON yields the fallback. A stored empty array yields an
        // empty list, which turns that category off.
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
            ?: return fallback
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            fallback
        }
    }
}

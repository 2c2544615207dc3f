/*
 * Percent-encodes a URL one char at a time so it can be loaded as given; for example "a b" becomes
 * "a%20b".
 */
package com.norrator.getweatherAPP.report

/** URL 清理：空白與非 ASCII 字元以 UTF-8 百分比編碼，其餘（含 ?&=/% 等保留字元）原樣保留。 */
object UrlCodec {
    fun encode(url: String): String {
        val sb = StringBuilder(url.length)
        for (ch in url) {
            // Space, controls and every char above '~' fall through to the byte-wise branch; "é"
            // gives "%C3%A9".
            if (ch > ' ' && ch <= '~') {
                sb.append(ch)
            } else {
                for (b in ch.toString().toByteArray(Charsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b.toInt() and 0xFF))
                }
            }
        }
        return sb.toString()
    }
}

/*
 * Keeps favourite ids as a string set in the "map_prefs" SharedPreferences under "live_favs",
 * reading from preferences on every call.
 */
package com.norrator.getweatherAPP.report

import android.content.Context

object FavoritesStore {
    private fun getPrefs(context: Context) = context.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
    fun getFavorites(context: Context): Set<String> = getPrefs(context).getStringSet("live_favs", emptySet()) ?: emptySet()
    fun isFavorite(context: Context, id: String) = id in getFavorites(context)
    /**
     * For example, "abc" becomes "sa_abc".
     */
    fun toStorageKey(id: String) = "sa_$id"
    /** 切換收藏，回傳 toggle 後狀態（true=已收藏）。 */
    fun toggleFavorite(context: Context, id: String): Boolean {
        // The set from getStringSet must not be modified, so a copy is edited and written back.
        val set = getFavorites(context).toMutableSet()
        // For example, if "x" is absent it is added and true is returned; if present it is removed
        // and false is returned.
        val fav = if (id in set) { set.remove(id); false } else { set.add(id); true }
        getPrefs(context).edit().putStringSet("live_favs", set).apply()
        return fav
    }
}

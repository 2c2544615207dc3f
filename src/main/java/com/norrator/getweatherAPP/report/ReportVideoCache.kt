/*
 * Builds media source factories that read video through one disk cache shared by the whole
 * process, with the data source behind it used on a cache miss. createCacheFactory takes the
 * application context, gets the shared SimpleCache from getOrCreateCache, and wraps a
 * DefaultDataSource upstream in a CacheDataSource factory. The cache is kept in a volatile field
 * for the life of the process, so every factory uses the same directory and size limit.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

object ReportVideoCache {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; past this total, the least recently used cached
     * content is evicted.
     */
    private val CACHE_SIZE_BYTES = 100 * 1024 * 1024L

    @Volatile private var cache: SimpleCache? = null

    // Lazily creates the shared cache; double-checked so only one instance is ever built.
    private fun getOrCreateCache(context: Context): SimpleCache {
        cache?.let { return it }
        synchronized(this) {
            cache?.let { return it }
            val cacheDir = File(context.cacheDir, "report_video")
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES)
            val databaseProvider = StandaloneDatabaseProvider(context)
            return SimpleCache(cacheDir, evictor, databaseProvider).also { cache = it }
        }
    }

    /**
     * 建立使用共用快取的 MediaSource factory：
     *   - 所有呼叫共用同一個 cache instance
     *   - upstream 用 DefaultDataSource
     *   - flag FLAG_IGNORE_CACHE_ON_ERROR：快取讀取出錯時改走 upstream
     */
    fun createCacheFactory(context: Context, overlay: LoadingOverlay?): DefaultMediaSourceFactory {
        // The cache outlives any one screen, so it is built from the application context and does
        // not hold on to an Activity passed in.
        val appContext = context.applicationContext
        val upstreamFactory = DefaultDataSource.Factory(appContext)
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(getOrCreateCache(appContext))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return DefaultMediaSourceFactory(dataSourceFactory)
    }
}

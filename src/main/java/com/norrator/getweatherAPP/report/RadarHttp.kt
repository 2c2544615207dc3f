/*
 * Holds one lazily built OkHttp client with a 30 MB disk cache in the app cache directory. init
 * must run before fetchBytes, which blocks the calling thread and returns the whole body or
 * throws.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 共用 OkHttp（30MB 有界磁碟快取）。
 */
object RadarHttp {
    @Volatile private var client: OkHttpClient? = null

    fun init(ctx: Context) {
        // Later calls keep the first client, so its cache and timeouts never change.
        if (client != null) return
        client = OkHttpClient.Builder()
            .cache(Cache(File(ctx.applicationContext.cacheDir, "radar_http"), 30L * 1024 * 1024))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** 回傳回應內容；非 2xx 拋錯。 */
    fun fetchBytes(url: String): ByteArray {
        val c = client ?: throw IllegalStateException("RadarHttp 未初始化")
        // FirebasePerfOkHttpClient.execute() 取代 execute() — 記錄網路請求耗時
        FirebasePerfOkHttpClient.execute(c.newCall(Request.Builder().url(ProManager.appendProParam(url)).get().build())).use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            return resp.body?.bytes() ?: throw IOException("空回應 $url")
        }
    }
}

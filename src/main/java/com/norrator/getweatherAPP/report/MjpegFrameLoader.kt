/*
 * Reads an MJPEG HTTP stream, cuts JPEG frames out of it by their FF D8 and FF D9 markers, decodes
 * them on one background thread and hands the bitmaps to onBitmapLoaded on the main thread.
 * startStream and cancelCurrent raise generation. Every read loop, retry, decode and delivery
 * carries the generation it started with and stops once the two differ. When a response ends,
 * postStatus schedules the next connection on the main handler until five minutes after
 * startStream. pendingFrame is a one-slot handoff between the reader and the decoder.
 */
package com.norrator.getweatherAPP.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * MJPEG 影格載入器：以背景執行緒讀取串流 → JPEG 解碼 → 丟主執行緒指定回呼。
 *  - 單槽最新影格覆蓋：解碼跟不上時丟舊幀，不堆積。
 *  - 開始 5 分鐘後不再重連、失敗退避重試；每次換 URL/清除重啟自增 generation 讓舊串流作廢。
 */
class MjpegFrameLoader(
    private val onBitmapLoaded: (Bitmap) -> Unit,
    private val onStatusChanged: (Boolean) -> Unit
) {
    /**
     * A stall of more than 30 s between reads throws inside the read loop and ends that
     * connection.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    private val decodeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Non-null while a queued decode task has not yet taken its bytes.
     */
    private val pendingFrame = AtomicReference<ByteArray?>()
    private var url: String = ""
    /**
     * Changed on the caller's thread but read on the OkHttp and decode threads.
     */
    @Volatile private var generation = 0
    private var startedAt = 0L
    private var activeCall: Call? = null

    /** 換 URL/清除都呼叫：作廢舊串流，下一輪 post 自動從舊 URL 斷開。 */
    fun cancelCurrent() {
        // Raising the generation first makes the read loop, queued retries and pending decodes all
        // see a mismatch and stop.
        generation++
        handler.removeCallbacksAndMessages(null)
        activeCall?.cancel()
        activeCall = null
        pendingFrame.set(null)
    }

    fun shutdown() {
        cancelCurrent()
        // The executor cannot be restarted, so no later stream can decode frames after this.
        decodeExecutor.shutdownNow()
    }

    fun startStream(url: String) {
        cancelCurrent()
        this.url = url
        startedAt = System.currentTimeMillis()
        fetchFrame(generation)
    }

    /** 連上 mjpeg 串流逐幀讀取；結束/失敗再退避後重試。 */
    private fun fetchFrame(gen: Int) {
        // 300_000 ms is five minutes. Only new connections are refused; a stream that is already
        // open keeps reading.
        if (gen != generation || System.currentTimeMillis() - startedAt > 300_000) return
        val call = httpClient.newCall(Request.Builder().url(url).build())
        // Kept so cancelCurrent can cancel it, which makes a blocked read throw into the catch
        // below.
        activeCall = call
        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                postStatus(gen, ok = false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        postStatus(gen, ok = false)
                        return
                    }
                    var gotFrame = false
                    try {
                        val stream = it.body?.byteStream() ?: throw IOException("empty body")
                        val readBuf = ByteArray(16384)
                        val frameBuf = ByteArrayOutputStream()
                        while (gen == generation) {
                            val n = stream.read(readBuf)
                            if (n < 0) break
                            frameBuf.write(readBuf, 0, n)
                            // For example, ten bytes with FF D8 at 0, FF D9 at 6 and FF D8 at 8
                            // yield the frame 0..7 and consumedUpTo 8, and bytes 8..9 carry over
                            // to the next read.
                            val buf = frameBuf.toByteArray()
                            // 一輪讀取取走緩衝內「所有完整 FF D8…FF D9」幀，並記錄消費到哪。
                            var consumedUpTo = 0
                            var search = 0
                            while (true) {
                                val start = findMarker(buf, search, 0xD8)
                                if (start < 0) break
                                val end = findMarker(buf, start + 2, 0xD9)
                                if (end < 0) break
                                consumedUpTo = end + 2
                                submitFrame(buf.copyOfRange(start, consumedUpTo), gen)
                                gotFrame = true
                                search = consumedUpTo
                            }
                            // 已取走的幀整段捨棄，只保留最後未完成幀的前綴供下輪接續（避免緩衝無限堆積）
                            if (consumedUpTo > 0) {
                                val rest = ByteArrayOutputStream()
                                rest.write(buf, consumedUpTo, buf.size - consumedUpTo)
                                frameBuf.reset()
                                frameBuf.write(rest.toByteArray())
                            } else if (frameBuf.size() > 4 * 1024 * 1024) {
                                frameBuf.reset() // 防護：異常資料不讓緩衝無限成長
                            }
                        }
                    } catch (e: Exception) {
                        // 讀取中斷/解析失敗 → 走下方退避重試
                    }
                    // Reached when the stream ends, fails or is cancelled; gotFrame picks the 0.2
                    // s or 5 s delay.
                    postStatus(gen, ok = gotFrame)
                }
            }
        })
    }

    /** 在緩衝 from 起找兩位元組 marker（FF D8 影格起點 / FF D9 影格終點）。 */
    private fun findMarker(buf: ByteArray, from: Int, marker: Int): Int {
        var i = maxOf(from, 0)
        // Stops one short of the end so buf[i + 1] stays in range; buffers under two bytes give
        // -1.
        while (i < buf.size - 1) {
            if ((buf[i].toInt() and 0xFF) == 0xFF && (buf[i + 1].toInt() and 0xFF) == marker) return i
            i++
        }
        return -1
    }

    /** 一次串流結束的狀態：成功收圖→0.2 秒後再連；失敗/異常→5 秒退避。 */
    private fun postStatus(gen: Int, ok: Boolean) {
        handler.post {
            if (gen != generation) return@post
            if (!ok) onStatusChanged(true)
            // The retry keeps this gen, so fetchFrame drops it if a newer stream has started.
            handler.postDelayed({ fetchFrame(gen) }, if (ok) 200L else 5000L)
        }
    }

    /** 單槽覆蓋 + 解碼執行緒：解碼跟不上就丟舊影格，只顯示最新一張。 */
    private fun submitFrame(bytes: ByteArray, gen: Int) {
        // A task is already queued and will decode these newer bytes instead of the overwritten
        // ones.
        if (pendingFrame.getAndSet(bytes) != null) return // 解碼執行緒還沒取走 → 丟幀
        decodeExecutor.execute {
            val frame = pendingFrame.getAndSet(null) ?: return@execute
            if (gen != generation) return@execute // 已切換 URL/停止 → 舊幀作廢
            // Bytes that fail to decode are dropped without any status change.
            val bmp = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return@execute
            handler.post {
                // Checked again because the stream may be cancelled while the decode runs.
                if (gen == generation) {
                    onStatusChanged(false)
                    onBitmapLoaded(bmp)
                }
            }
        }
    }
}

/*
 * Fetches and decodes an image over an instrumented HTTP connection in the caller's context. On
 * the main thread it shows the image only if the view's tag still equals this URL, so a stale load
 * cannot overwrite a reused view.
 */
package com.norrator.getweatherAPP.report

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreviewImage(url: String, iv: ImageView, progress: View) {
    val bitmap = try {
        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        urlConnection.connectTimeout = 10000
        urlConnection.readTimeout = 20000
        val bytes = urlConnection.inputStream.use { it.readBytes() }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        // The view may have been reused for another URL in the meantime
        if (iv.tag != url) return@withContext
        if (bitmap != null) iv.setImageBitmap(bitmap)
        // Runs even when the download or decode failed, but is skipped when the tag no longer
        // matches.
        progress.visibility = View.GONE
    }
}

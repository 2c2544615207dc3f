package com.norrator.getweatherAPP.report

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 非同步下載縮圖並顯示；isAvatar 時裁成圓形頭像。
 * The url is kept in the view's tag, so a recycled view that was re-bound (or whose tag was
 * cleared) meanwhile does not get the old picture. Any network or decode error leaves the view as
 * it is.
 */
internal fun loadThumbInto(iv: ImageView, url: String, isAvatar: Boolean = false) {
    iv.tag = url
    CoroutineScope(Dispatchers.IO).launch {
        val bmp = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        } ?: return@launch
        withContext(Dispatchers.Main) {
            if (iv.tag != url) return@withContext
            if (isAvatar) {
                iv.setImageDrawable(RoundedBitmapDrawableFactory.create(iv.resources, bmp).apply { isCircular = true })
            } else {
                iv.setImageBitmap(bmp)
            }
        }
    }
}

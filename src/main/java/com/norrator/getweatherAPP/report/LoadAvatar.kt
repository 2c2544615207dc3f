/*
 * Downloads the avatar bytes on the caller's coroutine context and decodes them. It then switches
 * to the main dispatcher to set the ImageView, because views may only be touched there.
 */
package com.norrator.getweatherAPP.report

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.norrator.getweatherAPP.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下載頭像並顯示於 ivAvatar；任何失敗皆略過。
 */
internal suspend fun loadAvatar(activity: ProfileEditActivity, url: String) {
        try {
            val bytes = java.net.URL(url).openStream().use { it.readBytes() }
            // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap then
            // clears the image without throwing.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            withContext(Dispatchers.Main) {
                activity.findViewById<ImageView>(R.id.ivAvatar).setImageBitmap(bitmap)
            }
        } catch (_: Exception) {}
    }

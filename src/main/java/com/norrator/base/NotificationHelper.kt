/*
 * Builds notifications and registers notification channels described in JSON. buildNotification
 * assembles one auto-cancelling notification for a given channel id, and it picks the large icon
 * by name through iconResId. registerNotificationChannels creates one channel per JSON entry on
 * Android 8.0 and later. The two methods share no state; the channels created here are the ones a
 * later channelId can name.
 */
package com.norrator.base

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.norrator.getweatherAPP.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONException

object NotificationHelper {
    /**
     * Maps a short icon name to a mipmap resource; any other name falls back to the launcher icon.
     */
    private fun iconResId(iconName: String): Int =
        when (iconName) {
            "dr1" -> R.mipmap.dr1
            "dr2" -> R.mipmap.dr2
            "dr3" -> R.mipmap.dr3
            "dr4" -> R.mipmap.dr4
            "weatherrisk" -> R.mipmap.weatherrisk
            "icon1" -> R.mipmap.icon1
            else -> R.mipmap.ic_launcher
        }

    fun buildNotification(
        context: Context,
        channelId: String?,
        contentTitle: String?,
        contentText: String?,
        intent: PendingIntent?,
        largeIconName: String
    ): Notification {
        // channelId must not be null: the !! throws NullPointerException before anything is built.
        val builder = NotificationCompat.Builder(context.applicationContext, channelId!!)

        builder
            .setSmallIcon(R.mipmap.ic_notification_small)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setLights(Color.GREEN, 5000, 5000)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)

        // Without a PendingIntent the notification still shows, but tapping it opens nothing.
        if (intent != null) {
            builder.setContentIntent(intent)
        }

        // The large icon is decoded and attached only on Android 12 (API 31) and later; older
        // devices show only the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, iconResId(largeIconName)))
        }

        return builder.build()
    }

    fun registerNotificationChannels(context: Context, notifications: JSONArray) {
        var channel: NotificationChannel
        Logger.info("NotificationHelper", "registerNotificationChannels invoked!!")
        // Below Android 8.0 the method does nothing, since channels do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (i in 0 until notifications.length()) {
                // A missing or mistyped id, name or importance throws JSONException for that entry
                // only; it is reported to Crashlytics and the loop moves on to the next index.
                try {
                    val channelJson = notifications.getJSONObject(i)
                    val channelId = channelJson.getString("id")
                    val channelName = channelJson.getString("name")
                    val importance = channelJson.getInt("importance")

                    Logger.info("NotificationHelper", ">>>$channelId/$channelName/$importance<<<")
                    channel = NotificationChannel(channelId, channelName, importance)
                    channel.enableLights(true)
                    channel.setLightColor(Color.BLUE)
                    channel.enableVibration(true)
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                    // Vibration pattern: wait 0 ms, vibrate 250 ms, pause 100 ms, vibrate 250 ms.
                    channel.setVibrationPattern(longArrayOf(0, 250, 100, 250))
                    notificationManager.createNotificationChannel(channel)
                } catch (e: JSONException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }
}

/*
 * Registers for the default magnetic field sensor, keeps at most one sample every 250 ms, computes
 * the field strength and derives an effective accuracy level. Both sensor callbacks write the
 * shared accuracy, field and streak state and then call updateLevel, which notifies the listener
 * only when the level changes. updateLevel also refreshes the calibration dialog's two TextViews.
 * Call start before any readings arrive; stop unregisters and resets the level to -1. show can be
 * called at any time, and the dialog reads the current state as it opens.
 */
package com.norrator.getweatherAPP

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.math.sqrt

/**
 * 電子羅盤（TYPE_MAGNETIC_FIELD）校準狀態監聽器。
 *
 * - 依感測器回報的準確度給出等級，並透過 [LevelListener] 通知呼叫端
 * - 場強連續 3 次超出 [20, 80] µT 時降級：超出 [10, 100] µT 判為不可靠，否則最多為「低」
 * - 校準說明對話框由呼叫端透過 show(activity) 開啟，開啟期間即時顯示準確度與場強
 *
 * 等級：3=高、2=中、1=低、0=不可靠、-1=未啟用 / 尚未回報
 */
class CompassCalibrator(private val listener: LevelListener?) : SensorEventListener {

    fun interface LevelListener {
        /** level: 0=不可靠, 1=低, 2=中, 3=高, -1=未啟用 */
        fun onLevelChanged(level: Int)
    }

    /**
     * A non-null value means start has already run, so a second start returns early; stop clears
     * it so start can register again.
     */
    private var sensorManager: SensorManager? = null
    private var level: Int = -1
    private var accuracy: Int = -1
    private var fieldMicroTesla: Float = -1f
    /** 連續「超出場強正常範圍」次數；達門檻後等級最多只給「低」（過濾單次雜訊 spike） */
    private var outOfRangeStreak: Int = 0
    /**
     * Starts at 0, so the first event always passes the 250 ms gate.
     */
    private var lastSampleMs: Long = 0L

    private var dialog: AlertDialog? = null
    private var dialogAccuracyTv: TextView? = null
    private var dialogFieldTv: TextView? = null

    fun getLevel(): Int = level

    /** 開始監聽；使用 SENSOR_DELAY_UI，校準狀態不需要即時性 */
    fun start(context: Context) {
        // sensorManager is set even when the device has no magnetometer, so later start calls
        // return here without registering.
        if (sensorManager != null) return
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager = sm
        val mag = sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ?: return
        sm.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI)
    }

    /** 停止監聽 & 釋放資源 */
    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        accuracy = -1
        fieldMicroTesla = -1f
        outOfRangeStreak = 0
        level = -1
    }

    // region SensorEventListener
    override fun onAccuracyChanged(sensor: Sensor?, newAccuracy: Int) {
        // This can arrive before any sample; the level then follows this accuracy directly until
        // the streak reaches 3.
        accuracy = newAccuracy
        updateLevel()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = System.currentTimeMillis()
        // A dropped event is ignored entirely, including its accuracy.
        if (now - lastSampleMs < 250) return  // 限制最多 4 Hz
        lastSampleMs = now
        accuracy = event.accuracy
        val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
        // Example: values (30, 0, 40) give 50 µT, which is inside the normal range and resets the
        // streak.
        fieldMicroTesla = sqrt(x * x + y * y + z * z)
        // 場強在 [20, 80] µT 才算正常；連續超出時累加次數，回到範圍內即歸零
        outOfRangeStreak = if (fieldMicroTesla < 20f || fieldMicroTesla > 80f) {
            outOfRangeStreak + 1
        } else {
            0
        }
        updateLevel()
    }
    // endregion

    private fun updateLevel() {
        // 預設直接採用感測器回報的準確度（3=高；2=中；1=低；0=不可靠；-1=尚未回報）
        var effective = accuracy
        // 場強連續 ≥ 3 次異常：超出 [10, 100] µT 判為不可靠，否則最多只給「低」
        if (outOfRangeStreak >= 3) {
            // Example: streak 3, accuracy 3 and 90 µT give 1; the same streak at 105 µT gives 0.
            effective = if (fieldMicroTesla < 10f || fieldMicroTesla > 100f) {
                0
            } else {
                // An accuracy not yet reported (-1) becomes 1 here; higher accuracies are capped
                // at 1.
                minOf(if (effective < 0) 1 else effective, 1)
            }
        }
        // Repeated values are suppressed, so the log and the listener fire only on a real change.
        if (effective != level) {
            level = effective
            android.util.Log.d(
                "CompassCal",
                "effective=$effective accuracy=$accuracy field=${fieldMicroTesla}uT streak=$outOfRangeStreak"
            )
            listener?.onLevelChanged(effective)
        }
        // This runs even when the level is unchanged, so the field text updates on every accepted
        // sample.
        refreshDialogUi()
    }

    /**
     * 開啟校準說明對話框，並即時顯示感測器準確度與場強。
     * 對話框已顯示時不重複開啟。
     */
    fun show(activity: Activity) {
        if (dialog?.isShowing == true) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_compass_calibrate, null)
        dialogAccuracyTv = view.findViewById(R.id.tvCalAccuracy)
        dialogFieldTv = view.findViewById(R.id.tvCalField)

        dialog = AlertDialog.Builder(activity)
            .setTitle("校準數位羅盤")
            .setView(view)
            .setPositiveButton("完成", null)
            .setOnDismissListener {
                // Clearing the views makes refreshDialogUi return early after dismissal, so later
                // sensor callbacks leave the old views alone.
                dialog = null
                dialogAccuracyTv = null
                dialogFieldTv = null
            }
            .show()
        // Fills the dialog from the current state at once instead of waiting for the next event.
        refreshDialogUi()
    }

    private fun refreshDialogUi() {
        val accTv = dialogAccuracyTv ?: return

        val (accuracyLabel, accuracyColor) = when (level) {
            3 -> "高" to 0xFF2E7D32.toInt()
            2 -> "中" to 0xFFF57C00.toInt()
            1 -> "低" to 0xFFD32F2F.toInt()
            0 -> "不可靠" to 0xFFD32F2F.toInt()
            else -> "偵測中…" to 0xFF757575.toInt()
        }
        accTv.text = accuracyLabel
        accTv.setTextColor(accuracyColor)

        val fieldTv = dialogFieldTv ?: return
        // -1f means no sample since construction or the last stop.
        if (fieldMicroTesla < 0f) {
            fieldTv.text = "—"
            fieldTv.setTextColor(0xFF757575.toInt())
        } else {
            // Uses zero decimals and Locale.US, so 49.6 shows as "50 µT".
            fieldTv.text = "%.0f µT".format(Locale.US, fieldMicroTesla)
            fieldTv.setTextColor(when {
                // Uses the same 20–80 µT bounds as the streak, but colours each sample at once
                // rather than after 3.
                fieldMicroTesla < 20f || fieldMicroTesla > 80f -> 0xFFD32F2F.toInt()  // 異常
                else -> 0xFF2E7D32.toInt()  // 正常
            })
        }
    }
}

package com.norrator.getweatherAPP.report

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.cos

/**
 * 讓 TextView 在兩個顏色間來回（或循環指定次數）。
 *
 * 使用範例：
 * ```kotlin
 * TextColorAnimator.startColorPulse(myTv, Color.RED, Color.BLUE, ValueAnimator.INFINITE)
 * ```
 */
object TextColorAnimator {
    /**
     * 讓 [tv] 的文字在 [fromColor] 與 [toColor] 間平滑地變換。
     *
     * @param tv            目標 TextView
     * @param fromColor     起始顏色
     * @param toColor       目標顏色
     * @param repeatCount   重複次數，-1 代表無限循環
     * @param durationMs    一次來回的動畫時間（毫秒），預設 2000ms
     * @return              已啟動的 ValueAnimator（可在需要時取消）
     */
    fun startColorPulse(
        tv: TextView,
        fromColor: Int,
        toColor: Int,
        repeatCount: Int,
        durationMs: Long = 2000L
    ): ValueAnimator {
        // One evaluator reused for every frame of this animator.
        val evaluator = ArgbEvaluator()

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            // Android counts extra runs, so repeatCount 3 becomes 2 repeats, giving 3 pulses in
            // total; 0 runs once and negative means infinite.
            this.repeatCount = if (repeatCount < 0) ValueAnimator.INFINITE else maxOf(repeatCount - 1, 0)
            addUpdateListener { updateTextColor(tv, evaluator, fromColor, toColor, it) }

            // 動畫結束後復原顏色 (適用於 repeatCount 指定次數的情形)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    tv.setTextColor(fromColor)
                }

                // Android also calls onAnimationEnd after a cancel, so fromColor is set twice.
                override fun onAnimationCancel(animation: Animator) {
                    tv.setTextColor(fromColor)
                }
            })
        }

        animator.start()
        return animator
    }

    /** 更新文字顏色 */
    private fun updateTextColor(
        tv: TextView,
        evaluator: ArgbEvaluator,
        fromColor: Int,
        toColor: Int,
        va: ValueAnimator
    ) {
        val fraction = va.animatedValue as Float            // 0f → 1f
        // 關鍵行：把 fraction 經過餘弦函式變換成「先去再回」的 0‒1‒0 曲線
        val appliedFraction = (0.5 - cos((fraction * PI * 2))/2).toFloat()
        val color = evaluator.evaluate(appliedFraction, fromColor, toColor) as Int
        tv.setTextColor(color)
    }
}

/*
 * Shows a timed hint over a map. A ring blinks around a legend view, a tappable white bubble with
 * an upward tip sits below it, and the anchor TextView's text colour pulses. `maybeShow` gates
 * display on SharedPreferences: never after the done flag is set, and otherwise at most once per
 * 48 hours. `showBubble` adds the views to the CoordinatorLayout, starts the animators and
 * registers a pre-draw listener on the legend that re-aligns both views before every frame.
 * Tapping, the 7-second timeout and a hidden legend all end in `dismiss`, which tears down the
 * views, listener, animators and anchor colour. A non-null `bubbleContainer` is the only signal
 * that the hint is showing.
 */
package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.norrator.getweatherAPP.R
import kotlin.math.sin

/**
 * 颱風路徑比較提示：圖例外圍閃爍光環 + 圖例下方白底泡泡（尖角指向上方）。
 * 點泡泡 = 關閉提示並觸發回呼。
 * 顯示頻率：第一次 + 之後每 48h；markDoneAndHide 後不再顯示。
 */
class PathHintOverlay(
  private val activity: Activity,
  private val root: CoordinatorLayout,
  private val legend: View,
) {
  /**
   * The last-shown time and the done flag are stored under the keys in the companion object.
   */
  private val prefs = activity.getSharedPreferences("map_prefs", Context.MODE_PRIVATE)
  private val density = activity.resources.displayMetrics.density

  private var bubbleContainer: View? = null
  private var ringView: View? = null
  private var anchorButton: TextView? = null
  private var preDrawListener: android.view.ViewTreeObserver.OnPreDrawListener? = null
  /**
   * Tracked so that `dismiss` and `attachAnchor` can cancel running animations.
   */
  private val animators = mutableListOf<ValueAnimator>()
  private var onTapCallback: (() -> Unit)? = null
  private var hintKind: String = "first"
  /**
   * Kept as a single instance so `dismiss` can cancel the pending timeout with `removeCallbacks`.
   */
  private val hideAfterDelay = Runnable { dismiss(animate = true) }

  /**
   * Truncates toward zero. For example, at density 2.75, `dp(4)` gives 11.
   */
  private fun dp(v: Int) = (v * density).toInt()

  fun isShowing() = bubbleContainer != null

  fun setOnTapCallback(callback: (() -> Unit)?) {
    onTapCallback = callback
  }

  fun maybeShow(typhoonCount: Int, newButton: TextView, forceHide: Boolean) {
    // While the hint is already showing, only the colour pulse moves to the new button. The
    // preference checks and the analytics event are skipped.
    if (isShowing()) {
      attachAnchor(newButton)
      return
    }
    if (typhoonCount <= 0) return
    // 重置開關開啟時，清除提示紀錄並重新顯示。
    if (shouldResetHints()) {
      prefs.edit().remove(PREF_LAST_HINT).remove(PREF_HINT_DONE).apply()
    } else if (prefs.getBoolean(PREF_HINT_DONE, false)) {
      return
    } else if (forceHide) {
      markDoneAndHide()
      return
    } else {
      // The default of 0 lets the first call pass. Shown at time T, a call at T+47h returns here,
      // and a call at T+48h shows the hint again.
      val last = prefs.getLong(PREF_LAST_HINT, 0)
      if (System.currentTimeMillis() - last < REFIRE_INTERVAL_MS) return
    }
    // Written before showing, so the 48-hour window counts from display time.
    prefs.edit().putLong(PREF_LAST_HINT, System.currentTimeMillis()).apply()
    hintKind = if (typhoonCount > 1) "multi" else "first"
    val message = if (typhoonCount > 1) {
      "有 $typhoonCount 個颱風，加入模式路徑比較走向"
    } else {
      "可加入日本氣象廳與 AI 模式路徑一起比較"
    }
    showBubble(newButton, message)
    AnalyticsLogger.logEvent(activity, "gate_hint_show", mapOf("kind" to hintKind))
  }

  fun dismiss(animate: Boolean) {
    val bubble = bubbleContainer ?: return
    val ring = ringView
    // Fields are cleared before teardown, so a re-entrant call, such as `updatePosition` during
    // removal, returns early at the elvis check.
    bubbleContainer = null
    ringView = null
    root.removeCallbacks(hideAfterDelay)
    animators.forEach { it.cancel() }
    animators.clear()
    preDrawListener?.let { legend.viewTreeObserver.removeOnPreDrawListener(it) }
    preDrawListener = null
    // 還原方框文字顏色
    anchorButton?.setTextColor(COLOR_ANCHOR_TEXT)
    anchorButton = null
    val removeViews = Runnable {
      root.removeView(bubble)
      if (ring != null) root.removeView(ring)
    }
    if (animate) {
      // The end action removes both views after the bubble's fade. The ring's fade runs in
      // parallel and has no end action of its own.
      bubble.animate().alpha(0f).setDuration(250).withEndAction(removeViews).start()
      ring?.animate()?.alpha(0f)?.setDuration(250)?.start()
    } else {
      removeViews.run()
    }
  }

  /**
   * Can be called while nothing is showing. The flag is written only once.
   */
  fun markDoneAndHide() {
    if (!prefs.getBoolean(PREF_HINT_DONE, false)) {
      prefs.edit().putBoolean(PREF_HINT_DONE, true).apply()
    }
    if (isShowing()) dismiss(animate = true)
  }

  /**
   * Returns false, so `maybeShow` always uses the done-flag and interval checks.
   */
  fun shouldResetHints(): Boolean = false

  private fun showBubble(anchor: TextView, message: String) {
    anchorButton = anchor

    // 光環（範圍含圖例 legend）
    ringView = View(activity).apply {
      background = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        cornerRadius = 14 * density
        setStroke(dp(4), 0x73FF1744)
      }
      isClickable = false
      // Starts invisible. The blink animator drives the alpha from here.
      alpha = 0f
      // Starts at zero size. `updatePosition` sizes the ring and places it by translation from the
      // root's top-start.
      layoutParams = CoordinatorLayout.LayoutParams(0, 0).apply { gravity = Gravity.TOP or Gravity.START }
    }

    // 小尖角（指向上方）
    val tip = View(activity).apply {
      background = GradientDrawable().apply { setColor(0xF7FFFFFF.toInt()) }
      // A square rotated 45 degrees shows a corner above the bubble. The bubble's 7dp top margin
      // lets the tip overlap its top edge.
      this.rotation = 45f
      layoutParams = FrameLayout.LayoutParams(dp(12), dp(12)).apply {
        leftMargin = dp(18); topMargin = dp(1)
      }
    }

    // 白底黑字圓角泡泡
    val bubble = TextView(activity).apply {
      text = "  $message"
      textSize = 13f
      setTextColor(Color.BLACK)
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      maxLines = 2
      maxWidth = activity.resources.displayMetrics.widthPixels - dp(24)
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), dp(9), dp(14), dp(9))
      background = GradientDrawable().apply {
        setColor(0xF7FFFFFF.toInt())
        cornerRadius = 10 * density
      }
      elevation = 4 * density
      // 內建 touch app 圖示（手指點觸）
      val handIcon = ContextCompat.getDrawable(activity, R.drawable.ic_touch_app)?.mutate()
      if (handIcon != null) {
        handIcon.setTint(Color.BLACK)
        // `setCompoundDrawables` uses the bounds set here, so they must be set before the call.
        handIcon.setBounds(0, 0, dp(20), dp(20))
        setCompoundDrawables(handIcon, null, null, null)
      }
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(7) }
    }

    bubbleContainer = FrameLayout(activity).apply {
      addView(bubble)
      // The tip is added after the bubble so it draws on top of the bubble's edge.
      addView(tip)
      layoutParams = CoordinatorLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { gravity = Gravity.TOP or Gravity.START }
      setOnClickListener { onBubbleClick(it) }
    }

    root.addView(ringView)
    root.addView(bubbleContainer)

    val listener = android.view.ViewTreeObserver.OnPreDrawListener {
      // Returning true lets the frame draw. Position is recomputed on every frame while the
      // listener is registered.
      updatePosition(); true
    }
    preDrawListener = listener
    legend.viewTreeObserver.addOnPreDrawListener(listener)
    updatePosition()

    // 光環三次閃爍（alpha 正弦波）+ 按鈕文字顏色脈衝
    val blink = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 2000; repeatCount = 2
      // With t running from 0 to 1, `sin(tπ)` takes the alpha 0→1→0 over 2 s. `repeatCount` 2
      // gives three blinks, or 6 s in all.
      addUpdateListener { val t = it.animatedValue as Float; ringView?.alpha = sin(t * Math.PI).toFloat() }
    }
    blink.start()
    animators.add(blink)
    animators.add(TextColorAnimator.startColorPulse(anchor, COLOR_ANCHOR_TEXT, COLOR_FLASH, Color.WHITE))
    // The timeout falls after the three 2-second blinks end.
    root.postDelayed(hideAfterDelay, 7000)
  }

  // 光環框住圖例，泡泡置於圖例下方；圖例不可見時直接移除提示
  private fun updatePosition() {
    val ring = ringView ?: return
    val bubble = bubbleContainer ?: return
    if (legend.visibility != View.VISIBLE || legend.width == 0) {
      // This can run inside the pre-draw callback. `dismiss` unregisters the listener, so it stops
      // firing.
      dismiss(animate = false); return
    }
    val lx = legend.x
    val ly = legend.y
    // The ring extends 4dp past the legend on each side. A 100×40 px legend at density 2 gives a
    // 116×56 ring offset by −8 px.
    val ringW = legend.width + dp(8)
    val ringH = legend.height + dp(8)
    val ringLp = ring.layoutParams as CoordinatorLayout.LayoutParams
    // Layout params are reassigned only when the size changes, which avoids a relayout on every
    // frame.
    if (ringLp.width != ringW || ringLp.height != ringH) {
      ringLp.width = ringW; ringLp.height = ringH; ring.layoutParams = ringLp
    }
    // The legend's x/y are relative to its parent and are used directly as offsets from the root's
    // top-start.
    ring.translationX = lx - dp(4)
    ring.translationY = ly - dp(4)
    bubble.translationX = lx
    bubble.translationY = ly + legend.height + dp(10)
  }

  private fun onBubbleClick(view: View) {
    AnalyticsLogger.logEvent(activity, "gate_hint_tap", mapOf("kind" to hintKind))
    // Dismissal comes before the callback, so the callback already sees `isShowing()` as false.
    dismiss(animate = true)
    onTapCallback?.invoke()
  }

  private fun attachAnchor(anchor: TextView) {
    anchorButton?.setTextColor(COLOR_ANCHOR_TEXT)
    anchorButton = anchor
    // Removes and cancels only animators that repeat infinitely. Finite ones, such as the ring
    // blink, keep running. The `let { true }` makes the predicate true once `cancel` has run.
    animators.removeAll { it.repeatCount == ValueAnimator.INFINITE && it.cancel().let { true } }
    animators.add(TextColorAnimator.startColorPulse(anchor, COLOR_ANCHOR_TEXT, COLOR_FLASH, Color.WHITE))
  }

  companion object {
    private const val PREF_LAST_HINT = "TyphoonPathHint_last"
    private const val PREF_HINT_DONE = "TyphoonPathHint_done"
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private const val REFIRE_INTERVAL_MS = 48L * 60 * 60 * 1000
    private const val COLOR_ANCHOR_TEXT = 0xFF90CAF9.toInt()
    private const val COLOR_FLASH = 0xFFFF5252.toInt()
  }
}

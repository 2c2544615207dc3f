/*
 * Shows one weather report post in full: onCreate reads a post id, post code, owner flag and
 * optional local post JSON from the intent, then either binds the local copy or fetches the post
 * through ReportApiClient in lifecycleScope. bindDetail fills the author, meta, tag, map and like
 * views, and for a photo or video post it shows a media frame that swipes between an expanded and
 * a collapsed height, with an ExoPlayer and custom controls for video. A main-thread Handler runs
 * both the half-second progress refresh and the auto-hide of the video controls, and onResume,
 * onPause and onDestroy start, stop and release the player, the map and these callbacks. Likes
 * change the screen first and roll back when the request fails, while the toolbar menu, the report
 * button and the delete option depend on whether the signed-in uid owns the post.
 */
package com.norrator.getweatherAPP.report

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.PlayerView
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class ReportDetailActivity : AppCompatActivity() {

    /**
     * -1 means no id yet: onCreate accepts only positive ids, and loadPost copies the id from the
     * response when this is still not positive.
     */
    private var postId = -1L
    /**
     * When present, the code is the lookup key in loadPost instead of postId.
     */
    private var postCode: String? = null
    /**
     * Starts from the intent extra; bindDetail replaces it with the uid comparison and rebuilds
     * the menu when the two disagree.
     */
    private var isOwner = false
    /**
     * Latest post shown; toggleLike swaps in a copy with the adjusted like count, and
     * updateLikeButton and sharePost read from it.
     */
    private var detail: PostDetail? = null
    private var liked = false
    /**
     * Blocks a second like or unlike request while one is still in flight.
     */
    private var likePending = false
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so that removeCallbacks can cancel an auto-hide scheduled earlier.
     */
    private val hideControlsTask = Runnable { hideControls() }
    /**
     * Starts true, so the first applyLayout gives the media frame the full content height.
     */
    private var expanded = true
    private var hasMedia = false
    private var hasVideo = false
    /**
     * Stays 0 until applyLayout first sees a measured overlay, then keeps that height as the
     * expand target.
     */
    private var overlayHeight = 0
    private var expandAnimator: ValueAnimator? = null
    /**
     * Records an explicit pause so onResume does not restart a video the user stopped.
     */
    private var userPaused = false
    /**
     * True while the seek bar is being dragged; updateProgress then skips, so the tick does not
     * move the thumb under the finger.
     */
    private var seeking = false
    /**
     * Set once MapView.onCreate has run; the lifecycle callbacks forward to the map only after
     * that.
     */
    private var mapInitialized = false

    /**
     * Reposts itself every 500 ms until removed; onPause removes it, and setupPlayer and onResume
     * remove it before posting so only one chain runs.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            updateProgress()
            onProgressTick()
            handler.postDelayed(this, 500)
        }
    }

    /** 每次進度更新時呼叫；目前無額外處理 */
    private fun onProgressTick() {}

    private fun loadPost() {
        lifecycleScope.launch {
            try {
                // A code wins over the numeric id; with no code and postId 42 the key is "42".
                val key = postCode ?: postId.toString()
                val d = ReportApiClient.postDetail(key)
                detail = d
                liked = d.liked
                // A post opened by code alone still has -1 here; taking the server id lets delete,
                // report and the analytics bundle use a real id.
                if (postId <= 0) postId = d.id
                bindDetail(d)
            } catch (e: ApiException) {
                // 404 closes the screen; any other API error stays on screen with its message, or
                // the generic network text when the message is null.
                if (e.status == 404) {
                    Toast.makeText(this@ReportDetailActivity, "貼文不存在或已下架", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@ReportDetailActivity, e.message ?: getString(R.string.report_net_error), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                Toast.makeText(this@ReportDetailActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Used for both server posts and local posts, and may change the owner state, the menu and the
     * media layout.
     */
    private fun bindDetail(d: PostDetail) {
        // An empty uid never counts as owner, even when no one is signed in.
        val nowOwner = d.uid.isNotEmpty() && d.uid == MemberAuthManager.uid
        if (nowOwner != isOwner) {
            isOwner = nowOwner
            setupMenu()
        }
        findViewById<TextView>(R.id.tvNickname).text =
            d.nickname.ifEmpty { "特派員" }
        findViewById<TextView>(R.id.tvLevel).text =
            "${RankTitles.instance.getTitle(d.level)} ${RankTitles.instance.getStars(d.level)}"
        d.avatarUrl?.let { loadThumbInto(findViewById(R.id.ivAvatar), it, isAvatar = true) }

        // createdAt is in seconds and is multiplied by 1000 for the millisecond Date.
        val timeStr = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN)
            .format(Date(d.createdAt * 1000))
        val placeStr = TextJoiner.joinNonBlank(d.district, d.locationName)
        // Empty parts are dropped so no lone separator appears; with no place the line is just the
        // time.
        findViewById<TextView>(R.id.tvMeta).text =
            listOf(timeStr, placeStr).filter { it.isNotEmpty() }.joinToString("・")

        findViewById<TextView>(R.id.tvTags).text =
            listOfNotNull(d.weatherType, d.feeling).joinToString(" / ")

        // Only fields that are present are added; with none, the info line is hidden.
        val moreParts = buildList {
            d.visibility?.let { add("能見度：$it") }
            if (d.phenomena.isNotEmpty()) add("特殊現象：${d.phenomena.joinToString("、")}")
            d.weatherChange?.let { add("天氣變化：$it") }
        }
        findViewById<TextView>(R.id.tvMoreInfo).apply {
            if (moreParts.isEmpty()) visibility = View.GONE
            else {
                text = moreParts.joinToString("　")
                visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.tvContent).text = d.content.orEmpty()

        setMapPrecise(d)
        updateLikeButton()

        val mediaFrame = findViewById<FrameLayout>(R.id.mediaFrame)
        val photoView = findViewById<ImageView>(R.id.ivPhoto)
        val videoContainer = findViewById<View>(R.id.videoContainer)
        // These flags are read later by setExpanded, the tap handler and the like layout.
        hasVideo = !d.videoUrl.isNullOrEmpty()
        hasMedia = hasVideo || !d.photoUrl.isNullOrEmpty()
        // 有媒體時改用媒體區的愛心，隱藏本文讚按鈕
        findViewById<View>(R.id.btnLike).visibility =
            if (hasMedia) View.GONE else View.VISIBLE
        // Runs after the like button's visibility is set, since it decides whether the whole
        // action bar stays visible.
        updateActionBarVisibility()
        // With no media, the return skips the overview, the swipe and applyLayout, so expanded
        // stays true and setExpanded has no effect.
        if (!hasMedia) {
            mediaFrame.visibility = View.GONE
            return
        }
        mediaFrame.visibility = View.VISIBLE
        // A post with both photo and video shows the photo first; the player's first rendered
        // frame hides it.
        if (!d.photoUrl.isNullOrEmpty()) {
            photoView.visibility = View.VISIBLE
            loadImage(photoView, d.photoUrl!!)
        }
        if (hasVideo) {
            videoContainer.visibility = View.VISIBLE
            findViewById<View>(R.id.progressContainer).visibility = View.VISIBLE
            // 留出下方進度條與控制列高度，避免愛心被遮住
            findViewById<View>(R.id.ovLikeBox).apply {
                val lp = layoutParams as FrameLayout.LayoutParams
                // 72 dp turned into pixels, e.g. density 3 gives a 216 px bottom margin.
                lp.bottomMargin = (72 * resources.displayMetrics.density).toInt()
                layoutParams = lp
            }
            setupPlayer(d.videoUrl!!)
        }
        bindOverview(d, timeStr, placeStr)
        setupSwipe(mediaFrame)
        // Posted so the layout pass has given contentArea a height; applyLayout does nothing while
        // that height is 0.
        findViewById<View>(R.id.contentArea).post { applyLayout(animate = false) }
    }

    /** 媒體區上疊的地點、時間與內文 */
    private fun bindOverview(d: PostDetail, timeStr: String, placeStr: String) {
        // The place row is hidden when no district or location name is set.
        findViewById<TextView>(R.id.tvOvPlace).apply {
            text = placeStr
            visibility = if (placeStr.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.tvOvTime).text = timeStr
        findViewById<TextView>(R.id.tvOvContent).apply {
            text = d.content.orEmpty()
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * The map shows only when the post is precise and both coordinates are non-null; otherwise it
     * is hidden.
     */
    private fun setMapPrecise(d: PostDetail) {
        val map = findViewById<MapView>(R.id.mapPrecise)
        val lat = d.lat
        val lng = d.lng
        if (d.precise && lat != null && lng != null) {
            map.visibility = View.VISIBLE
            val pos = LatLng(lat, lng)
            try {
                if (!mapInitialized) {
                    // Initialised only once, so a second bindDetail does not call onCreate on the
                    // map again.
                    map.onCreate(null)
                    // Later pauses, resumes and the destroy are handed on from the activity's own.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) map.onResume()
                    mapInitialized = true
                }
                // The camera centres on the post at zoom 16 and a marker is dropped there once the
                // map is ready.
                map.getMapAsync { googleMap ->
                    googleMap.uiSettings.isMapToolbarEnabled = false
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16f))
                    googleMap.addMarker(MarkerOptions().position(pos))
                }
            } catch (_: Exception) {
                // 地圖無法使用時不影響其餘顯示
            }
        } else {
            map.visibility = View.GONE
        }
    }

    /**
     * Reads the whole image into memory on the IO dispatcher, decodes it, and sets the bitmap back
     * on the main thread; if decoding fails the bitmap is null.
     */
    private fun loadImage(iv: ImageView, url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val bytes = URL(url).openStream().use { it.readBytes() }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                withContext(Dispatchers.Main) { iv.setImageBitmap(bmp) }
            } catch (_: Exception) {
                // 圖片載入失敗時保持空白
            }
        }
    }

    private fun setupSwipe(frame: View) {
        // 64 dp in pixels, e.g. density 2.75 gives 176 px of vertical drag before the layout
        // toggles.
        val threshold = 64 * resources.displayMetrics.density
        var handled = false
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Clearing the flag on each new touch lets one gesture toggle the layout at most once,
            // whether by fling or by drag.
            override fun onDown(e: MotionEvent) = true.also { handled = false }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // A fling must be mostly vertical and faster than 500 px/s; a downward fling
                // (positive vy) expands, an upward one collapses.
                if (!handled && abs(vy) > abs(vx) && abs(vy) > 500) {
                    handled = true
                    setExpanded(vy > 0)
                    return true
                }
                return false
            }
            override fun onScroll(
                e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float
            ): Boolean {
                // Without the starting event the drag distance is unknown, so the scroll is left
                // unhandled.
                val start = e1 ?: return false
                val delta = e2.y - start.y
                // Distance is measured from the first touch, so a slow drag past the threshold
                // also toggles: down expands, up collapses.
                if (!handled && abs(delta) > threshold) {
                    handled = true
                    setExpanded(delta > 0)
                }
                return true
            }
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // 點媒體只顯示/隱藏播放控制（僅影片貼文）
                if (hasVideo) toggleControls()
                return true
            }
        })
        // onDown returns true, so the frame keeps getting the rest of each gesture.
        frame.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    /** 切換媒體區展開/收合；僅有媒體的貼文有作用 */
    private fun setExpanded(value: Boolean) {
        // A post with no media, or a request for the current state, changes nothing.
        if (!hasMedia || value == expanded) return
        expanded = value
        applyLayout(animate = true)
    }

    /**
     * 媒體區與資訊疊層的高度動畫。
     * expanded=true 媒體區佔滿內容區並顯示資訊疊層；false 媒體區為螢幕高度約 42%、疊層收起並顯示關閉鈕。
     */
    private fun applyLayout(animate: Boolean) {
        val mediaFrame = findViewById<View>(R.id.mediaFrame)
        val overlay = findViewById<View>(R.id.overlayBlock)
        val full = findViewById<View>(R.id.contentArea).height
        // Before the first layout the height is 0 and nothing is resized; bindDetail posts this
        // call for after layout.
        if (full <= 0) return
        // The collapsed height comes from the screen, not the content area, e.g. a 2400 px tall
        // screen gives 1008 px.
        val targetMedia = if (expanded) full else (resources.displayMetrics.heightPixels * 0.42f).toInt()
        // 疊層高度依文字而定，先量一次當基準
        if (overlayHeight == 0 && overlay.height > 0) overlayHeight = overlay.height
        // If the overlay was never measured, overlayHeight is still 0 and the overlay animates to
        // 0 until onAnimationEnd sets it back to WRAP_CONTENT.
        val targetOverlay = if (expanded) overlayHeight else 0
        val targetAlpha = if (expanded) 1f else 0f
        // 顯示/隱藏「關閉」鈕，不佔版面
        findViewById<View>(R.id.btnDetailClose).visibility =
            if (expanded) View.GONE else View.VISIBLE

        // Cancels any running resize so two animators do not write the same layout params.
        expandAnimator?.cancel()
        // Jumps straight to the target when no animation is asked for or the frame has not been
        // measured yet; when expanded, the overlay height is left as it is.
        if (!animate || mediaFrame.height == 0) {
            mediaFrame.layoutParams.height = targetMedia
            mediaFrame.requestLayout()
            overlay.alpha = targetAlpha
            if (!expanded) {
                overlay.layoutParams.height = 0
                overlay.requestLayout()
            }
            return
        }

        // Each frame interpolates linearly from these start values, e.g. from 1008 to 2000 px at f
        // = 0.5 gives 1504 px.
        val startMedia = mediaFrame.height
        val startOverlay = overlay.height
        val startAlpha = overlay.alpha
        expandAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                val f = anim.animatedValue as Float
                mediaFrame.layoutParams.height = (startMedia + (targetMedia - startMedia) * f).toInt()
                mediaFrame.requestLayout()
                overlay.layoutParams.height = (startOverlay + (targetOverlay - startOverlay) * f).toInt()
                overlay.alpha = startAlpha + (targetAlpha - startAlpha) * f
                overlay.requestLayout()
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    if (expanded) {
                        // At the end, the overlay goes back to WRAP_CONTENT so later text changes
                        // resize it instead of staying at the measured overlayHeight.
                        overlay.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        overlay.requestLayout()
                    }
                }
            })
            start()
        }
    }

    /** 時間顯示為 m:ss */
    private fun formatTime(ms: Long): String {
        // Minutes do not roll over into hours, e.g. 125000 ms gives "2:05" and 3725 s gives
        // "62:05".
        val total = ms / 1000
        return "%d:%02d".format(total / 60, total % 60)
    }

    private fun showControls() {
        updatePlayPauseIcon()
        val controls = findViewById<View>(R.id.videoControls)
        controls.alpha = 0f
        controls.visibility = View.VISIBLE
        // Clearing the listener drops the GONE listener that hideControls set, so it does not hide
        // the controls after this fade-in.
        controls.animate().alpha(1f).setDuration(200).setListener(null).start()
        // The controls fade back out on their own only while the video is playing.
        scheduleHideControls()
    }

    private fun hideControls() {
        handler.removeCallbacks(hideControlsTask)
        val controls = findViewById<View>(R.id.videoControls)
        // Already hidden controls are left alone; otherwise they fade out and become GONE only
        // when the fade ends.
        if (controls.visibility != View.VISIBLE) return
        controls.animate()
            .alpha(0f)
            .setDuration(200)
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    controls.visibility = View.GONE
                }
            })
            .start()
    }

    private fun toggleControls() {
        val controls = findViewById<View>(R.id.videoControls)
        if (controls.visibility == View.VISIBLE) hideControls() else showControls()
    }

    private fun scheduleHideControls() {
        handler.removeCallbacks(hideControlsTask)
        // When paused, the controls stay up until the next tap.
        if (player?.isPlaying == true) handler.postDelayed(hideControlsTask, 2500)
    }

    private fun setupPlayer(url: String) {
        // The loading indicator stays until the first frame is drawn or playback fails.
        findViewById<View>(R.id.videoLoading).visibility = View.VISIBLE
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(ReportVideoCache.createCacheFactory(this, null))
            .build()
        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.setPlayer(p)
        // Seeks snap to the previous sync frame, and the repeat mode loops the single video.
        p.setSeekParameters(SeekParameters.PREVIOUS_SYNC)
        p.repeatMode = Player.REPEAT_MODE_ONE
        p.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        p.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                findViewById<View>(R.id.videoLoading).visibility = View.GONE
                findViewById<View>(R.id.ivPhoto).visibility = View.GONE
            }
            override fun onPlayerError(error: PlaybackException) {
                findViewById<View>(R.id.videoLoading).visibility = View.GONE
                Toast.makeText(this@ReportDetailActivity, "影片載入失敗", Toast.LENGTH_SHORT).show()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseIcon()
            }
        })
        p.prepare()
        // Playback starts on its own once prepare has buffered enough.
        p.playWhenReady = true
        player = p

        findViewById<View>(R.id.btnPlayPause).setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.btnRewind).setOnClickListener { seekBy(-10_000) }
        findViewById<View>(R.id.btnForward).setOnClickListener { seekBy(10_000) }
        // The seek bar works in milliseconds, because updateProgress sets its max to the duration.
        findViewById<SeekBar>(R.id.videoSeek).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                    // 拖曳中即時顯示目標時間
                    if (fromUser) {
                        // While the duration is unknown, dragging updates no time text.
                        val dur = player?.duration?.takeIf { it > 0 } ?: return
                        findViewById<TextView>(R.id.tvVideoTime).text =
                            "${formatTime(progress.toLong())}/${formatTime(dur)}"
                    }
                }
                override fun onStartTrackingTouch(sb: SeekBar) {
                    seeking = true
                    handler.removeCallbacks(hideControlsTask)
                }
                override fun onStopTrackingTouch(sb: SeekBar) {
                    // The seek is only applied when the finger lifts; during the drag only the
                    // time text moves.
                    player?.seekTo(sb.progress.toLong())
                    seeking = false
                    scheduleHideControls()
                }
            }
        )

        // Removed before posting so that calling setupPlayer again does not start a second refresh
        // chain.
        handler.removeCallbacks(progressTask)
        handler.post(progressTask)
    }

    private fun togglePlayback() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            // Records the explicit choice so onResume knows whether to resume playback.
            userPaused = true
            handler.removeCallbacks(hideControlsTask)
        } else {
            p.play()
            userPaused = false
            scheduleHideControls()
        }
        updatePlayPauseIcon()
    }

    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val duration = p.duration.takeIf { it > 0 } ?: return
        // Clamped to the clip, e.g. rewinding from 3000 ms gives 0, and skipping forward from
        // 55000 ms in a 60000 ms clip gives 59900 ms.
        val target = (p.currentPosition + deltaMs).coerceIn(0L, duration - 100)
        p.seekTo(target)
        // Refreshes the bar at once instead of waiting for the next 500 ms tick.
        updateProgress()
        scheduleHideControls()
    }

    private fun updatePlayPauseIcon() {
        findViewById<ImageView>(R.id.btnPlayPause).setImageResource(
            if (player?.isPlaying == true) R.drawable.ic_video_pause else R.drawable.ic_video_play
        )
    }

    private fun updateProgress() {
        val p = player ?: return
        if (seeking) return
        // Nothing is drawn while the player reports no positive duration; positions are cast to
        // Int for the seek bar.
        val duration = p.duration.takeIf { it > 0 } ?: return
        val seek = findViewById<SeekBar>(R.id.videoSeek)
        seek.max = duration.toInt()
        seek.progress = p.currentPosition.toInt()
        findViewById<TextView>(R.id.tvVideoTime).text =
            "${formatTime(p.currentPosition)}/${formatTime(duration)}"
    }

    /**
     * Called from onCreate and again from bindDetail when ownership changes, so the menu is
     * cleared and rebuilt each time.
     */
    private fun setupMenu() {
        // 擁有者不顯示檢舉鈕
        findViewById<View>(R.id.btnReport).visibility =
            if (isOwner) View.GONE else View.VISIBLE
        updateActionBarVisibility()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.clear()
        toolbar.menu.add("分享").apply {
            icon = ContextCompat.getDrawable(this@ReportDetailActivity, android.R.drawable.ic_menu_share)
                ?.mutate()?.apply { setTint(Color.WHITE) }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { sharePost(); true }
        }
        if (isOwner) {
            toolbar.menu.add("刪除").apply {
                // The delete icon is inset by 5 dp on every side.
                icon = InsetDrawable(
                    ContextCompat.getDrawable(this@ReportDetailActivity, android.R.drawable.ic_menu_delete)
                        ?.mutate()?.apply { setTint(Color.WHITE) },
                    (5 * resources.displayMetrics.density).toInt()
                )
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setOnMenuItemClickListener {
                    AlertDialog.Builder(this@ReportDetailActivity)
                        .setTitle("刪除貼文")
                        .setMessage("確定刪除這則報告？")
                        .setPositiveButton("刪除") { _, _ ->
                            lifecycleScope.launch {
                                try {
                                    // Uses postId, which loadPost has filled in for posts opened
                                    // by code.
                                    ReportApiClient.deletePost(postId)
                                    Toast.makeText(this@ReportDetailActivity, "已刪除", Toast.LENGTH_SHORT).show()
                                    // RESULT_OK lets the caller know the post was deleted.
                                    setResult(RESULT_OK)
                                    finish()
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        this@ReportDetailActivity,
                                        R.string.report_net_error,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                        .setNegativeButton("取消", null)
                        .show()
                    true
                }
            }
        }
    }

    /** 讚與檢舉鈕皆隱藏時收起整個動作列 */
    private fun updateActionBarVisibility() {
        // Must be rerun after either button's visibility changes, which bindDetail and setupMenu
        // both do.
        val anyVisible = listOf(R.id.btnLike, R.id.btnReport)
            .any { findViewById<View>(it).visibility == View.VISIBLE }
        findViewById<View>(R.id.actionBar).visibility = if (anyVisible) View.VISIBLE else View.GONE
    }

    private fun updateLikeButton() {
        // Refreshes both the text button and the media-area heart from liked and the current
        // likeCount.
        val d = detail ?: return
        // 本文按鈕（無媒體）
        findViewById<MaterialButton>(R.id.btnLike).text =
            "${if (liked) "♥ 已讚" else "♡ 讚"} ${d.likeCount}"
        // 媒體區愛心與人數
        findViewById<TextView>(R.id.tvOvLikeIcon).apply {
            text = if (liked) "♥" else "♡"
            // Pink when liked, white otherwise, as ARGB ints.
            setTextColor(if (liked) 0xFFFF4081.toInt() else 0xFFFFFFFF.toInt())
        }
        findViewById<TextView>(R.id.tvOvLikeCount).text = "${d.likeCount}"
    }

    private fun toggleLike() {
        if (isOwner) {
            Toast.makeText(this, "無法為自己貼文增加愛心", Toast.LENGTH_SHORT).show()
            return
        }
        // 上一個請求未結束前忽略
        if (likePending) return
        val d = detail ?: return
        val wasLiked = liked
        liked = !wasLiked
        // The count changes before the request and never drops below 0, e.g. unliking at 0 stays
        // at 0.
        detail = d.copy(likeCount = (d.likeCount + if (liked) 1 else -1).coerceAtLeast(0))
        updateLikeButton()
        lifecycleScope.launch {
            // Set inside the coroutine and cleared in finally, which also runs on the 409 return.
            likePending = true
            try {
                // wasLiked picks the call: an unlike if the post was liked, otherwise a like.
                if (wasLiked) ReportApiClient.unlikePost(d.id)
                else ReportApiClient.likePost(d.id)
            } catch (e: ApiException) {
                // 409 不回滾、不提示
                if (e.status == 409) return@launch
                // A failed request restores the captured liked flag and the old detail.
                liked = wasLiked
                detail = d
                updateLikeButton()
                Toast.makeText(this@ReportDetailActivity, e.message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                liked = wasLiked
                detail = d
                updateLikeButton()
                Toast.makeText(this@ReportDetailActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                likePending = false
            }
        }
    }

    private fun sharePost() {
        val d = detail
        // The location from TextJoiner and the weather type, joined by a space, form the header
        // before "｜"; with both missing there is no header.
        val location = TextJoiner.joinNonBlank(d?.district, d?.locationName)
        val zone = listOfNotNull(
            if (location.isEmpty()) null else location,
            d?.weatherType
        ).joinToString(" ")
        val header = if (zone.isEmpty()) "" else "$zone｜"
        // The post code is used when present, otherwise the numeric id.
        val code = d?.code ?: postId
        val text = "${header}觀天氣報天氣\nhttps://share.example/p/$code"
        try {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }.let { startActivity(Intent.createChooser(it, "分享貼文")) }
        } catch (e: Exception) {
            // Any error while starting the share chooser shows the network error toast.
            Toast.makeText(this, R.string.report_net_error, Toast.LENGTH_SHORT).show()
        }
    }

    /** 本機暫存貼文：以本機資料顯示並標示審核狀態 */
    private fun loadLocalPost(p: MyPost) {
        // Builds the detail from local data with the current uid, so bindDetail treats a signed-in
        // author as owner; liked starts false.
        val localDetail = PostDetail(
            p.id,
            MemberAuthManager.uid ?: "",
            "",
            null,
            null,
            p.content,
            p.photoUrl,
            p.videoUrl,
            p.weatherType,
            p.feeling,
            p.visibility,
            p.phenomena,
            p.weatherChange,
            null,
            null,
            p.likeCount,
            false,
            p.createdAt
        )
        detail = localDetail
        // Binding comes first because the banner choice below reads the media frame visibility
        // that bindDetail sets.
        bindDetail(localDetail)
        // 本機貼文不顯示等級
        findViewById<View>(R.id.tvLevel).visibility = View.GONE
        val banner = findViewById<TextView>(
            if (findViewById<View>(R.id.mediaFrame).visibility == View.VISIBLE)
                R.id.tvReviewBannerMedia else R.id.tvReviewBanner
        )
        banner.visibility = View.VISIBLE
        // Status -2 or 0 shows the rejected text, the reason if any, and the points suffix; any
        // other status shows the reported message.
        banner.text = when (p.status) {
            -2, 0 ->
                getString(R.string.report_status_ai_rejected) +
                    (p.rejectReason?.let { "：$it" } ?: "") + "（已扣回積分）"
            else -> getString(R.string.report_reported_message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_detail)
        // The status bar is filled with the report's dark primary colour.
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        postId = intent.getLongExtra("post_id", -1L)
        postCode = intent.getStringExtra("post_code")
        isOwner = intent.getBooleanExtra("owner", false)

        // Needs a positive id or a non-empty code; otherwise there is nothing to load and the
        // screen closes.
        if (postId <= 0 && postCode.isNullOrEmpty()) {
            finish()
            return
        }

        findViewById<MaterialButton>(R.id.btnLike).setOnClickListener { toggleLike() }
        findViewById<MaterialButton>(R.id.btnReport).setOnClickListener { showReasonDialog() }
        findViewById<View>(R.id.ovLikeBox).setOnClickListener { toggleLike() }
        findViewById<View>(R.id.btnDetailClose).setOnClickListener { setExpanded(true) }
        // Built from the intent's owner flag so the menu exists before data arrives; bindDetail
        // rebuilds it if the uid says otherwise.
        setupMenu()

        // A local post JSON takes the place of the network load; if it cannot be parsed the screen
        // closes.
        intent.getStringExtra("local_post")?.let { json ->
            val local = MyPost.fromJson(json)
            if (local == null) {
                finish()
                return
            }
            loadLocalPost(local)
            return
        }

        loadPost()
    }

    override fun onResume() {
        super.onResume()
        // Logs a screen view with the current postId on each resume.
        AnalyticsLogger.logScreenView(this, "貼文詳細", Bundle().apply { putLong("post_id", postId) })
        if (mapInitialized) findViewById<MapView>(R.id.mapPrecise).onResume()
        player?.let {
            // Playback resumes unless the user paused it, and the progress refresh restarts as one
            // chain.
            if (!userPaused) it.play()
            handler.removeCallbacks(progressTask)
            handler.post(progressTask)
        }
    }

    override fun onPause() {
        super.onPause()
        // The map is paused only if it was initialised, and the progress refresh stops.
        player?.pause()
        if (mapInitialized) findViewById<MapView>(R.id.mapPrecise).onPause()
        handler.removeCallbacks(progressTask)
    }

    override fun onDestroy() {
        // Clears every pending handler callback and cancels the animator before releasing the
        // player, so no task or frame touches the released player.
        handler.removeCallbacksAndMessages(null)
        expandAnimator?.cancel()
        player?.release()
        player = null
        // The map is destroyed only if it was initialised.
        if (mapInitialized) findViewById<MapView>(R.id.mapPrecise).onDestroy()
        super.onDestroy()
    }

    private fun showReasonDialog() {
        val reasons = arrayOf(
            "與實際天氣不符", "含色情猥褻等內容", "濫發廣告訊息",
            "暴力、仇恨或擾人內容", "政治敏感", "垃圾訊息", "其他"
        )
        // -1 means no reason is chosen yet; the positive button checks it again before sending.
        var selectedIndex = -1
        // lateinit lets the show listener below refer to the dialog it belongs to.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this)
            .setTitle("檢舉原因")
            .setSingleChoiceItems(reasons, -1) { di, which ->
                selectedIndex = which
                (di as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
            .setPositiveButton("送出") { _, _ ->
                if (selectedIndex >= 0) sendReport(reasons[selectedIndex])
            }
            .setNegativeButton("取消", null)
            .create()
        // The send button is disabled when the dialog first shows and enabled by the first choice.
        dialog.setOnShowListener {
            // 未選原因前不可點
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        }
        dialog.show()
    }

    /** 送出檢舉：成功顯示「已送出檢舉，感謝回報」，409 顯示「您已檢舉過此貼文」 */
    private fun sendReport(reason: String) {
        lifecycleScope.launch {
            try {
                // Reports against postId, which loadPost has already filled in for posts opened by
                // code.
                ReportApiClient.reportPost(postId, reason)
                Toast.makeText(this@ReportDetailActivity, "已送出檢舉，感謝回報", Toast.LENGTH_SHORT).show()
            } catch (e: ApiException) {
                // Any other API error shows the message it carries.
                val msg = if (e.status == 409) "您已檢舉過此貼文" else e.message
                Toast.makeText(this@ReportDetailActivity, msg, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@ReportDetailActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object
}

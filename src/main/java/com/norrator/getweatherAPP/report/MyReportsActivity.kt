/*
 * Shows the signed-in member's profile and weather reports, either as a paged grid or list or as a
 * month calendar, with filter tabs, daily check-in, and links to profile edit, points and report
 * detail. Reports come from ReportApiClient in coroutines on lifecycleScope and go into
 * MyPostAdapter, or into a CalendarAdapter built anew for each month. reload and updateCalendar
 * both bump a shared generation counter, and each request drops its result if the counter has
 * moved on; loadMore only reads the counter. refresh sends work to the calendar or list loader by
 * viewMode, and results from launched screens call refresh or loadProfile. The member id comes
 * from the profile and falls back to MemberAuthManager.uid.
 */
package com.norrator.getweatherAPP.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrator.base.AppUtils
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R
import com.norrator.getweatherAPP.viewer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MyReportsActivity : AppCompatActivity() {

    /**
     * CALENDAR swaps the recycler to a 7-column grid and a different adapter, so list paging is
     * switched off while it is active.
     */
    private enum class ViewMode { GRID, LIST, CALENDAR }

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: MyPostAdapter
    private var viewMode = ViewMode.GRID

    /**
     * Zero-based page last put into the adapter; reload resets it to 0 and loadMore advances it
     * only after a batch arrives.
     */
    private var currentPage = 0
    /**
     * Keeps the scroll listener from starting overlapping loads; finally blocks clear it only if
     * no newer request has started, so an old request cannot clear a newer request's flag.
     */
    private var loading = false
    /**
     * Set when a page returns fewer than 20 items, which is taken as the last page.
     */
    private var endReached = false
    /**
     * Tags each request; a result whose captured value no longer matches is ignored.
     */
    private var generation = 0
    /**
     * Null until loadProfile succeeds; loaders fall back to MemberAuthManager.uid and do nothing
     * if both are null.
     */
    private var userId: String? = null

    /**
     * The type value sent to memberPosts in grid and list modes; calendar loads pass null and
     * ignore it.
     */
    private var filter: String = "all"
    /**
     * Index i must match tab position i, which holds because onCreate adds tabs in this list's
     * order.
     */
    private val filterTabs = listOf("全部" to "all", "照片" to "photo", "影片" to "video", "無" to "none")

    /**
     * Month shown in calendar mode, moved by the prev and next buttons; it uses the device time
     * zone, while groupReportsByDay buckets posts in GMT+8.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Lazy, so the overlay is built on first show, after the activity exists.
     */
    private val reportHelper by lazy { LoadingOverlay(this) }

    private var adController: AdBannerController? = null

    /**
     * Profile edit reloads profile and list, report detail refreshes the list, points reloads the
     * profile.
     */
    private val profileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onProfileResult(it) }
    private val detailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onDetailResult(it) }
    private val pointsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPointsResult(it) }

    /**
     * Gives the button for the current viewMode the selected background and makes the other two
     * transparent.
     */
    private fun updateViewButtons() {
        mapOf(
            R.id.btnViewGrid to ViewMode.GRID,
            R.id.btnViewList to ViewMode.LIST,
            R.id.btnViewCalendar to ViewMode.CALENDAR
        ).forEach { (id, mode) ->
            findViewById<ImageButton>(id).setBackgroundResource(
                if (viewMode == mode) R.drawable.bg_view_switcher_sel else android.R.color.transparent
            )
        }
    }

    /**
     * Calendar loads ignore the filter, so the tabs are faded while the month header and weekday
     * row are shown.
     */
    private fun setCalendarHeaderVisible(visible: Boolean) {
        val vis = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.calendarHeader).visibility = vis
        findViewById<View>(R.id.calendarWeekdays).visibility = vis
        findViewById<View>(R.id.tabsFilter).alpha = if (visible) 0.4f else 1f
    }

    /**
     * Reattaches MyPostAdapter because calendar mode replaces recycler.adapter; loads no data
     * itself, so click handlers follow it with refresh.
     */
    private fun showGridView() {
        viewMode = ViewMode.GRID
        updateViewButtons()
        setCalendarHeaderVisible(false)
        adapter.setViewType(0)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = adapter
    }

    /**
     * Same as the grid switch but uses view type 1 and a single column.
     */
    private fun showListView() {
        viewMode = ViewMode.LIST
        updateViewButtons()
        setCalendarHeaderVisible(false)
        adapter.setViewType(1)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    /**
     * The 7 columns are the weekdays; updateCalendar replaces the adapter once the month loads,
     * and until then the old adapter sits under the new layout manager.
     */
    private fun showCalendarView() {
        viewMode = ViewMode.CALENDAR
        updateViewButtons()
        setCalendarHeaderVisible(true)
        recycler.layoutManager = GridLayoutManager(this, 7)
        updateCalendar()
    }

    /**
     * withTimeout throws TimeoutCancellationException, an Exception subclass, so the callers'
     * catch blocks turn a slow call into the network-error toast.
     */
    private suspend fun <T> withCap(block: suspend () -> T): T =
        withTimeout(10_000) { block() }

    private fun refresh() {
        if (viewMode == ViewMode.CALENDAR) updateCalendar() else reload()
    }

    /**
     * Replaces the list with page 0 of the current filter; the generation bump makes any in-flight
     * list or calendar result stale.
     */
    private fun reload() {
        if (viewMode == ViewMode.CALENDAR) return
        val uid = userId ?: MemberAuthManager.uid ?: return
        val gen = ++generation
        currentPage = 0; endReached = false; loading = true
        lifecycleScope.launch {
            reportHelper.show()
            try {
                val list = withCap { ReportApiClient.memberPosts(uid, type = filter, month = null, page = currentPage) }
                // A newer reload or calendar load has started, so this page is discarded.
                if (gen != generation) return@launch
                if (list == null) { Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show(); return@launch }
                // For example, 12 items ends paging, while exactly 20 keeps it open and the next
                // loadMore may come back empty.
                if (list.size < 20) endReached = true
                adapter.setItems(list)
            } catch (e: Exception) {
                if (gen == generation) Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally { if (gen == generation) loading = false; reportHelper.hide() }
        }
    }

    /**
     * Appends the next page without bumping generation, so a reload started meanwhile discards
     * this batch; currentPage only moves on success, so a failed page is requested again on the
     * next scroll.
     */
    private fun loadMore() {
        val uid = userId ?: MemberAuthManager.uid ?: return
        loading = true
        val gen = generation
        lifecycleScope.launch {
            try {
                val nextPage = currentPage + 1
                val list = withCap { ReportApiClient.memberPosts(uid, type = filter, month = null, page = nextPage) }
                if (gen != generation) return@launch
                if (list == null) { Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show(); return@launch }
                currentPage = nextPage
                if (list.size < 20) endReached = true
                adapter.addItems(list)
            } catch (e: Exception) {
                if (gen == generation) Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally { if (gen == generation) loading = false }
        }
    }

    /**
     * Fills the header views from the profile and sets userId; on a null profile or any failure,
     * userId falls back to MemberAuthManager.uid.
     */
    private fun loadProfile() {
        lifecycleScope.launch {
            reportHelper.show()
            try {
                val p = withCap { ReportApiClient.memberProfile() }
                if (p != null) {
                    userId = p.uid
                    MemberAuthManager.saveMemberNo(this@MyReportsActivity, p.memberNo)
                    p.avatarUrl?.let { loadThumbInto(findViewById(R.id.ivAvatar), it, isAvatar = true) }
                    // An empty nickname shows a default label.
                    findViewById<TextView>(R.id.tvNickname).text = p.nickname.ifEmpty { "特派員" }
                    findViewById<TextView>(R.id.tvLevel).text =
                        "目前等級 ${RankTitles.instance.getTitle(p.level)}（${RankTitles.instance.getStars(p.level)}）"
                    findViewById<TextView>(R.id.tvMemberNo).text = "特派員編號 ${p.memberNo ?: "-"}"
                    val bioView = findViewById<TextView>(R.id.tvBio)
                    bioView.text = p.bio ?: ""
                    bioView.visibility =
                        if (p.bio.isNullOrBlank()) View.GONE else View.VISIBLE
                    findViewById<TextView>(R.id.tvPoints).text = "積分 ${p.pointsBalance}"
                    // The warning shows only for unbound accounts; tapping it opens profile edit.
                    findViewById<TextView>(R.id.tvBindWarn).visibility =
                        if (p.bound) View.GONE else View.VISIBLE
                } else {
                    userId = MemberAuthManager.uid
                }
            } catch (e: Exception) {
                userId = MemberAuthManager.uid
            } finally { reportHelper.hide() }
        }
    }

    /**
     * On success shows the returned balance; a null result or any failure shows an error toast.
     */
    private fun checkIn() {
        lifecycleScope.launch {
            reportHelper.show()
            try {
                val newBalance = withCap { ReportApiClient.checkin() }
                if (newBalance != null) {
                    findViewById<TextView>(R.id.tvPoints).text = "積分 $newBalance"
                    Toast.makeText(this@MyReportsActivity, "簽到成功 +1", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
                }
            } catch (e: ApiException) {
                // Status 409 is read as "already checked in today"; other API errors show their
                // own message, or the generic one if the message is null.
                val msg = if (e.status == 409) "今日已簽到" else (e.message ?: getString(R.string.report_net_error))
                Toast.makeText(this@MyReportsActivity, msg, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally { reportHelper.hide() }
        }
    }

    /**
     * The owner flag is always true because these are the member's own posts.
     */
    private fun openReportDetail(postId: Long) {
        val intent = Intent(this, ReportDetailActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("owner", true)
        detailLauncher.launch(intent)
    }

    /**
     * Posts flagged abnormal also carry their JSON under local_post; other posts open by id only.
     */
    private fun openReport(post: MyPost) {
        if (post.isStatusAbnormal) {
            val intent = Intent(this, ReportDetailActivity::class.java)
                .putExtra("post_id", post.id)
                .putExtra("owner", true)
                .putExtra("local_post", post.toJson())
            detailLauncher.launch(intent)
        } else {
            openReportDetail(post.id)
        }
    }

    /**
     * Fetches every post of the shown month page by page, ignoring the filter, and builds a new
     * CalendarAdapter for it.
     */
    private fun updateCalendar() {
        val uid = userId ?: MemberAuthManager.uid ?: return
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)

        findViewById<TextView>(R.id.tvCalendarMonth).text = "${year}年${month + 1}月"

        // Calendar.MONTH is zero-based, so index 2 becomes the four-digit year followed by 03.
        val monthStr = String.format(Locale.US, "%04d%02d", year, month + 1)
        // A later month, or a switch to grid or list, bumps generation and drops this result.
        val gen = ++generation
        lifecycleScope.launch {
            reportHelper.show()
            try {
                // The 15-second cap covers the whole loop, not each page; pages 0 through 20 can
                // be fetched, so at most 21 pages or 420 posts, and a short page stops it early.
                val allPosts = withTimeout(15_000) {
                    val all = ArrayList<MyPost>()
                    var page = 0
                    do {
                        val batch = ReportApiClient.memberPosts(uid, type = null, month = monthStr, page = page)
                        all.addAll(batch)
                        if (batch.size < 20) break
                        page++
                    } while (page <= 20)
                    all
                }
                // Month navigation or a switch to grid or list has started newer work, so this
                // month is not shown.
                if (gen != generation) return@launch
                if (allPosts != null) {
                    val cells = groupReportsByDay(year, month, allPosts)
                    // Tapping a cell goes to showReports with that day's posts.
                    recycler.adapter = CalendarAdapter(cells) { cell -> showReports(cell) }
                } else {
                    Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@MyReportsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally { reportHelper.hide() }
        }
    }

    /**
     * Buckets posts by GMT+8 day and pads the front so day 1 lands under its weekday; createdAt is
     * in seconds, hence the factor of 1000.
     */
    private fun groupReportsByDay(year: Int, month: Int, posts: List<MyPost>): List<CalendarCell> {
        val tz = TimeZone.getTimeZone("GMT+8")
        val daysInMonth = HashMap<Int, MutableList<MyPost>>()
        val cal = Calendar.getInstance(tz)
        posts.forEach { post ->
            cal.timeInMillis = post.createdAt * 1000
            // Posts whose GMT+8 date falls outside the requested month are dropped.
            if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
                val day = cal.get(Calendar.DAY_OF_MONTH)
                daysInMonth.getOrPut(day) { mutableListOf() }.add(post)
            }
        }

        // set leaves the current time of day in place; only the date fields are read.
        val first = Calendar.getInstance(tz).apply { set(year, month, 1) }
        // DAY_OF_WEEK is 1 for Sunday, so a month starting on Wednesday (4) gets 3 blank cells
        // with day 0; with 30 days that makes 33 cells.
        val leadingEmpty = first.get(Calendar.DAY_OF_WEEK) - 1
        val maxDay = first.getActualMaximum(Calendar.DAY_OF_MONTH)

        val cells = ArrayList<CalendarCell>()
        repeat(leadingEmpty) { cells.add(CalendarCell(0, emptyList())) }
        for (d in 1..maxDay) { cells.add(CalendarCell(d, daysInMonth[d] ?: emptyList())) }
        return cells
    }

    /**
     * One post opens directly, several open a picker, and blank or empty days do nothing.
     */
    private fun showReports(cell: CalendarCell) {
        if (cell.posts.size == 1) { openReport(cell.posts[0]); return }
        if (cell.posts.size > 1) showDayPicker(cell)
    }

    /**
     * Builds a bottom sheet in code: a bold header with the day and post count, then one tappable
     * row per post.
     */
    private fun showDayPicker(cell: CalendarCell) {
        val dialog = BottomSheetDialog(this)
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 24, 0, 24)
            addView(TextView(this@MyReportsActivity).apply {
                text = "${cell.day} 日的報告（${cell.posts.size}）"
                setPadding(48, 16, 48, 16)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@MyReportsActivity, R.color.report_text))
            })
            val outValue = TypedValue()
            // Resolves the theme's selectable background so the rows show touch feedback.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            // SimpleDateFormat uses the device time zone here, while the cell's day came from
            // GMT+8 grouping.
            val timeFmt = SimpleDateFormat("HH:mm", Locale.TAIWAN)
            cell.posts.forEach { post ->
                addView(TextView(this@MyReportsActivity).apply {
                    // Row text is the time, then weather type and feeling joined by " / " with
                    // nulls skipped, then the first 16 characters of the content.
                    text = "${timeFmt.format(Date(post.createdAt * 1000))}　${listOfNotNull(post.weatherType, post.feeling).joinToString(" / ")}　${post.content?.take(16) ?: ""}"
                    setPadding(48, 32, 48, 32)
                    setTextColor(ContextCompat.getColor(this@MyReportsActivity, R.color.report_text))
                    isClickable = true; setBackgroundResource(outValue.resourceId)
                    // The sheet is dismissed before the detail screen opens.
                    setOnClickListener { dialog.dismiss(); openReport(post) }
                })
            }
        }
        dialog.setContentView(sheet); dialog.show()
    }

    /**
     * Only RESULT_OK triggers a reload; a cancelled screen leaves the data as it is.
     */
    private fun onProfileResult(r: androidx.activity.result.ActivityResult) { if (r.resultCode == Activity.RESULT_OK) { loadProfile(); refresh() } }
    private fun onDetailResult(r: androidx.activity.result.ActivityResult) { if (r.resultCode == Activity.RESULT_OK) refresh() }
    private fun onPointsResult(r: androidx.activity.result.ActivityResult) { if (r.resultCode == Activity.RESULT_OK) loadProfile() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_reports)
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.recycler)
        // Item taps go to openReport, so abnormal posts are sent with their local copy.
        adapter = MyPostAdapter(::openReport)
        recycler.adapter = adapter
        showGridView()
        // Endless paging: with 20 items, a last visible position of 14 reaches itemCount - 6 and
        // loads the next page.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (viewMode == ViewMode.CALENDAR) return
                val lm = rv.layoutManager
                // A second guard: the calendar's 7-column grid never pages, even if viewMode and
                // the layout manager disagree.
                if (lm is GridLayoutManager && lm.spanCount == 7) return
                val last = when (lm) {
                    is GridLayoutManager -> lm.findLastVisibleItemPosition()
                    is LinearLayoutManager -> lm.findLastVisibleItemPosition()
                    else -> return
                }
                if (!loading && !endReached && last >= adapter.itemCount - 6) loadMore()
            }
        })

        val tabs = findViewById<TabLayout>(R.id.tabsFilter)
        // Adding tabs before the listener is registered keeps setup from firing filter changes.
        filterTabs.forEach { tabs.addTab(tabs.newTab().setText(it.first)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // In calendar mode, refresh redraws the month, and the new filter only applies after a
            // return to grid or list.
            override fun onTabSelected(tab: TabLayout.Tab) { filter = filterTabs[tab.position].second; refresh() }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Grid and list need refresh to load data; showCalendarView loads its month itself.
        findViewById<ImageButton>(R.id.btnViewGrid).setOnClickListener { showGridView(); refresh() }
        findViewById<ImageButton>(R.id.btnViewList).setOnClickListener { showListView(); refresh() }
        findViewById<ImageButton>(R.id.btnViewCalendar).setOnClickListener { showCalendarView() }

        // Calendar.add rolls the year, so January minus one month gives the previous December.
        findViewById<ImageButton>(R.id.btnPrevMonth).setOnClickListener {
            calendar.add(Calendar.MONTH, -1); updateCalendar()
        }
        findViewById<ImageButton>(R.id.btnNextMonth).setOnClickListener {
            calendar.add(Calendar.MONTH, 1); updateCalendar()
        }

        findViewById<MaterialButton>(R.id.btnAccountSettings).setOnClickListener {
            profileLauncher.launch(Intent(this, ProfileEditActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnHelp).setOnClickListener {
            // The help address is passed through ProManager.appendProParam before it opens in the
            // viewer activity.
            val url = ProManager.appendProParam("https://support.app.example/account_help.html")
            AppUtils.openPage(this, url, viewer::class.java)
        }
        findViewById<MaterialButton>(R.id.btnCheckin).setOnClickListener { checkIn() }
        findViewById<MaterialButton>(R.id.btnRedeem).setOnClickListener {
            pointsLauncher.launch(Intent(this, PointsActivity::class.java))
        }
        findViewById<TextView>(R.id.tvBindWarn).setOnClickListener {
            profileLauncher.launch(Intent(this, ProfileEditActivity::class.java))
        }

        // Only a warning; the loads below are still tried.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "目前沒有網路連線，顯示的資料可能非最新", Toast.LENGTH_LONG).show()
        }

        // Both start at once, so the first list load may use MemberAuthManager.uid before the
        // profile sets userId.
        loadProfile()
        refresh()

        adController = AdBannerController(this, findViewById(R.id.adContainer))
    }

    /**
     * The banner is refreshed and a screen view is logged each time the screen returns to the
     * foreground.
     */
    override fun onResume() { super.onResume(); adController?.refresh(); AnalyticsLogger.logScreenViewWithParams(this, "我的報天氣") }
    /**
     * The ad is paused before super.onPause and destroyed before super.onDestroy.
     */
    override fun onPause() { adController?.pauseAd(); super.onPause() }
    override fun onDestroy() { adController?.destroyAd(); super.onDestroy() }

    companion object
}

/*
 * Shows the member's points balance and a paged history of point records, and lets the user redeem
 * items for points. loadRecords fetches history pages into the shared records list, which the
 * adapter reads directly. A scroll listener asks for the next page when the user nears the end of
 * the list. A successful redemption shows the new balance, marks the activity result OK, and
 * restarts paging from page 0, with the generation counter used to discard page loads started
 * before that reset.
 */
package com.norrator.getweatherAPP.report

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrator.base.SystemBarUtils
import com.norrator.getweatherAPP.R
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PointsActivity : AppCompatActivity() {

    /**
     * When the profile screen returns RESULT_OK, this screen also sets RESULT_OK so its own caller
     * sees a change; other result codes leave the result untouched.
     */
    private val resultLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
        }
    }

    /**
     * Only the positive button calls doRedeem; cancelling does nothing.
     */
    private fun confirmRedeem(item: RedeemItem) {
        AlertDialog.Builder(this)
            .setTitle("確認兌換")
            .setMessage("以 ${item.cost} 點兌換「${item.name}」？")
            .setPositiveButton("兌換") { _, _ -> doRedeem(item.id) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * On success the balance returned by the server replaces the shown one and the history
     * restarts. Errors are split: a 409 whose message mentions "bind" offers to open the profile
     * edit screen, any other 409 shows a short toast, other API errors show the server message,
     * and any other exception shows the generic network error.
     */
    private fun doRedeem(itemId: Int) {
        lifecycleScope.launch {
            try {
                val balance = ReportApiClient.redeem(itemId)
                setResult(RESULT_OK)
                findViewById<TextView>(R.id.tvBalanceBig).text = "積分 $balance"
                Toast.makeText(this@PointsActivity, "兌換成功", Toast.LENGTH_SHORT).show()
                // Bumping generation before clearing makes any page request still running see gen
                // != generation, so old pages are not appended after the reset. loading is forced
                // false because that older request will not clear the flag itself.
                generation++
                records.clear()
                page = 0
                endReached = false
                loading = false
                // A full notify is needed because the whole list was emptied at once, not a range.
                adapter.notifyDataSetChanged()
                loadRecords()
            } catch (e: ApiException) {
                // e.message may be null; the == true comparison treats a missing message as no
                // match, so it falls to the plain 409 branch.
                if (e.status == 409 && e.message?.contains("bind", ignoreCase = true) == true) {
                    AlertDialog.Builder(this@PointsActivity)
                        .setTitle("需先綁定")
                        .setMessage("兌換前請先綁定 Email 以保護您的帳號與積分。")
                        .setPositiveButton("前往綁定") { _, _ ->
                            resultLauncher.launch(
                                Intent(this@PointsActivity, ProfileEditActivity::class.java)
                            )
                        }
                        .setNegativeButton("取消", null)
                        .show()
                } else if (e.status == 409) {
                    Toast.makeText(this@PointsActivity, "積分不足或已無庫存", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PointsActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@PointsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private lateinit var adapter: RecordAdapter
    private var adHelper: AdBannerController? = null
    private val records = ArrayList<PointRecord>()
    private val overlay by lazy { LoadingOverlay(this) }
    private var page = 0
    private var loading = false
    private var endReached = false
    /**
     * Incremented on each reset of the history; loadRecords captures it to tell whether its result
     * still belongs to the current list.
     */
    private var generation = 0

    /**
     * Failures are ignored, leaving whatever balance text is already shown.
     */
    private fun loadBalance() {
        lifecycleScope.launch {
            try {
                val me = ReportApiClient.memberProfile()
                findViewById<TextView>(R.id.tvBalanceBig).text = "積分 ${me.pointsBalance}"
            } catch (_: Exception) {}
        }
    }

    /**
     * The overlay shows only when records is empty, so later pages load silently beneath the list.
     * page advances only when a non-empty page arrives, so a failed request retries the same page
     * on the next scroll.
     */
    private fun loadRecords() {
        loading = true
        val showOverlay = records.isEmpty()
        val gen = generation
        lifecycleScope.launch {
            if (showOverlay) overlay.show("載入中…")
            try {
                val list = ReportApiClient.pointHistory(page)
                // The list was reset while this page was loading; drop the stale result
                if (gen != generation) return@launch
                // An empty page marks the end; the placeholder replaces the list only when nothing
                // has been loaded at all.
                if (list.isEmpty()) {
                    endReached = true
                    if (records.isEmpty()) {
                        findViewById<View>(R.id.tvEmpty).visibility = View.VISIBLE
                        findViewById<View>(R.id.recyclerRecords).visibility = View.GONE
                    }
                } else {
                    findViewById<View>(R.id.tvEmpty).visibility = View.GONE
                    findViewById<View>(R.id.recyclerRecords).visibility = View.VISIBLE
                    // With 20 records and a page of 20, start is 20 and positions 20 to 39 are
                    // announced as inserted.
                    val start = records.size
                    records.addAll(list)
                    adapter.notifyItemRangeInserted(start, list.size)
                    page++
                }
            } catch (_: Exception) {
                Toast.makeText(this@PointsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            } finally {
                // Only the current generation clears loading, so an older request cannot unset the
                // flag of a newer load.
                if (gen == generation) loading = false
                if (showOverlay) overlay.hide()
            }
        }
    }

    private fun showRedeemList() {
        lifecycleScope.launch {
            try {
                val items = ReportApiClient.redeemItems()
                if (items.isEmpty()) {
                    Toast.makeText(this@PointsActivity, "目前無可兌換品項", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Labels keep the order of items, so the tapped index which maps straight back to
                // items[which].
                val labels = items.map { "${it.name}（${it.cost} 點）" }.toTypedArray()
                AlertDialog.Builder(this@PointsActivity)
                    .setTitle("兌換商品")
                    .setItems(labels) { _, which ->
                        confirmRedeem(items[which])
                    }
                    .setNegativeButton("關閉", null)
                    .show()
            } catch (_: Exception) {
                Toast.makeText(this@PointsActivity, R.string.report_net_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The adapter holds the activity's own records list, so each change to that list needs a
     * matching notify call from the activity.
     */
    private class RecordAdapter(
        private val items: List<PointRecord>
    ) : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {

        class RecordViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val typeView: TextView = itemView.findViewById(R.id.tvType)
            val timeView: TextView = itemView.findViewById(R.id.tvTime)
            val deltaView: TextView = itemView.findViewById(R.id.tvDelta)
            val balanceView: TextView = itemView.findViewById(R.id.tvBalance)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_point_record, parent, false)
            return RecordViewHolder(v)
        }

        override fun onBindViewHolder(h: RecordViewHolder, position: Int) {
            val item = items[position]
            h.typeView.text = describeType(item.type, item.delta)
            // createdAt is in seconds; multiplying by 1000L gives the milliseconds Date expects,
            // and the Long literal avoids Int overflow.
            h.timeView.text = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN)
                .format(Date(item.createdAt * 1000L))
            // Zero and positive deltas get an explicit plus sign and one text color; negative
            // deltas keep their minus sign and take the other color.
            h.deltaView.text = if (item.delta >= 0) "+${item.delta}" else "${item.delta}"
            h.deltaView.setTextColor(
                if (item.delta >= 0) 0xFF2E7D32.toInt() else 0xFFD32F2F.toInt()
            )
            h.balanceView.text = "餘 ${item.balanceAfter}"
        }

        override fun getItemCount() = items.size

        /**
         * Unknown types are shown as the raw type string.
         */
        private fun describeType(type: String, delta: Int) = when (type) {
            "checkin" -> "每日簽到"
            "admin" -> "系統調整"
            "redeem" -> "積分兌換"
            "post" -> "發送報天氣"
            "like_received" -> "貼文獲得讚"
            "moderation" -> if (delta < 0) "貼文審核退回（扣回積分）" else "審核復原補回積分"
            else -> type
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points)
        SystemBarUtils.fillStatusBar(this, ContextCompat.getColor(this, R.color.report_primary_dark))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        adapter = RecordAdapter(records)
        val recycler = findViewById<RecyclerView>(R.id.recyclerRecords)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Loads the next page once the last visible row is within three of the end; with
                // 20 records that is position 17 or later. The loading and endReached checks stop
                // repeated scroll events from starting duplicate requests.
                if (!loading && !endReached &&
                    lm.findLastVisibleItemPosition() >= records.size - 3) {
                    loadRecords()
                }
            }
        })

        val btnRedeemList = findViewById<MaterialButton>(R.id.btnRedeemList)
        btnRedeemList.visibility = View.GONE
        btnRedeemList.setOnClickListener { showRedeemList() }

        loadBalance()
        loadRecords()
        // The ad controller is created after setContentView because it needs the adContainer view.
        adHelper = AdBannerController(this, findViewById(R.id.adContainer))
    }

    override fun onDestroy() {
        adHelper?.destroyAd()
        super.onDestroy()
    }

    override fun onPause() {
        adHelper?.pauseAd()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adHelper?.refresh()
        // Each resume logs a screen view, including returns from the profile edit screen.
        AnalyticsLogger.logScreenViewWithParams(this, "積分紀錄")
    }

    companion object
}

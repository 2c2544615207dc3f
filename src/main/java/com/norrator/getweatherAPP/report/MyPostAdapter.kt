/*
 * Shows the user's posts in a RecyclerView as either a grid or a list, with one adapter-wide view
 * type choosing the layout for every row. The adapter owns its item list: setItems replaces it and
 * addItems appends a page. Each holder's bind uses the shared thumbnail and status helpers in the
 * companion, so both layouts render status the same way. Taps pass the bound post to the supplied
 * callback.
 */
package com.norrator.getweatherAPP.report

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrator.getweatherAPP.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * My Reports RecyclerView Adapter
 * 【架構說明】
 * 負責 RecyclerView 作為 Collection View 的資料綁定與異常狀態防呆呈現。
 */
class MyPostAdapter(
    private val onClick: (MyPost) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<MyPost>()
    private var viewType = 0 // 0=grid, 1=list

    fun setViewType(vt: Int) { viewType = vt }

    fun setItems(newItems: List<MyPost>) {
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }
    fun addItems(newItems: List<MyPost>) {
        // start is captured before appending so the notified range covers exactly the new rows;
        // for example, 20 existing items plus 10 new ones notifies positions 20 to 29.
        val start = items.size; items.addAll(newItems); notifyItemRangeInserted(start, newItems.size)
    }

    /**
     * Every position returns the same type, so all rows share one layout.
     */
    override fun getItemViewType(position: Int) = viewType

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        // Type 0 gives the grid layout; any other value gives the list layout.
        return if (vt == 0) GridViewHolder(inf.inflate(R.layout.item_my_post_grid, parent, false))
        else ListViewHolder(inf.inflate(R.layout.item_my_post_list, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The listener is set on every bind because holders are recycled, and the lambda captures
        // the post at this position.
        holder.itemView.setOnClickListener { onClick(item) }

        when (holder) {
            is GridViewHolder -> holder.bind(item)
            is ListViewHolder -> holder.bind(item)
        }
    }

    companion object {
        /** 縮圖：有照片網址就載入，否則顯示無圖示意 */
        fun bindThumb(iv: ImageView, item: MyPost) {
            if (!item.photoUrl.isNullOrEmpty()) {
                loadThumbInto(iv, item.photoUrl)
            } else {
                // Both the tag and the image are reset here, so a recycled view doesn't keep a
                // previous row's state.
                iv.tag = null
                iv.setImageResource(R.drawable.nopicture)
            }
        }

        /**
         * 狀態標籤：status 1 不顯示；-2/0 為 AI 審核退回，其餘為被檢舉。
         * The reason view (list only) shows the reject reason when the server gave one.
         */
        fun bindReportStatus(badge: TextView, reason: TextView?, item: MyPost) {
            if (!item.isStatusAbnormal) {
                badge.visibility = View.GONE
                reason?.visibility = View.GONE
                return
            }
            badge.visibility = View.VISIBLE
            // Status -2 or 0 shows the AI-rejected text; any other non-1 status, such as -1 or 2,
            // shows the reported text.
            badge.setText(
                when (item.status) {
                    -2, 0 -> R.string.report_status_ai_rejected
                    else -> R.string.report_reported_message
                }
            )
            reason?.apply {
                text = item.rejectReason.orEmpty()
                // A null or empty rejectReason hides the view, so no blank line appears; grid rows
                // pass null and skip this block entirely.
                visibility = if (item.rejectReason.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    // ── 內部 ViewHolders ──
    class GridViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val ivThumb: ImageView = v.findViewById(R.id.ivThumb)
        private val tvLike: TextView = v.findViewById(R.id.tvLike)
        private val ivPlay: ImageView = v.findViewById(R.id.ivPlay)
        private val tvBadge: TextView = v.findViewById(R.id.tvStatusBadge)

        fun bind(item: MyPost) {
            tvLike.text = "♡ ${item.likeCount}"
            ivPlay.visibility = if (item.mediaType == "video") View.VISIBLE else View.GONE
            bindThumb(ivThumb, item)
            bindReportStatus(tvBadge, null, item)
            // Alpha is set in both cases because the holder may still be dimmed from a previous
            // abnormal post.
            ivThumb.alpha = if (item.isStatusAbnormal) 0.5f else 1f
        }
    }

    class ListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val ivThumb: ImageView = v.findViewById(R.id.ivThumb)
        private val tvWx: TextView = v.findViewById(R.id.tvWx)
        private val tvTime: TextView = v.findViewById(R.id.tvTime)
        private val tvContent: TextView = v.findViewById(R.id.tvContent)
        private val tvBadge: TextView = v.findViewById(R.id.tvStatusBadge)
        private val tvReason: TextView = v.findViewById(R.id.tvRejectReason)

        fun bind(item: MyPost) {
            // Joins only the non-null parts; for example, weather "Rain" with a null feeling gives
            // just "Rain".
            tvWx.text = listOf(item.weatherType, item.feeling).filterNotNull().joinToString(" / ")
            // createdAt is in seconds, so it is multiplied by 1000 to get the milliseconds that
            // Date expects.
            tvTime.text = SimpleDateFormat("MM/dd HH:mm", Locale.TAIWAN).format(Date(item.createdAt * 1000))

            tvContent.text = item.content ?: ""
            bindThumb(ivThumb, item)
            bindReportStatus(tvBadge, tvReason, item)
        }
    }
}

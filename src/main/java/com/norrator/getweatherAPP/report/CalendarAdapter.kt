/*
 * Shows a month grid of day cells in a RecyclerView, where each cell is bound from a CalendarCell:
 * a blank padding cell, a plain day with no posts, or a day showing its first post's photo.
 * Because holders are recycled, every branch of onBindViewHolder resets the thumbnail, dot and
 * click state left by an earlier cell. Only days with at least one post report taps, through the
 * onDayClick callback.
 */
package com.norrator.getweatherAPP.report

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrator.getweatherAPP.R

class CalendarAdapter(
    private val cells: List<CalendarCell>,
    private val onDayClick: (CalendarCell) -> Unit,
) : RecyclerView.Adapter<CalendarAdapter.DayViewHolder>() {

    class DayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dayText: TextView = itemView.findViewById(R.id.tvDay)
        val thumb: ImageView = itemView.findViewById(R.id.ivDayThumb)
        val dot: View = itemView.findViewById(R.id.vDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_calendar_day, parent, false)
        return DayViewHolder(v)
    }

    override fun getItemCount() = cells.size

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val cell = cells[position]
        // A day of 0 marks a padding cell before or after the month's days; it gets no number, no
        // image and no click handling.
        if (cell.day == 0) {
            holder.dayText.text = ""
            holder.thumb.setImageDrawable(null)
            holder.dot.visibility = View.GONE
            // Clearing the listener matters because a recycled holder would otherwise keep firing
            // onDayClick for the cell it showed before.
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
            return
        }
        holder.dayText.text = cell.day.toString()
        val post = cell.posts.firstOrNull()
        if (post == null) {
            holder.thumb.setImageDrawable(null)
            holder.dot.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
            return
        }
        // The dot shows only when a day has two or more posts, for example 3 posts gives VISIBLE
        // and 1 gives GONE.
        holder.dot.visibility = if (cell.posts.size > 1) View.VISIBLE else View.GONE
        // Only the first post's photo is shown; a post with a null or empty photoUrl falls back to
        // the nopicture drawable.
        if (!post.photoUrl.isNullOrEmpty()) {
            loadThumbInto(holder.thumb, post.photoUrl!!)
        } else {
            holder.thumb.tag = null
            holder.thumb.setImageResource(R.drawable.nopicture)
        }
        // setOnClickListener makes the view clickable again, undoing isClickable = false from an
        // earlier binding.
        holder.itemView.setOnClickListener { onDayClick(cell) }
    }
}

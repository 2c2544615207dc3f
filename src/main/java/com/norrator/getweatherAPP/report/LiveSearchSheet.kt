/*
 * A search bottom sheet built entirely in code: a text field, a category row, a region row and a
 * list. syncItems copies the entries from the host activity's controller. buildChips rebuilds both
 * rows from those entries and the selected cat and region. applyFilter derives shown from cat,
 * region and the query words. The adapter draws shown, and a tap hands the entry to the host and
 * closes the sheet. syncItems may run before the view exists; in that case only items is updated.
 */
package com.norrator.getweatherAPP.report

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * 即時路況搜尋面板：攝影機、道路、電子告示、服務區。
 * 項目由 [SearchIndex.buildItems] 建立，經 [SheetHost.controller] 取得；點選後交給 [SheetHost.onEntrySelected]。
 */
class LiveSearchSheet : BottomSheetDialogFragment() {

    /** 開啟面板的 Activity 實作：提供即時圖層並接收選取結果。 */
    interface SheetHost {
        /**
         * A null controller gives an empty entry list.
         */
        val controller: LiveLayerController?
        fun onEntrySelected(entry: SearchEntry)
    }

    /**
     * label is the text of the category chip.
     */
    enum class Cat(val label: String) { CAM("攝影機"), ROAD("道路"), CMS("電子告示"), SA("服務區") }

    /**
     * One search result. iconRes is a drawable resource id, "sa:<parking colour>" for a
     * service-area logo, or null. Road entries carry their line coordinates and road properties.
     */
    class SearchEntry(
        val cat: Cat,
        val title: String,
        val subtitle: String,
        val haystack: String,
        val iconRes: Any?,
        val region: String?,
        val targetKind: String,
        val targetId: String,
        coords: List<JSONArray> = emptyList(),
        val roadProps: JSONObject? = null,
    ) {
        /** Every [lng, lat] point of the entry's lines, in line order. */
        val coords: List<DoubleArray> = coords.flatMap { line ->
            (0 until line.length()).map { i -> line.getJSONArray(i).let { doubleArrayOf(it.getDouble(0), it.getDouble(1)) } }
        }
    }

    companion object {
        /**
         * Matches 國道 followed by a number and an optional 甲; groups 1 and 2 build the region key.
         */
        private val FWY_CODE = Regex("""國道(\d+)(甲)?""")
        /**
         * Matches 台 followed by a number and an optional 甲 or 乙.
         */
        private val THB_CODE = Regex("""台(\d+)(甲|乙)?""")

        /** 依名稱中的路線代號分組：國道 → "f:國N"，省道 → "e:台N"；無代號回 null。 */
        fun regionOf(name: String): String? {
            // Freeways are tried first. Examples: "國道3甲" → "f:國3甲"; "臺61線" becomes "台61線" →
            // "e:台61".
            val text = name.replace('臺', '台')
            FWY_CODE.find(text)?.let { return "f:國" + it.groupValues[1] + it.groupValues[2] }
            THB_CODE.find(text)?.let { return "e:台" + it.groupValues[1] + it.groupValues[2] }
            return null
        }

        /** 搜尋用正規化文字：小寫、臺→台、空白壓成單一半形空白。 */
        fun keyOf(text: String): String =
            text.lowercase().replace('臺', '台').replace('　', ' ').trim().replace(Regex("""\s+"""), " ")

        /**
         * "tpe" is shown as 臺北市. Otherwise the part after the colon is shown, e.g. "f:國3" → "國3".
         * A key with no colon is shown whole.
         */
        private fun regionLabel(region: String): String =
            if (region == "tpe") "臺北市" else region.substringAfter(':')
    }

    /**
     * items is the full index and shown is the filtered view the adapter reads. A null cat or
     * region means all; query is held in keyOf form.
     */
    private var items: List<SearchEntry> = emptyList()
    private var shown: List<SearchEntry> = emptyList()
    private var cat: Cat? = null
    private var region: String? = null
    private var query = ""
    private lateinit var catRow: LinearLayout
    private lateinit var regionRow: LinearLayout
    private lateinit var adapter: EntryAdapter

    /**
     * d converts dp to pixels, e.g. 16 dp at density 2.0 gives 32 px.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val d = ctx.resources.displayMetrics.density
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), 0)
        }
        val input = EditText(ctx).apply {
            hint = "搜尋攝影機、道路、電子告示、服務區"
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Each edit normalises the text again and refilters at once.
                override fun afterTextChanged(s: Editable?) {
                    query = keyOf(s?.toString() ?: "")
                    applyFilter()
                }
            })
        }
        root.addView(input)
        catRow = LinearLayout(ctx)
        root.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(catRow) })
        regionRow = LinearLayout(ctx)
        root.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(regionRow) })
        adapter = EntryAdapter(ctx)
        val list = ListView(ctx).apply {
            adapter = this@LiveSearchSheet.adapter
            // getOrNull guards against a stale position. If the activity is not a SheetHost, the
            // sheet just closes.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val entry = shown.getOrNull(position) ?: return@OnItemClickListener
                (activity as? SheetHost)?.onEntrySelected(entry)
                dismiss()
            }
        }
        // The list has a fixed height of 420 dp.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (420 * d).toInt()))
        // Runs after the rows and the adapter exist, so the chips and the filter are built.
        syncItems()
        return root
    }

    /** 重新讀取控制器的索引（資料更新後由 Activity 呼叫）。 */
    fun syncItems() {
        items = (activity as? SheetHost)?.controller?.getSearchIndexList() ?: emptyList()
        // catRow and regionRow are assigned before adapter, so an initialised adapter means both
        // rows exist.
        if (!::adapter.isInitialized) return
        buildChips()
        applyFilter()
    }

    private fun buildChips() {
        val ctx = context ?: return
        catRow.removeAllViews()
        // "全部" clears both cat and region. Every chip click rebuilds the rows so the highlight
        // follows the selection.
        catRow.addView(chip(ctx, "全部", cat == null) { cat = null; region = null; buildChips(); applyFilter() })
        for (c in Cat.values()) {
            // Categories with no entries are not offered.
            if (items.none { it.cat == c }) continue
            // Choosing a category clears region, because the regions offered depend on the
            // category.
            catRow.addView(chip(ctx, c.label, cat == c) { cat = c; region = null; buildChips(); applyFilter() })
        }
        regionRow.removeAllViews()
        // Regions come from the entries in the current category, with nulls dropped. The row
        // appears only with two or more, e.g. only "f:國1" gives no region row.
        val regions = items.filter { cat == null || it.cat == cat }.mapNotNull { it.region }.distinct()
        if (regions.size > 1) {
            regionRow.addView(chip(ctx, "全部路線", region == null) { region = null; buildChips(); applyFilter() })
            for (r in regions) {
                regionRow.addView(chip(ctx, regionLabel(r), region == r) { region = r; buildChips(); applyFilter() })
            }
        }
    }

    private fun applyFilter() {
        if (!::adapter.isInitialized) return
        // keyOf has collapsed whitespace, so splitting on ' ' gives the words. Every word must be
        // a substring of haystack, compared as is; an empty query matches every entry.
        val words = query.split(' ').filter { it.isNotEmpty() }
        shown = items.filter { e ->
            (cat == null || e.cat == cat) && (region == null || e.region == region) &&
                words.all { e.haystack.contains(it) }
        }
        adapter.notifyDataSetChanged()
    }

    private fun chip(ctx: Context, text: String, selected: Boolean, onClick: () -> Unit): TextView {
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setPadding((10 * d).toInt(), (6 * d).toInt(), (10 * d).toInt(), (6 * d).toInt())
            // A selected chip is white at full opacity; the others are grey at 0.7.
            setTextColor(if (selected) Color.WHITE else Color.parseColor("#C5CDD5"))
            alpha = if (selected) 1f else 0.7f
            setOnClickListener { onClick() }
        }
    }

    /**
     * Reads shown directly, so notifyDataSetChanged must follow each replacement of shown.
     */
    private inner class EntryAdapter(private val ctx: Context) : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        /**
         * convertView is ignored and a new row is built on every call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val entry = shown[position]
            val d = ctx.resources.displayMetrics.density
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt())
            }
            val icon = ImageView(ctx)
            // An Int is a drawable id. "sa:<key>" draws a logo in that parking colour, or in
            // #22c55e when the key is missing. Any other value leaves the icon empty.
            when (val res = entry.iconRes) {
                is Int -> icon.setImageResource(res)
                is String -> if (res.startsWith("sa:")) {
                    val color = Color.parseColor(LiveLayerController.getParkingColors()[res.removePrefix("sa:")] ?: "#22c55e")
                    icon.setImageDrawable(BitmapDrawable(ctx.resources, RoadIconRenderer.createLogoBitmap(color, d)))
                }
            }
            row.addView(icon, LinearLayout.LayoutParams((28 * d).toInt(), (28 * d).toInt()).apply { marginEnd = (10 * d).toInt() })
            val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(ctx).apply { text = entry.title; textSize = 15f })
            // An empty subtitle adds no second line.
            if (entry.subtitle.isNotEmpty()) {
                texts.addView(TextView(ctx).apply { text = entry.subtitle; textSize = 12f; alpha = 0.7f })
            }
            row.addView(texts)
            return row
        }
    }
}

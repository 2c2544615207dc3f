package com.norrator.getweatherAPP.report

import com.norrator.getweatherAPP.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the searchable entry list ([LiveSearchSheet.SearchEntry]) from the live
 * map layers: cameras, roads, CMS boards and service areas.
 * Pure derivation: no rendering, no I/O, just the data the controller already holds.
 */
internal object SearchIndex {

    /** Region bucket for a road / camera name, or null when it isn't known. */
    private fun lookupRegion(name: String): String? = LiveSearchSheet.regionOf(name)

    /** Normalised search text for an entry. */
    private fun searchKey(text: String): String = LiveSearchSheet.keyOf(text)

    fun buildItems(lv: LiveLayerController): List<LiveSearchSheet.SearchEntry> {
        val items = mutableListOf<LiveSearchSheet.SearchEntry>()
        // Cameras — skipped when they have no position or no stream key.
        for (c in lv.getCams()) {
            if (c.lat.isNaN() || c.lng.isNaN()) continue
            // Prefer code and fall back to id. A camera with neither cannot be targeted.
            val streamKey = c.code.ifEmpty { c.id }
            if (streamKey.isEmpty()) continue
            val icon = when (c.cat) {
                "epa_aq"           -> R.drawable.map_epa_cam
                "yt_attractions"   -> R.drawable.map_attraction_cam
                else               -> R.drawable.map_highway_cam0
            }
            // Region — freeway / provincial cameras by road name, Taipei City cameras in the "tpe" bucket.
            val region = when {
                c.cat == "freeway" -> lookupRegion(c.name) ?: "f:國"
                c.cat == "thb"     -> lookupRegion(c.name) ?: "e:省"
                c.cat == "tpe_city" -> "tpe"
                else               -> null
            }
            // Description when it adds something beyond the name, else the category name.
            val subtitle = if (c.desc.isNotEmpty() && c.desc != c.name) c.desc else c.catName
            val haystack = searchKey("${c.name} ${c.desc} ${c.catName}")
            items += LiveSearchSheet.SearchEntry(LiveSearchSheet.Cat.CAM, c.name, subtitle,
                haystack, icon, region, "cam", streamKey)
        }

        // Roads — one entry per road feature, except Taipei roads, which are
        // grouped by road + direction into a single entry carrying all their coordinates.
        lv.getFwyFeatures()?.let { fwy ->
            val tpeGroups = linkedMapOf<String, Pair<JSONObject, ArrayList<JSONArray>>>()
            for (i in 0 until fwy.length()) {
                val f = fwy.getJSONObject(i)
                val p = f.getJSONObject("properties")
                val road = p.optString("road"); if (road.isEmpty()) continue
                val coords = f.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
                // A missing "rt" gives null here, not the empty string that optString(name)
                // returns.
                val rt = p.optString("rt", null)
                val kind = LiveLayerController.classifyRoadKind(rt, p.optString("id"), road)
                val dir = WeatherLabels.directionLabel(p.optString("dir"))
                if (kind == "tpe") {                                       // Taipei → group by road + direction
                    // The key uses the raw direction code, not its label. The first feature seen
                    // supplies roadProps for the whole group. linkedMapOf keeps groups in
                    // first-seen order.
                    tpeGroups.getOrPut("$road|${p.optString("dir")}") { Pair(p, ArrayList()) }.second.add(coords)
                } else {
                    val s = p.optString("start"); val e = p.optString("end")
                    // If only one end is known, this still yields the arrow, e.g. " → B".
                    val sub = if (s.isEmpty() && e.isEmpty()) "" else "$s → $e"
                    val region = lookupRegion(road) ?: if (kind == "thb") "e:省" else "f:國"
                    val haystack = searchKey("$road $dir $s $e")
                    items += LiveSearchSheet.SearchEntry(LiveSearchSheet.Cat.ROAD, "$road　$dir", sub, haystack,
                        iconRes = null, region = region, targetKind = "road", targetId = p.optString("id"),
                        coords = listOf(coords), roadProps = p)
                }
            }
            // Taipei groups are added only after every other road feature, so they always follow
            // the non-Taipei roads in the list.
            for ((key, pc) in tpeGroups) {                               // one result per (road, direction)
                val (p, coordsList) = pc
                val title = "${p.optString("road")}　${WeatherLabels.directionLabel(p.optString("dir"))}"
                // Full-width spaces become ASCII so road and direction are separate words in the
                // search key.
                val haystack = searchKey(title.replace('　', ' '))
                items += LiveSearchSheet.SearchEntry(LiveSearchSheet.Cat.ROAD, title, subtitle = "", haystack,
                    iconRes = null, region = "tpe", targetKind = "road", targetId = "tpe:$key",
                    coords = coordsList, roadProps = p)
            }
        }

        // CMS boards — searchable by road / location / text / status.
        for (o in lv.getCmsList()) {
            val code = o.optString("code").ifEmpty { o.optString("id") }
            if (code.isEmpty()) continue
            val tt = o.optBoolean("tt"); val rt = o.optBoolean("routine"); val fee = o.optBoolean("fee")
            // The order sets precedence: a board flagged both tt and fee gets the time icon. With
            // no flag set it gets the warning icon.
            val icon = when {
                tt -> R.drawable.map_cms_time; rt -> R.drawable.map_cms_normal
                fee -> R.drawable.map_cms_fee; else -> R.drawable.map_cms_warning
            }
            val title = listOf(o.optString("road"), WeatherLabels.directionLabel(o.optString("dir")),
                o.optString("km")).filter { it.isNotEmpty() }.joinToString("　")
            // The subtitle falls back to the board text, but the haystack always holds both loc
            // and text.
            val loc = o.optString("loc").ifEmpty { o.optString("text") }
            val showing = LiveLayerController.cmsStatusText(tt, rt, fee)
            val haystack = searchKey("$title ${o.optString("loc")} ${o.optString("text")} $showing")
            // Unknown roads fall back to the freeway bucket.
            val region = lookupRegion(o.optString("road")) ?: "f:國"
            items += LiveSearchSheet.SearchEntry(LiveSearchSheet.Cat.CMS, title, loc, haystack, icon,
                region = region, targetKind = "cms", targetId = code)
        }

        // Service areas — searchable by name / road / km.
        for (o in lv.getFwyAreas()) {
            val id = o.optString("id"); if (id.isEmpty()) continue
            val parking = o.optString("parking")
            // Parking values that are not in parkingColors map to green, so the icon key always
            // names a known colour. For example, "x" becomes "sa:green".
            val colorKey = if (LiveLayerController.getParkingColors().containsKey(parking)) parking else "green"
            val sub = listOf(o.optString("road"), o.optString("km")).filter { it.isNotEmpty() }.joinToString("　")
            val title = o.optString("name")
            val haystack = searchKey("${o.optString("name")} ${o.optString("road")} ${o.optString("km")}")
            val region = lookupRegion(o.optString("road")) ?: "f:國"
            items += LiveSearchSheet.SearchEntry(LiveSearchSheet.Cat.SA, title, sub, haystack, "sa:$colorKey",
                region = region, targetKind = "sa", targetId = id)
        }
        return items
    }
}

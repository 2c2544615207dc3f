/*
 * Keeps one process-wide location snapshot that partial updates merge into.
 */
package com.norrator.getweatherAPP.report

object LocationCache {
    data class Snapshot(
        val county: String?,
        val district: String?,
        val lat: Double?,
        val lng: Double?,
        val atSec: Long
    )

    @Volatile
    private var snapshot: Snapshot? = null

    fun getSnapshot(): Snapshot? = snapshot

    /**
     * Null arguments keep the previous value, so updateCoords(25.0, 121.5) keeps county and
     * district; atSec is refreshed on every call, in epoch seconds.
     */
    fun updateSnapshot(county: String?, district: String?, lat: Double?, lng: Double?) {
        val prev = snapshot
        snapshot = Snapshot(
            county = county ?: prev?.county,
            district = district ?: prev?.district,
            lat = lat ?: prev?.lat,
            lng = lng ?: prev?.lng,
            atSec = System.currentTimeMillis() / 1000
        )
    }

    fun updateCoords(lat: Double, lng: Double) {
        updateSnapshot(null, null, lat, lng)
    }
}

package com.norrator.getweatherAPP.report

import com.google.android.gms.maps.model.LatLng

/**
 * One named area may span several polygons, each a list of LatLng points.
 */
data class TyWarnArea(
        val name: String,
        val polygons: List<List<LatLng>>
)

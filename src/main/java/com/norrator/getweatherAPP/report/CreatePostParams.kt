/*
 * Holds the values gathered for creating a post, from weather and feeling through location,
 * phenomena and visibility to the confidence scores and the modVer value.
 */
package com.norrator.getweatherAPP.report

data class CreatePostParams(
    val weather: String,
    val feeling: String?,
    val content: String?,
    val photoObject: String?,
    val videoObject: String?,
    val lat: Double?,
    val lng: Double?,
    val locationName: String?,
    val district: String?,
    val visibility: String?,
    val phenomena: List<String>,
    val weatherChange: String?,
    val precise: Boolean,
    val textConf: Int?,
    val textCat: String?,
    val mediaConf: Int?,
    val personConf: Int?,
    val freshConf: Int?,
    val shotConf: Int?,
    val qrLink: Boolean?,
    val modVer: Int,
)

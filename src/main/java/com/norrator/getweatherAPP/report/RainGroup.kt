package com.norrator.getweatherAPP.report

/** 一組縣市雨量預測（24 小時或累積）。 */
data class RainGroup(val areas: List<TyRainArea>)

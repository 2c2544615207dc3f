package com.norrator.getweatherAPP.report

/**
 * Suspends on the network fetch and returns its result unchanged.
 */
private suspend fun reloadPostsMapData() = ReportApiClient.fetchMapPosts()

/*
 * Suspends while fetching map posts through the report API client.
 */
package com.norrator.getweatherAPP.report

internal suspend fun reloadPostsMapData() = ReportApiClient.mapPosts()

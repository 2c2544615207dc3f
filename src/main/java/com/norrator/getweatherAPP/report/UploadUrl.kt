/*
 * Pairs upload URLs with object paths for a file and an optional thumbnail.
 */
package com.norrator.getweatherAPP.report

data class UploadUrl(
  val uploadUrl: String,
  val objectPath: String,
  val thumbUploadUrl: String?,
  val thumbObjectPath: String?,
)

package com.norrator.getweatherAPP.report

/**
 * 帶 HTTP 狀態碼的後端 API 例外。
 */
class ApiException(val status: Int, message: String) : Exception(message)

/*
 * Holds a notice text with an optional link, compared and copied by value.
 */
package com.norrator.getweatherAPP.report

data class MapNotice(val txt: String, val url: String?)

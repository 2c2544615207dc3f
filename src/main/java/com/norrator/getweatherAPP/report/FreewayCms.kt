package com.norrator.getweatherAPP.report

import org.json.JSONObject

/** A CMS snapshot: its update stamp and the message list. */
data class FreewayCms(val updated: String, val items: List<JSONObject>)

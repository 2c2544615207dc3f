package com.norrator.getweatherAPP.report

/** 从控制器状态重建搜索索引项。 */
internal fun rebuildSearchIndex(controller: LiveLayerController) = SearchIndex.buildItems(controller)

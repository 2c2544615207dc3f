/*
 * Holds on/off flags for each forecast source and maps model ids onto those flags.
 */
package com.norrator.getweatherAPP.report

data class TySources(
    val jma: Boolean,
    val ec: Boolean,
    val fnv3: Boolean,
    val genesis: String?
) {
    val hasAnyEnabled get() = jma || ec || fnv3

    /**
     * Any id not listed here defaults to enabled rather than hidden.
     */
    fun isModelEnabled(modelId: String): Boolean = when (modelId) {
        "fnv3ens", "fnv3"      -> fnv3
        "jma"                  -> jma
        "aifsens","ec","aifs", "ecens" -> ec
        else -> true
    }
}

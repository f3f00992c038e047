/*
 * One import row: raw values stay fixed, while the mapping, status, error list, ignore flag and
 * allocations can change afterwards.
 */
package model

data class ImportRow(
    val rowIndex: Int,
    val rawValues: Map<String, String>,
    var mappedValues: Map<String, String> = emptyMap(),
    var status: ImportRowStatus = ImportRowStatus.VALID,
    val errors: MutableList<String> = mutableListOf(),
    var ignored: Boolean = false,
    var resolvedAllocations: List<Pair<Int, Double>> = emptyList()
)

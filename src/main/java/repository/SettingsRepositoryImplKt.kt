package repository

/** Encodes declared years as a CSV string (`"2023,2024,2025"`). Sorted for stable output. */
internal fun encodeForeignFundingYears(years: Set<Int>): String =
    years.sorted().joinToString(",")

/** Decodes a CSV string into a set of years. Unparseable tokens are dropped silently. */
internal fun decodeForeignFundingYears(raw: String?): Set<Int> =
    raw?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()

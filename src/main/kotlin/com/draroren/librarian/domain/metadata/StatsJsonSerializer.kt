/*
 * Turns BookStats into pretty-printed JSON text and back, with both directions sharing one
 * configured Json instance.
 */
package com.draroren.librarian.domain.metadata

import com.draroren.librarian.domain.model.BookStats

import kotlinx.serialization.json.Json

/**
 * Singleton JSON serializer for BookStats
 */
object StatsJsonSerializer {
    val json = Json {
        prettyPrint = true
        // Decoding tolerates keys that BookStats lacks and lenient syntax, while encoding writes
        // even properties left at their defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    fun encodeStats(stats: BookStats): String =
        json.encodeToString(BookStats.serializer(), stats)

    fun decodeStats(jsonString: String): BookStats =
        json.decodeFromString(BookStats.serializer(), jsonString)
}

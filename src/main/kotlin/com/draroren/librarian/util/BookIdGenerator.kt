package com.draroren.librarian.util

import kotlin.math.abs

/**
 * ID generator for books.
 *
 * IDs can be generated from combined data (path key | URI key) so that books
 * with identical names in different locations get different IDs.
 */
object BookIdGenerator {
    /**
     * Generate an ID from a path string.
     * Uses the absolute value of the string hash; 0 is mapped to 1.
     */
    fun generateId(path: String): Int {
        // Distinct paths can share a hash, so IDs may collide. A zero result is remapped to 1.
        return abs(path.hashCode()).takeIf { it != 0 } ?: 1
    }

    /**
     * Generate an ID from combined data (pathKey | uriKey).
     */
    fun generateId(pathKey: String, uriKey: String): Int {
        // The same name under a different pathKey or uriKey produces a different combined string.
        val combined = "$pathKey|$uriKey"
        return generateId(combined)
    }
}

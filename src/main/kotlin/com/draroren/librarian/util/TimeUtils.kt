package com.draroren.librarian.util

/**
 * Time utility functions for consistent time handling across the app.
 */
object TimeUtils {
    /**
     * Integer division truncates, so 12,999 ms gives 12 s.
     */
    fun getCurrentTimeSeconds(): Long = System.currentTimeMillis() / 1000
    fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
}

/*
 * Adds up extracted byte counts and throws once the running total exceeds the limit; reaching it
 * exactly is allowed.
 */
package com.draroren.librarian.domain.player2

class ZipExtractionBudget(private val limitBytes: Long = MAX_EXTRACTED_ZIP_BYTES) {
    var usedBytes: Long = 0
        private set

    fun consume(bytes: Long) {
        usedBytes += bytes
        if (usedBytes > limitBytes) throw ZipTooLargeException(limitBytes)
    }
}

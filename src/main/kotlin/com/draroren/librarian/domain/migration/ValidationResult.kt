/*
 * Holds the outcome of comparing old and new totals for listening time, bookmark count and
 * finished books, with an overall validity flag and an optional error message. Every field is
 * mutable and defaults to false, zero or null, so a result starts out invalid and can be filled in
 * after construction.
 */
package com.draroren.librarian.domain.migration

/**
 * Results from validating a migration.
 */
data class ValidationResult(
    var isValid: Boolean = false,
    var listeningTimeMatches: Boolean = false,
    var oldListeningTime: Long = 0,
    var newListeningTime: Long = 0,
    var bookmarkCountMatches: Boolean = false,
    var oldBookmarkCount: Long = 0,
    var newBookmarkCount: Long = 0,
    var finishedBooksMatch: Boolean = false,
    var oldFinishedCount: Long = 0,
    var newFinishedCount: Long = 0,
    var error: String? = null
) {
    /**
     * Builds a multi-line report with one line per compared metric, showing the match flag next to
     * both counts.
     */
    override fun toString(): String {
        return buildString {
            appendLine("Validation Result:")
            appendLine("  Valid: $isValid")
            appendLine("  Listening Time: $listeningTimeMatches (old: $oldListeningTime, new: $newListeningTime)")
            appendLine("  Bookmarks: $bookmarkCountMatches (old: $oldBookmarkCount, new: $newBookmarkCount)")
            appendLine("  Finished Books: $finishedBooksMatch (old: $oldFinishedCount, new: $newFinishedCount)")
            // The error line is added only when an error is set, so a result without one prints
            // exactly five lines.
            if (error != null) {
                appendLine("  Error: $error")
            }
        }
    }
}

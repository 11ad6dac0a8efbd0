package com.draroren.librarian.domain.local

/**
 * Pure rules for deciding which directories in the library tree hold book
 * audio. Kept free of any I/O.
 */
object LibraryScanRules {

    /**
     * Entries are lower-case because isAudioFileName lowercases the extension before the lookup.
     */
    val AUDIO_EXTENSIONS: Set<String> = setOf(
        "mp3", "m4a", "m4b", "aac", "ogg", "flac", "wav", "opus"
    )

    /** Marker files that take a folder out of the library. */
    const val COMBINED_MARKER_FILENAME = "librarian-combined-into.json"
    const val DUPLICATE_MARKER_FILENAME = "librarian-duplicate-of.json"

    /** Directory names that are never part of the book tree on-device. */
    private val SYSTEM_DIR_NAMES = setOf(
        "Inbox", "tmp", "private", "var", "proc", "lost+found",
        // Common Android shared-storage roots that aren't audiobooks.
        "Android", "DCIM", "Download", "Pictures"
    )

    fun isAudioFileName(name: String): Boolean {
        // With no dot the extension is "", which never matches, so extension-less names are not
        // audio. Lowercasing lets "Track.MP3" match.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in AUDIO_EXTENSIONS
    }

    /** Hidden directories (dot-prefixed) and known system dirs are skipped. */
    fun isSkippedDirectory(name: String): Boolean =
        name.startsWith(".") || SYSTEM_DIR_NAMES.contains(name)

    /** A folder is consumed if a combined-into or duplicate-of marker exists. */
    fun isMarkedAsConsumed(markerFileNames: Set<String>): Boolean =
        COMBINED_MARKER_FILENAME in markerFileNames ||
            DUPLICATE_MARKER_FILENAME in markerFileNames
}

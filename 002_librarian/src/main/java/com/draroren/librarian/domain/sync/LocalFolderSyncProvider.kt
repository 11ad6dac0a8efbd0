package com.draroren.librarian.domain.sync

private const val TAG = "LocalFolderSync"

private const val EVENTS_SUBPATH = "librarian-sync/events"

private const val FILE_PREFIX = "librarian-events-"

/**
 * Retention period for this device's own events files: 30 days.
 */
const val OWN_FILE_RETENTION_MS = 30L * 24 * 60 * 60 * 1_000

/**
 * True iff [fileName] looks like a lightweight-sync events file owned by
 * [deviceId] (i.e. `librarian-events-<deviceId>-<digits>.json`).
 */
fun isOwnSyncFile(fileName: String, deviceId: String): Boolean {
    val prefix = "$FILE_PREFIX$deviceId-"
    // Unchanged name means the prefix was absent, so the file isn't ours.
    val tail = fileName.removePrefix(prefix).takeIf { it != fileName } ?: return false
    val digits = tail.removeSuffix(".json")
    // Rejects an empty digit run and any non-digit characters.
    return digits.isNotEmpty() && digits.all { it.isDigit() }
}

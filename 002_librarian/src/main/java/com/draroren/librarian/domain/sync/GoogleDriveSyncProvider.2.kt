package com.draroren.librarian.domain.sync

import kotlin.time.Instant

private const val TAG = "GoogleDriveSync"
private const val FOLDER_NAME = "librarian-sync"
private const val EVENTS_FOLDER_NAME = "events"
private const val FILE_PREFIX = "librarian-events-"
private const val DRIVE_API = "https://www.googleapis.com/drive/v3"
private const val DRIVE_UPLOAD_API = "https://www.googleapis.com/upload/drive/v3"

// Matches RFC 3339 timestamps with optional fractional seconds; the fraction is padded or truncated to
// milliseconds. Only UTC ("Z") timestamps are accepted.
private val DRIVE_TIMESTAMP_REGEX =
    Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""")

private fun parseDriveTimestampMs(value: String): Long? {
    val match = DRIVE_TIMESTAMP_REGEX.find(value.trim()) ?: return null
    // Fraction is padded or cut to three digits: ".5" gives "500", ".123456" gives "123", none
    // gives "000".
    val fractionalMillis = (match.groupValues[2] + "000").take(3)
    // Offsets like "+02:00" match the regex but are rejected here.
    val offset = match.groupValues[3].takeIf { it == "Z" }
        ?: return null
    // Yields null for well-formed but impossible dates, such as month 13.
    return runCatching {
        Instant.parse("${match.groupValues[1]}.$fractionalMillis$offset").toEpochMilliseconds()
    }.getOrNull()
}

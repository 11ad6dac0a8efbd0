package com.draroren.librarian.domain.events

/**
 * Has no path separator, so it names a single file within a directory.
 */
private const val EVENTS_FILE_NAME = "events.json"

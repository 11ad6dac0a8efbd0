@file:OptIn(ExperimentalTime::class)

package com.draroren.librarian.domain.debug

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/** One captured app log line; [id] grows with every entry, so a higher id is newer. */
data class LogEntry(
    val id: Long,
    val timestamp: Instant,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: String? = null,
)

/*
 * Keeps an in-memory list of log entries, newest first, and publishes it as a read-only StateFlow.
 * log stamps each entry with the next id and the current time, prepends it and trims the list.
 * warning is shorthand for the WARNING level.
 */
@file:OptIn(ExperimentalTime::class)

package com.draroren.librarian.domain.debug

import com.draroren.librarian.util.PlatformTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory log of the current run for the log viewer and bug reports. Newest entries come first;
 * only the last [MAX_ENTRIES] are kept.
 */
object AppLogCollector {
    private const val MAX_ENTRIES = 1000
    private var nextId = 0L

    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    /**
     * Synchronized so that taking the next id and updating the list happen as one step, and list
     * order always matches id order.
     */
    @Synchronized
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        val entry = LogEntry(
            id = nextId++,
            timestamp = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()),
            level = level,
            tag = tag,
            message = message,
            throwable = throwable?.stackTraceToString(),
        )
        // With 1000 entries held, a new one makes 1001, and take drops the oldest.
        _logs.update { (listOf(entry) + it).take(MAX_ENTRIES) }
    }

    fun warning(tag: String, message: String, throwable: Throwable? = null) =
        log(LogLevel.WARNING, tag, message, throwable)
}

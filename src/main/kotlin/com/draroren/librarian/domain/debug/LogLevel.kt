package com.draroren.librarian.domain.debug

/** Severity of an app log entry, lowest first, so levels compare with >=. */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    ASSERT,
}

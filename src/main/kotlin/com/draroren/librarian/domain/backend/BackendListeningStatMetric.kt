/*
 * Kinds of metric a backend can report, each with a numeric value.
 */
package com.draroren.librarian.domain.backend

enum class BackendListeningStatMetric {
    TOTAL_LISTENING_TIME,
    TODAY_LISTENING_TIME,
    RECENT_ACTIVITY_TIME,
    PLAY_COUNT,
}

package com.draroren.librarian.domain.backend

/**
 * Listening stat reported by a backend, as a single metric and its value.
 */
data class BackendListeningStat(
    val metric: BackendListeningStatMetric,
    val value: Long,
)

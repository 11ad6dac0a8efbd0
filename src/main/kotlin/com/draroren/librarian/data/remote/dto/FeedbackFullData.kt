/*
 * Serializable bundle pairing a list of log entries with a list of API call entries; both are
 * required.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackFullData(
    val logs: List<LogEntry>,
    val apiCalls: List<ApiCallEntry>
)

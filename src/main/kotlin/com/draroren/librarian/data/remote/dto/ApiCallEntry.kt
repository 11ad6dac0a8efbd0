/*
 * Serializable log entry for one HTTP call; only timestamp, method and url are required, and the
 * rest default to null.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiCallEntry(
    val timestamp: String,
    val method: String,
    val url: String,
    val statusCode: Int? = null,
    val requestBody: String? = null,
    val responseBody: String? = null,
    val durationMs: Long? = null,
)

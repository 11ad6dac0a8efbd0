/*
 * Keeps an in-memory history of HTTP exchanges, newest first, as a read-only StateFlow. record
 * builds a TrackedRequest from the request and response details, gives it the next id and the
 * current time, prepends it and trims the list to the cap. Consumers only observe requests;
 * nothing here removes entries except the trim.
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
 * Requests seen by [NetworkTrackerPlugin], newest first, for the request tracker and bug reports.
 * Only the last [MAX_REQUESTS] are kept.
 */
object NetworkTracker {
    private const val MAX_REQUESTS = 200
    private var nextId = 0L

    /**
     * durationMs is nullable and stored as passed. A higher id means a newer request, because the
     * counter only advances inside record.
     */
    data class TrackedRequest(
        val id: Long,
        val timestamp: Instant,
        val method: String,
        val url: String,
        val requestHeaders: Map<String, String>,
        val requestBody: String?,
        val statusCode: Int,
        val responseHeaders: Map<String, String>,
        val responseBody: String?,
        val durationMs: Long?,
    )

    private val _requests = MutableStateFlow<List<TrackedRequest>>(emptyList())
    val requests: StateFlow<List<TrackedRequest>> = _requests.asStateFlow()

    /**
     * Synchronized so that id assignment and the list update happen together, and ids stay unique
     * and ordered across threads.
     */
    @Synchronized
    fun record(
        method: String,
        url: String,
        requestHeaders: Map<String, String>,
        requestBody: String?,
        responseStatus: Int,
        responseHeaders: Map<String, String>,
        responseBody: String?,
        durationMs: Long?,
    ) {
        val entry = TrackedRequest(
            id = nextId++,
            timestamp = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()),
            method = method,
            url = url,
            requestHeaders = requestHeaders,
            requestBody = requestBody,
            statusCode = responseStatus,
            responseHeaders = responseHeaders,
            responseBody = responseBody,
            durationMs = durationMs,
        )
        /**
         * With 200 requests held, a new one makes 201, and take keeps only the newest 200.
         */
        _requests.update { (listOf(entry) + it).take(MAX_REQUESTS) }
    }
}

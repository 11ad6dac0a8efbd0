/*
 * A Ktor client plugin that times each request and, when its response arrives, passes the method,
 * URL, headers, request body, status, response body summary and elapsed time to
 * NetworkTracker.record. The request hook stores a start time in the request attributes and the
 * response hook reads it back, so the duration is null if no start time was stored. Response
 * bodies are read only for JSON, plain text or HTML, and are replaced by placeholder text when
 * skipped or unreadable.
 */
package com.draroren.librarian.domain.debug

import com.draroren.librarian.util.PlatformTime
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent
import io.ktor.util.AttributeKey

/**
 * Shared by both hooks and holds the PlatformTime.currentTimeMillis value taken when the request
 * was sent.
 */
private val startTimeKey = AttributeKey<Long>("NetworkTrackerStartTime")

/**
 * Set this attribute on any HttpRequestBuilder to skip capturing the response body.
 */
val NetworkTrackerSkipBody = AttributeKey<Boolean>("NetworkTrackerSkipBody")

val NetworkTrackerPlugin: ClientPlugin<Unit> = createClientPlugin("NetworkTrackerPlugin") {
    onRequest { request, _ ->
        request.attributes.put(startTimeKey, PlatformTime.currentTimeMillis())
    }

    onResponse { response ->
        val startTime = response.request.attributes.getOrNull(startTimeKey)
        val durationMs = startTime?.let { PlatformTime.currentTimeMillis() - it }
        val request = response.request

        val requestHeaders = mutableMapOf<String, String>()
        // A header with several values is flattened to one string, so values a and b become "a,
        // b".
        request.headers.forEach { name, values ->
            requestHeaders[name] = values.joinToString(", ")
        }

        // Only text and byte-array bodies are captured, and byte bodies are decoded as UTF-8; any
        // other content type gives null.
        val requestBody = when (val content = request.content) {
            is TextContent -> content.text
            is ByteArrayContent -> content.bytes().decodeToString()
            else -> null
        }

        val responseHeaders = mutableMapOf<String, String>()
        response.headers.forEach { name, values ->
            responseHeaders[name] = values.joinToString(", ")
        }

        // Determine whether to skip reading the response body.
        // Skip for: explicit skip flag, download endpoints, stream endpoints, attachments.
        val path = request.url.encodedPath
        // Any one match skips the body; for example, the path "/api/stream/3" matches "/stream".
        val skipBody = request.attributes.getOrNull(NetworkTrackerSkipBody) == true ||
                path.contains("/download/") ||
                path.contains("/stream") ||
                response.headers["Content-Disposition"]?.contains("attachment") == true

        val responseBodyText = if (skipBody) {
            "[Download/stream content]"
        } else {
            // A failed read becomes placeholder text, so the exchange is still recorded.
            try {
                val contentType = response.contentType()
                if (contentType != null && (
                    contentType.match(ContentType.Application.Json) ||
                    contentType.match(ContentType.Text.Plain) ||
                    contentType.match(ContentType.Text.Html))
                ) {
                    // Keeps at most the first 4096 characters of the body.
                    response.bodyAsText().take(4096)
                } else {
                    "[Binary content: ${contentType ?: "unknown"}]"
                }
            } catch (e: Exception) {
                "[Could not read response body]"
            }
        }

        NetworkTracker.record(
            method = request.method.value,
            url = request.url.toString(),
            requestHeaders = requestHeaders,
            requestBody = requestBody,
            responseStatus = response.status.value,
            responseHeaders = responseHeaders,
            responseBody = responseBodyText,
            durationMs = durationMs,
        )
    }
}

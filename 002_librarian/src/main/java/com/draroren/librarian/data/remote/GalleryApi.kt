package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.settings.GallerySubmissionRecord
import com.draroren.librarian.logging.CrashReporter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val LOG_TAG = "GalleryApi"

private const val LOG_BODY_CHARS = 1500

/** Upper bound on the rejection detail length, in characters. */
private const val MAX_REJECTION_DETAIL = 300

/** Tolerant reader for gallery error bodies. */
internal val galleryErrorJson = Json { ignoreUnknownKeys = true }

/**
 * The 0..1 fraction of an upload that has been sent, for a progress indicator.
 *
 * Returns null when there is no total size to divide by or the total is not positive.
 */
fun uploadFraction(sent: Long, total: Long?): Float? {
    val knownTotal = total ?: return null
    // A zero total would divide to NaN or infinity.
    if (knownTotal <= 0L) return null
    // Clamped because sent can pass the total: 25 of 100 gives 0.25, 150 of 100 gives 1.0.
    return (sent.toFloat() / knownTotal).coerceIn(0f, 1f)
}

/** Reports a failed auth call and returns the typed exception to throw. */
fun galleryAuthFailure(status: Int, operation: String, reporter: CrashReporter): GalleryAuthenticationException {
    // Any status not listed, including 5xx, maps to UNAVAILABLE.
    val problem = when (status) {
        401, 409, 422 -> GalleryAuthProblem.INVALID_DETAILS
        429 -> GalleryAuthProblem.TOO_MANY_REQUESTS
        else -> GalleryAuthProblem.UNAVAILABLE
    }
    // Recorded with the reporter before it is returned, so the caller only throws it.
    return GalleryAuthenticationException(problem, "Gallery $operation failed: HTTP $status")
        .also(reporter::recordException)
}

/**
 * Reports a failed upload and returns the typed exception to throw.
 *
 * [responseBody] is only read for a 400/422 rejection, and its reason is carried onto the
 * exception.
 */
fun galleryUploadFailure(
    status: Int,
    reporter: CrashReporter,
    responseBody: String? = null,
): GalleryUploadException {
    val problem = when (status) {
        400, 422 -> GalleryUploadProblem.INVALID_SKIN
        413 -> GalleryUploadProblem.TOO_LARGE
        429 -> GalleryUploadProblem.TOO_MANY_REQUESTS
        else -> GalleryUploadProblem.UNAVAILABLE
    }
    // Other statuses never read the body, so their detail is always null.
    val detail = if (problem == GalleryUploadProblem.INVALID_SKIN) galleryRejectionDetail(responseBody) else null
    return GalleryUploadException(problem, "Gallery upload failed: HTTP $status", detail, status)
        .also(reporter::recordException)
}

/**
 * The reason given for rejecting an upload, extracted from its error body.
 *
 * Reads either a top-level `error` string or a per-field `errors` map; the top-level string
 * wins when both are present.
 *
 * Returns null when the body carries no reason we understand.
 */
fun galleryRejectionDetail(body: String?): String? {
    if (body.isNullOrBlank()) return null
    // Malformed JSON, or a root that is an array or string rather than an object, yields null
    // instead of throwing.
    val root = runCatching { galleryErrorJson.parseToJsonElement(body) as? JsonObject }
        .getOrNull() ?: return null

    // A per-field `errors` map whose values are message arrays or single strings.
    val fieldErrors = (root["errors"] as? JsonObject)
        ?.values
        ?.flatMap { value ->
            when (value) {
                is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                is JsonPrimitive -> listOfNotNull(value.takeIf(JsonPrimitive::isString)?.content)
                else -> emptyList()
            }
        }
        ?.joinToString("; ")

    // A single top-level `error` string.
    val topLevel = (root["error"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    // The top-level error beats field errors. Whitespace is trimmed before the 300-character cut,
    // and an empty result, such as from an empty errors map, becomes null.
    return (topLevel ?: fieldErrors)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.take(MAX_REJECTION_DETAIL)
}

/** The submissions whose review state is known and still false. */
fun pendingSubmissions(
    submissions: List<GallerySubmissionRecord>,
    reviewStates: Map<Int, Boolean>,
): List<GallerySubmissionRecord> =
    submissions.filter { reviewStates[it.serverSkinId] == false }

package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.domain.settings.GallerySubmissionRecord
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.logging.CrashReporter
import com.draroren.librarian.logging.NoOpCrashReporter
import com.draroren.librarian.util.SkinsBaseUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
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

class GalleryApi(
    private val client: HttpClient,
    private val settingsManager: SettingsManager,
    private val crashReporter: CrashReporter = NoOpCrashReporter,
) {
    suspend fun authenticate(
        name: String?,
        email: String,
        password: String
    ): Result<GalleryCredentials> = runCatching {
        val operation = if (name == null) "login" else "register"

        try {
            val response = client.post("${SkinsBaseUrl.get()}/gallery/$operation") {
                contentType(ContentType.Application.Json)
                setBody(
                    if (name == null) {
                        GalleryLogin(email, password)
                    } else {
                        GalleryRegistration(name, email, password)
                    }
                )
            }

            if (!response.status.isSuccess()) {
                throw galleryAuthFailure(response.status.value, operation, crashReporter)
            }

            // The token is stored only after the body decodes. A failed decode leaves the previous
            // token in place.
            response.body<GalleryCredentials>().also { credentials ->
                settingsManager.updateGalleryToken(credentials.token)
            }
        } catch (error: Exception) {
            // runCatching would otherwise hold cancellation as an ordinary failure, and the error
            // built below would hide the specific auth error, so both pass through unchanged.
            if (error is CancellationException || error is GalleryAuthenticationException) {
                throw error
            }

            // Everything else, such as network errors or a reply whose body does not decode as
            // GalleryCredentials, is reported as UNAVAILABLE.
            throw GalleryAuthenticationException(
                GalleryAuthProblem.UNAVAILABLE,
                "Gallery $operation request failed"
            ).also(crashReporter::recordException)
        }
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun uploadSkin(
        name: String,
        author: String,
        version: String,
        description: String,
        skinData: ByteArray,
        onProgress: (Float) -> Unit = {}
    ): Result<GallerySubmission> = runCatching {
        try {
            val token = settingsManager.settings.value.galleryToken
            // This is checked before anything is logged or sent, so no request goes out without a
            // token.
            if (token.isBlank()) {
                Napier.w("Gallery upload skipped: no gallery sign-in token", tag = "GalleryApi")
                throw GallerySignInRequiredException().also(crashReporter::recordException)
            }
            val url = "${SkinsBaseUrl.get()}/skins/upload"
            // Log what is attempted and, below, what came back.
            Napier.i(
                "Gallery upload starting: POST $url name='$name' author='$author' version='$version' " +
                    "descriptionChars=${description.length} zipBytes=${skinData.size}",
                tag = "GalleryApi"
            )
            // A monotonic mark keeps the elapsed time unaffected by changes to the wall clock.
            val started = kotlin.time.TimeSource.Monotonic.markNow()
            val response = client.submitFormWithBinaryData(
                url = url,
                formData = formData {
                    append("name", name)
                    append("author", author)
                    append("version", version)
                    append("description", description)
                    append(
                        "file",
                        skinData,
                        Headers.build {
                            append(HttpHeaders.ContentType, "application/zip")
                            append(HttpHeaders.ContentDisposition, "filename=skin.zip")
                        }
                    )
                }
            ) {
                header(HttpHeaders.Authorization, "Bearer $token")
                onUpload { sent, total ->
                    uploadFraction(sent, total)?.let(onProgress)
                }
            }
            // One read of the body, before the status is judged, so every log line can
            // carry it. Kept cut down.
            val body = runCatching { response.bodyAsText() }.getOrNull()
            // The body is capped at 1500 characters so a large error page does not flood the log.
            val outcome = "status=${response.status.value} " +
                "contentType=${response.headers[HttpHeaders.ContentType]} " +
                "contentLength=${response.headers[HttpHeaders.ContentLength]} " +
                "elapsed=${started.elapsedNow()} body=${body?.take(LOG_BODY_CHARS)}"
            // This check comes before the general isSuccess check. Otherwise a 401 would be
            // reported as an ordinary upload failure and the stale token would be kept.
            if (response.status.value == 401) {
                // The stored token is no longer valid, so clear it.
                Napier.w("Gallery upload rejected, token no longer valid: $outcome", tag = "GalleryApi")
                // With the token blank, later uploads stop at the isBlank check without sending a
                // request.
                settingsManager.updateGalleryToken("")
                throw GallerySignInRequiredException().also(crashReporter::recordException)
            }
            if (!response.status.isSuccess()) {
                Napier.w("Gallery upload failed: $outcome", tag = "GalleryApi")
                throw galleryUploadFailure(response.status.value, crashReporter, body)
            }
            Napier.i("Gallery upload accepted: $outcome", tag = "GalleryApi")
            // The id is optional. A missing body or a body that is not valid JSON gives null, and
            // the upload still counts as accepted.
            GallerySubmission(serverSkinId = body?.let {
                runCatching { galleryErrorJson.decodeFromString<GallerySubmissionResponse>(it) }
                    .getOrNull()?.id
            })
        } catch (error: Exception) {
            // Only errors raised before a response arrived are turned into UNAVAILABLE. Errors
            // already classified above are rethrown as they are.
            if (error is CancellationException || error is GalleryUploadException || error is GallerySignInRequiredException) throw error
            // The server never answered: log the cause and report the gallery as unavailable.
            Napier.w("Gallery upload request failed before a response arrived", error, tag = "GalleryApi")
            throw GalleryUploadException(
                GalleryUploadProblem.UNAVAILABLE,
                "Gallery upload request failed"
            ).also(crashReporter::recordException)
        }
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Gallery approval states of the signed-in user's skins (one page of up to 100),
     * keyed by skin id.
     */
    suspend fun reviewStates(): Result<Map<Int, Boolean>> = runCatching {
        val token = settingsManager.settings.value.galleryToken
        // Unlike the upload path, these failures are not sent to the crash reporter.
        if (token.isBlank()) throw GallerySignInRequiredException()
        val response = client.get("${SkinsBaseUrl.get()}/skins/my-skins") {
            header(HttpHeaders.Authorization, "Bearer $token")
            // Only the first page is read. Skins beyond the first 100 are absent from the map.
            parameter("per_page", 100)
        }
        if (!response.status.isSuccess()) {
            throw galleryUploadFailure(response.status.value, crashReporter)
        }
        val decoded = response.body<PaginatedSkinsResponse>()
        // If an id appears twice, the later entry wins.
        decoded.skins.associate { it.id to it.galleryApproved }
    }.onFailure { if (it is CancellationException) throw it }

    /** Reports a failure while preparing a skin locally, before any request is made. */
    fun recordSubmissionPreparationFailure() {
        // The exception is created only to be recorded and is never thrown, so callers continue
        // normally.
        GalleryUploadException(
            GalleryUploadProblem.PREPARATION,
            "Gallery skin preparation failed"
        ).also(crashReporter::recordException)
    }
}

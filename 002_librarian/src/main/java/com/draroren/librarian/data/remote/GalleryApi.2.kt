package com.draroren.librarian.data.remote

import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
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
import kotlinx.serialization.decodeFromString
import java.util.concurrent.CancellationException

class GalleryApi(
    private val client: HttpClient,
    private val settingsManager: SettingsManager,
    private val crashReporter: CrashReporter = NoOpCrashReporter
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
                    onProgress(uploadFraction(sent, total))
                }
            }
            // One read of the body, before the status is judged, so every log line can
            // carry it. Kept cut down.
            val body = runCatching { response.bodyAsText() }.getOrNull()
            // The body is capped at 1500 characters so a large error page does not flood the log.
            val outcome = "status=${response.status.value} " +
                "contentType=${response.headers[HttpHeaders.ContentType]} " +
                "contentLength=${response.headers[HttpHeaders.ContentLength]} " +
                "elapsed=${started.elapsedNow()} body=${body?.take(1500)}"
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
            GallerySubmission(parsedSkinId = body?.let {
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

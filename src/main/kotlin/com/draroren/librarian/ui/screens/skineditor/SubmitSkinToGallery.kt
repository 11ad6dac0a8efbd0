/*
 * Gathers a skin's preview images and settings-driven extras and submits them to the gallery, then
 * turns the outcome into UI state. The inner overload publishes a preview capture request through
 * shared state, waits up to 10 s for its deferred map, picks a primary preview and calls the
 * view-model's upload. The outer overload resets the progress, success and message state, runs the
 * inner one under a 180 s timeout, and always clears the capture request afterwards. It then maps
 * any failure to a localized message and bumps an outcome counter.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.remote.GalleryUploadException
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.util.encodeImageBitmapToPng
import com.draroren.librarian.ui.util.scaledToFit
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

// SUBMIT TO GALLERY
// ══════════════════════════════════════════════════════════════════════════

/**
 * Captures PNG mode previews for the current manifest, picks a primary gallery preview
 * and asks the view-model to submit the skin to the gallery.
 */
internal suspend fun submitSkinToGallery(
    viewModel: SkinEditorViewModel,
    name: String,
    author: String,
    version: String,
    description: String,
    state: State<SkinEditorUiState>,
    previewCaptureRequest: MutableState<Pair<List<ModePreviewTarget>, CompletableDeferred<Map<String, ByteArray>>>?>,
    canvasCaptureLayer: MutableState<GraphicsLayer?>,
    includeExportBackground: MutableState<Boolean>,
    settings: State<AppSettings>,
    includeExportFonts: MutableState<Boolean>,
    gallerySubmissionProgress: MutableState<Float?>,
): Result<Unit> {
    // Request PNG mode previews for every mode target and wait (at most 10 s) for the
    // capture to complete. This yields a per-file map of rendered previews.
    val modePreviewPngByFile: Map<String, ByteArray> =
        state.value.manifest?.let { manifest ->
            val request = CompletableDeferred<Map<String, ByteArray>>()
            // Publishing the targets together with the deferred lets whoever reads this state fill
            // in the map; if nothing completes it within the timeout, the previews fall back to an
            // empty map.
            previewCaptureRequest.value = modePreviewTargets(manifest) to request
            val result = withTimeoutOrNull(10_000L) {
                request.await()
            } ?: emptyMap()
            // Clearing the request here keeps a finished or abandoned request from being served
            // again; the outer finally block covers the paths that throw before reaching this
            // line.
            previewCaptureRequest.value = null
            result
        } ?: emptyMap()
    // Prefer the rendered PORTRAIT preview as the primary gallery preview; fall back to
    // the live Canvas frame (scaledToFit) only if no PNG preview was produced.
    val galleryPreviewPng: ByteArray? = modePreviewPngByFile["preview_portrait.png"]
        ?: runCatching {
            // A failed capture yields no preview rather than failing the submission.
            canvasCaptureLayer.value?.toImageBitmap()?.let { encodeImageBitmapToPng(it.scaledToFit()) }
        }.getOrNull()
    // The player background override is sent only when the export toggle is on; otherwise null
    // means no background override.
    val backgroundOverride = if (includeExportBackground.value) settings.value.playerBackgroundOverride else null
    // The app font takes precedence over the title font. For example, if the app font is null and
    // the title font is "x.ttf", "x.ttf" is sent.
    val fontFileName = if (includeExportFonts.value) {
        settings.value.appFontOverride ?: settings.value.titleFontOverride
    } else {
        null
    }
    return viewModel.submitToGallery(
        name = name,
        author = author,
        version = version,
        description = description,
        capturedPreviewPng = galleryPreviewPng,
        modePreviews = modePreviewPngByFile,
        includeBackgroundOverride = backgroundOverride,
        includeFontOverride = fontFileName,
        onProgress = { progress -> gallerySubmissionProgress.value = progress },
    )
}

internal suspend fun submitSkinToGallery(
    gallerySubmissionProgress: MutableState<Float?>,
    gallerySubmissionSucceeded: MutableState<Boolean>,
    gallerySubmissionMessage: MutableState<String?>,
    viewModel: SkinEditorViewModel,
    name: String,
    author: String,
    version: String,
    description: String,
    state: State<SkinEditorUiState>,
    previewCaptureRequest: MutableState<Pair<List<ModePreviewTarget>, CompletableDeferred<Map<String, ByteArray>>>?>,
    canvasCaptureLayer: MutableState<GraphicsLayer?>,
    includeExportBackground: MutableState<Boolean>,
    settings: State<AppSettings>,
    includeExportFonts: MutableState<Boolean>,
    gallerySubmissionOutcomeId: MutableState<Int>,
    gallerySubmittedMessage: String,
    galleryApi: GalleryApi,
    gallerySignInRequiredMessage: String,
    galleryInvalidSkinMessage: String,
    galleryTooLargeMessage: String,
    galleryRateLimitedMessage: String,
    galleryUnavailableMessage: String,
    galleryTimedOutMessage: String,
    gallerySubmitFailedMessage: String,
) {
    // Resetting these before the attempt keeps a previous outcome from showing while this one
    // runs.
    gallerySubmissionProgress.value = null
    gallerySubmissionSucceeded.value = false
    gallerySubmissionMessage.value = null
    val outcome = try {
        // Bound the whole submission attempt, including preview capture, with one timeout.
        withTimeout(180_000L) {
            // Fields are trimmed here, so the inner overload and the view-model only ever see
            // trimmed text.
            submitSkinToGallery(
                viewModel, name.trim(), author.trim(), version.trim(), description.trim(), state,
                previewCaptureRequest, canvasCaptureLayer, includeExportBackground, settings,
                includeExportFonts, gallerySubmissionProgress,
            )
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a subtype of CancellationException, so this catch must
        // come first. Otherwise a timeout would be rethrown as cancellation instead of being
        // reported as a failure.
        Result.failure(e)
    } catch (e: CancellationException) {
        // Genuine cancellation is rethrown so the caller's coroutine scope still cancels normally.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        Result.failure(e)
    } finally {
        // This runs on timeout or cancellation as well, so a capture that was cut off mid-wait
        // never leaves a pending request in state.
        previewCaptureRequest.value = null
    }
    // The counter rises on every finished attempt, so observers can tell two outcomes apart even
    // when their messages are identical.
    gallerySubmissionOutcomeId.value += 1
    outcome.onSuccess {
        gallerySubmissionMessage.value = gallerySubmittedMessage
        gallerySubmissionSucceeded.value = true
    }.onFailure { error ->
        Napier.w(
            "Gallery submission failed: ${error::class.simpleName}: ${error.message}",
            tag = "SkinEditor",
        )
        val failure = classifySubmissionFailure(error)
        if (
            failure == SubmissionFailure.UNEXPECTED ||
            failure == SubmissionFailure.TIMED_OUT
        ) {
            // Only unexpected errors and timeouts are recorded as preparation failures; the other
            // categories are left unrecorded.
            galleryApi.recordSubmissionPreparationFailure()
        }
        gallerySubmissionMessage.value = when (failure) {
            SubmissionFailure.SIGN_IN_REQUIRED -> gallerySignInRequiredMessage
            // Non-null parts are joined with blank lines. For example, detail "bad manifest" with
            // status 422 gives "<message>\n\nbad manifest\n\nHTTP 422", while an error that is not
            // a GalleryUploadException yields only the message.
            SubmissionFailure.INVALID_SKIN ->
                listOf(
                    galleryInvalidSkinMessage,
                    (error as? GalleryUploadException)?.detail,
                    (error as? GalleryUploadException)?.status?.let { "HTTP $it" },
                )
                    .filterNotNull()
                    .joinToString("\n\n")
            SubmissionFailure.TOO_LARGE -> galleryTooLargeMessage
            SubmissionFailure.RATE_LIMITED -> galleryRateLimitedMessage
            // Only the HTTP status is appended here, not the upload detail, so the result is the
            // message alone when no status is available.
            SubmissionFailure.UNAVAILABLE ->
                listOf(
                    galleryUnavailableMessage,
                    (error as? GalleryUploadException)?.status?.let { "HTTP $it" },
                )
                    .filterNotNull()
                    .joinToString("\n\n")
            SubmissionFailure.TIMED_OUT -> galleryTimedOutMessage
            SubmissionFailure.UNEXPECTED -> gallerySubmitFailedMessage
        }
    }
}

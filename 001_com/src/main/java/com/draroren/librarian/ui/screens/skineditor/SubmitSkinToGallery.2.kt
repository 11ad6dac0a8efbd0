package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.data.remote.GalleryUploadException
import com.draroren.librarian.domain.settings.AppSettings
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private suspend fun submitSkinToGallery(
    gallerySubmissionProgress: MutableState<Float?>,
    gallerySubmissionSucceeded: MutableState<Boolean>,
    gallerySubmissionMessage: MutableState<String?>,
    viewModel: SkinEditorViewModel,
    name: String,
    author: String,
    version: String,
    description: String,
    state: State<SkinEditorUiState>,
    previewCaptureRequest: MutableState<Pair<List<ModePreviewTarget>, CompletableDeferred<Map<String, ByteArray>?>?>?>,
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
    gallerySubmissionProgress.value = null
    gallerySubmissionSucceeded.value = false
    gallerySubmissionMessage.value = null
    // Clear the previous attempt's progress, success flag and message before starting, so none of
    // them carry over into this run.
    val outcome = try {
        // Bound the whole submission attempt, including preview capture, with one timeout.
        withTimeout(180_000L) {
            viewModel.submitSkinOutcome(
                displayName = name.trim(),
                author = author.trim(),
                packVersion = version.trim(),
                description = description.trim(),
                skinProvider = viewModel::skinForExport,
                previewCaptureProvider = { targets ->
                    val deferred = CompletableDeferred<Map<String, ByteArray>?>()
                    previewCaptureRequest.value = targets to deferred
                    try {
                        // Suspends until the capture side completes the deferred, possibly with
                        // null. The outer timeout cancels this wait.
                        deferred.await()
                    } finally {
                        previewCaptureRequest.value = null
                    }
                },
                canvasImageProvider = {
                    captureCanvasPngOrNull(
                        layer = canvasCaptureLayer.value,
                        includeBackground = includeExportBackground.value,
                        gammaMode = settings.value.imageProcessingGammaMode,
                    )
                },
                includeFonts = includeExportFonts.value,
                onProgress = { gallerySubmissionProgress.value = it },
            )
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a subclass of CancellationException, so it must be
        // caught first. That way a timeout becomes an ordinary failure instead of cancelling the
        // caller.
        Result.failure(e)
    } catch (e: CancellationException) {
        // Any other cancellation is rethrown so that cancelling the coroutine still propagates.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        Result.failure(e)
    } finally {
        // Also cleared here because a timeout or error can end the attempt before or around the
        // capture. A stale request must not remain pending.
        previewCaptureRequest.value = null
    }
    // Bumped once per finished attempt, success or failure. Each outcome then gets a new id even
    // when the message text repeats.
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
            // Only timeouts and unclassified errors are recorded. Failures mapped to a specific
            // category are not.
            galleryApi.recordSubmissionPreparationFailure()
        }
        gallerySubmissionMessage.value = when (failure) {
            SubmissionFailure.SIGN_IN_REQUIRED -> gallerySignInRequiredMessage
            // Null parts are dropped and the rest joined by blank lines. With detail null and
            // status 400, the result is the base message, a blank line, then "HTTP 400".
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

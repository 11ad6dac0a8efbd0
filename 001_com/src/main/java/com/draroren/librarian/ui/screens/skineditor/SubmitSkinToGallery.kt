package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.util.encodeImageBitmapToPng
import com.draroren.librarian.ui.util.scaledToFit

import kotlinx.coroutines.CompletableDeferred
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
    gallerySubmissionProgress: MutableState<Float>,
): Result<Unit> {
    // Request PNG mode previews for every mode target and wait (at most 10 s) for the
    // capture to complete. This yields a per-file map of rendered previews.
    val modePreviewPngByFile: Map<String, ByteArray> =
        state.value.manifest?.let { manifest ->
            val request = CompletableDeferred<Map<String, ByteArray>>()
            // Publishing the targets with the deferred is what asks for the capture; the await
            // below resumes only when the observer of this state completes it.
            previewCaptureRequest.value = modePreviewTargets(manifest) to request
            // After 10,000 ms the submission goes ahead with an empty preview map rather than
            // failing.
            val result = withTimeoutOrNull(10_000L) {
                request.await()
            } ?: emptyMap()
            // Cleared after both completion and timeout, so the same request is not served twice.
            previewCaptureRequest.value = null
            result
        } ?: emptyMap()
    // Prefer the rendered PORTRAIT preview as the primary gallery preview; fall back to
    // the live Canvas frame (scaledToFit) only if no PNG preview was produced.
    val galleryPreviewPng: ByteArray? = modePreviewPngByFile["preview_portrait.png"]
        ?: runCatching {
            // A failed capture yields no preview rather than failing the submission.
            canvasCaptureLayer.value?.toImageBitmap()?.let { encodeImageBitmapToPng(scaledToFit(it)) }
        }.getOrNull()
    val backgroundOverride = if (includeExportBackground.value) settings.value.playerBackgroundOverride else null
    val fontFileName = if (includeExportFonts.value) {
        // The app font wins over the title font; if both are null, no font is sent even with the
        // toggle on.
        settings.value.appFontOverride ?: settings.value.titleFontOverride
    } else {
        null
    }
    // The view-model's Result is returned unchanged, and each progress value is written straight
    // into state.
    return viewModel.submitToGallery(
        name = name,
        author = author,
        version = version,
        description = description,
        galleryPreviewPng = galleryPreviewPng,
        modePreviewPngByFile = modePreviewPngByFile,
        backgroundOverrideFileName = backgroundOverride,
        fontFileName = fontFileName,
        onProgress = { progress -> gallerySubmissionProgress.value = progress },
    )
}

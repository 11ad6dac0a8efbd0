package com.draroren.librarian.ui.screens.skineditor

import androidx.lifecycle.ViewModel
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the skin editor.
 */
class SkinEditorViewModel(
    private val skinManager: SkinManager,
    private val skinStorage: SkinStorage,
    private val zipUtils: ZipUtils,
    private val galleryApi: GalleryApi,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(SkinEditorUiState())

    suspend fun submitToGallery(
        name: String,
        author: String,
        version: String,
        description: String,
        capturedPreviewPng: ByteArray?,
        modePreviews: Map<String, ByteArray>,
        includeBackgroundOverride: PlayerBackgroundOverride?,
        includeFontOverride: String?,
        onProgress: (Float) -> Unit,
    ): Result<Unit> {
        val id = awaitSkinId()
            ?: return Result.failure(IllegalStateException("Skin has not been created yet"))
        var manifest = _state.value.manifest
            ?: return Result.failure(IllegalStateException("Skin manifest is not loaded"))
        // The manifest, zip and gallery metadata all use the submitted name.
        val submittedName = submittedSkinName(name)
        // Materialise the player-background override and font choice into the manifest before
        // export so the zip carries the user's actual selections.
        if (includeBackgroundOverride != null) {
            manifest = applyBackgroundOverrideToManifest(id, manifest, includeBackgroundOverride)
        }
        if (!includeFontOverride.isNullOrBlank()) {
            manifest = applyFontOverrideToManifest(manifest, includeFontOverride)
        }
        // Captured before manifestForSubmission replaces the manifest, so the skin's existing
        // preview file name is kept for the fallback copy below.
        val legacyPreviewImage = manifest.previewImage
        manifest = manifestForSubmission(manifest, submittedName)
        val previewPng = storePreviewPng(capturedPreviewPng, modePreviews)
        if (previewPng == null) {
            // With no new preview, the existing preview is copied to "preview.png"; when it
            // already has that name the copy is skipped.
            if (legacyPreviewImage != "preview.png") {
                val bytes = skinStorage.readSkinFile(id, legacyPreviewImage).getOrElse { return Result.failure(it) }
                skinStorage.writeSkinFile(id, "preview.png", bytes).onFailure { return Result.failure(it) }
            }
        } else {
            skinStorage.writeSkinFile(id, "preview.png", previewPng).onFailure { return Result.failure(it) }
        }
        // Map keys are used as file names. Write failures here are ignored, unlike for
        // preview.png.
        for ((modeFileName, png) in modePreviews) {
            skinStorage.writeSkinFile(id, modeFileName, png)
        }
        // All files and the manifest are written before exportSkin, which takes only the id and
        // packages what storage holds.
        skinManager.saveSkinManifest(id, manifest).onFailure { return Result.failure(it) }
        // Reflect the packaged selections in UI state too, not only the persisted manifest.
        _state.update { it.copy(manifest = manifest) }
        val zipBytes = skinManager.exportSkin(id).getOrElse { return Result.failure(it) }
        // Diagnostic: confirm bundle contains all previews + assets before upload
        val entryNames = zipUtils.listFilesInZip(zipBytes).getOrNull().orEmpty()
        Napier.i(
            "Gallery submission packaged: skinId=$id name='$submittedName' zipBytes=${zipBytes.size} entries=${entryNames.size} previewsCaptured=${modePreviews.mapValues { it.value.size }} livePreviewBytes=${capturedPreviewPng?.size} files=${entryNames.take(80)}",
            tag = "SkinEditor",
        )
        // An upload failure returns after the local files and manifest have already been changed;
        // those writes are not rolled back.
        val submission = galleryApi.uploadSkin(
            name = submittedName,
            author = author,
            version = version,
            description = description,
            zipBytes = zipBytes,
            onProgress = onProgress,
        ).getOrElse { return Result.failure(it) }
        // Best-effort: a failure to record the pending submission does not fail the upload.
        runCatching { recordPendingSubmission(id, submission.serverSkinId) }
        return Result.success(Unit)
    }
}

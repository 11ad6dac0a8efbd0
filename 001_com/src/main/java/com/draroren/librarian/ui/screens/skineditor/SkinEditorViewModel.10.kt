package com.draroren.librarian.ui.screens.skineditor

import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.AppTypographyConfig
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.settings.GallerySubmissionRecord
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SkinEditorViewModel(private val skinManager: SkinManager, private val skinStorage: SkinStorage, private val settingsManager: SettingsManager? = null) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(SkinEditorUiState())

    private suspend fun recordPendingSubmission(localSkinId: String, serverSkinId: Int?) {
        // This does nothing without a settings manager or a server id.
        val manager = settingsManager ?: return
        val resolvedId = serverSkinId ?: return
        val existing = manager.settings.value.gallerySubmissions
        // Any earlier record for the same local skin is dropped, so each local skin keeps at most
        // one record.
        val filtered = existing.filterNot { it.localSkinId == localSkinId }
        manager.updateGallerySubmissions(filtered + GallerySubmissionRecord(localSkinId = localSkinId, serverSkinId = resolvedId))
    }

    /**
     * Exports the current skin, optionally applying background and/or font overrides
     * to the manifest before export. Returns ByteArray on success.
     */
    suspend fun exportSkin(includeBackgroundOverride: PlayerBackgroundOverride? = null, includeFontOverride: String? = null): Result<ByteArray> {
        val skinId = awaitSkinId()
            ?: return Result.failure(IllegalStateException("Skin has not been created yet"))
        var manifest = _state.value.manifest
            ?: return Result.failure(IllegalStateException("Skin manifest is not loaded"))

        // Apply background override to manifest elements
        if (includeBackgroundOverride != null) {
            manifest = applyBackgroundOverrideToManifest(skinId, manifest, includeBackgroundOverride)
        }

        // Apply font override to manifest
        if (!includeFontOverride.isNullOrBlank()) {
            manifest = applyFontOverrideToManifest(manifest, includeFontOverride)
        }

        // Save modified manifest
        val saveResult = skinManager.saveSkinManifest(skinId, manifest)
        // A failed save aborts before exporting and passes its exception on.
        if (saveResult.isFailure) {
            return Result.failure(saveResult.exceptionOrNull()!!)
        }

        // Update in-editor state so UI stays consistent
        _state.update { it.copy(manifest = manifest) }

        return skinManager.exportSkin(skinId)
    }

    /** Applies background override to the background element of every layout */
    private suspend fun applyBackgroundOverrideToManifest(skinId: String, manifest: SkinManifest, override: PlayerBackgroundOverride): SkinManifest {
        // An unrecognised mode also yields null and returns the manifest untouched.
        val update = when (override.mode) {
            "gradient" -> BackgroundUpdate(gradient = override.gradient)
            "color" -> BackgroundUpdate(color = override.color)
            "image" -> {
                val imagePath = override.image ?: ""
                // A missing or blank image path yields no update, so the manifest is returned
                // unchanged.
                if (imagePath.isBlank()) null
                else {
                    // A failed or empty read, or a failed copy, leaves the override's original
                    // path in the manifest. Otherwise the image is copied into the skin under a
                    // timestamped name, e.g. "bg.JPG" becomes "images/background-<millis>.jpg".
                    val imageBytes = skinStorage.readPlayerBackgroundImage(imagePath).getOrNull()
                    val targetRelativePath = if (imageBytes != null && imageBytes.isNotEmpty()) {
                        // With no dot in the path, the extension falls back to "png".
                        val extension = imagePath.substringAfterLast('.', "png").lowercase()
                        val targetPath = "images/background-${PlatformTime.currentTimeMillis()}.$extension"
                        val writeResult = skinStorage.writeSkinFile(skinId, targetPath, imageBytes)
                        if (writeResult.isSuccess) targetPath else imagePath
                    } else {
                        imagePath
                    }
                    BackgroundUpdate(image = targetRelativePath)
                }
            }
            else -> null
        } ?: return manifest

        val layout = manifest.layout
        val portrait = updateElementsBackground(layout.portrait, update)
        val landscape = updateElementsBackground(layout.landscape, update)
        // Drive layouts are only updated when present. Absent ones stay null.
        val drivePortrait = layout.drivePortrait?.let { updateElementsBackground(it, update) }
        val driveLandscape = layout.driveLandscape?.let { updateElementsBackground(it, update) }

        return manifest.copy(layout = layout.copy(portrait = portrait, landscape = landscape, drivePortrait = drivePortrait, driveLandscape = driveLandscape))
    }

    private fun updateElementsBackground(elements: List<SkinElement>, update: BackgroundUpdate): List<SkinElement> {
        // A background element is added first where a layout lacks one, so the override applies to
        // every layout.
        val withBackground = SkinTreeEditor.ensureBackgroundElement(elements)
        return SkinTreeEditor.updateByPath(withBackground, ElementPath.of("background")) { element -> updateElementsBackground(update, element) }
    }

    /** Updates the app typography font override in the manifest */
    private fun applyFontOverrideToManifest(manifest: SkinManifest, fontOverride: String): SkinManifest {
        // A default typography config is created when the manifest has none.
        val existing = manifest.appTypography ?: AppTypographyConfig()
        return manifest.copy(appTypography = existing.copy(fontOverride = fontOverride))
    }

    private fun defaultSize(type: String): Pair<Int, Int> {
        return when (type) {
            "text" -> 200 to 32
            "button" -> 72 to 48
            "cover-image" -> 160 to 160
            "progress-bar" -> 240 to 8
            "rectangle" -> 120 to 60
            "container" -> 240 to 80
            else -> 100 to 60
        }
    }
}

// Applies the non-null parts of the update to the background element
private fun SkinEditorViewModel.updateElementsBackground(update: BackgroundUpdate, element: SkinElement): SkinElement {
    // Null fields in the update keep the element's current values. Elements that are not
    // backgrounds pass through unchanged.
    return when (element) {
        is PlayerBackgroundElement -> element.copy(
            color = update.color ?: element.color,
            gradient = update.gradient ?: element.gradient,
            image = update.image ?: element.image
        )
        else -> element
    }
}

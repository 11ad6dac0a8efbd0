package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.SettingsManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SkinEditorViewModel(
    private val skinStorage: SkinStorage,
    private val zipUtils: ZipUtils,
    private val tokenManager: TokenManager?,
    private val settingsManager: SettingsManager?,
) : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())
    private val undoStack = ArrayDeque<SkinManifest>()
    private val redoStack = ArrayDeque<SkinManifest>()
    private val elementBounds = mutableMapOf<ElementPath, Rect>()
    private var pendingCreation: PendingCreation? = null
    private var creationJob: Deferred<Result<InstalledSkin>>? = null

    /**
     * Resolves a non-blank user name for the new skin: profile name, then the
     * username of the first connected backend that has one.
     */
    private suspend fun resolveUserName(): String? {
        // The profile name wins over backend usernames; blank or whitespace-only names are
        // skipped.
        tokenManager?.getUserProfile()?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val settings = settingsManager?.settings?.value ?: return null
        for (backend in settings.connectedBackends) {
            // Backend types other than the two listed contribute no username.
            val username = when (backend) {
                is DraroRenServerConfig -> backend.username
                is DraroRenLiteConfig -> backend.username
                else -> null
            }
            username?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /** Names of all installed skins. */
    private fun existingNames(installed: List<InstalledSkin>): Set<String> =
        installed.mapTo(mutableSetOf()) { it.manifest.skinName }

    /**
     * Finds the source skin by its id among the installed skins, falling back
     * to a built-in seed key.
     */
    private suspend fun resolveSource(
        sourceId: String,
        installed: List<InstalledSkin>,
    ): InstalledSkin? {
        // An installed skin with this id takes precedence over a built-in seed; null when neither
        // matches.
        installed.firstOrNull { it.id == sourceId }?.let { return it }
        val builtInKey = BuiltInSkins.builtInKeyFromSkinId(sourceId) ?: return null
        return BuiltInSkins.getSingleBuiltInSkin(builtInKey, skinStorage, zipUtils)
    }

    /**
     * History is cleared so undo can never step back into a previously loaded skin.
     */
    private fun applyLoaded(skin: InstalledSkin) {
        undoStack.clear()
        redoStack.clear()
        _state.update {
            it.copy(
                isLoading = false,
                skinId = skin.id,
                installPath = skin.installPath,
                skinName = skin.manifest.skinName,
                manifest = skin.manifest,
                isDirty = false,
                canUndo = false,
                canRedo = false,
                errorMessage = null,
            )
        }
    }

    /**
     * skinId stays null, which lets ensureSkinCreated create the skin on first demand.
     */
    private fun applyPreview(installPath: String, manifest: SkinManifest) {
        undoStack.clear()
        redoStack.clear()
        _state.update {
            it.copy(
                isLoading = false,
                skinId = null,
                installPath = installPath,
                skinName = manifest.skinName,
                manifest = manifest,
                isDirty = false,
                canUndo = false,
                canRedo = false,
                errorMessage = null,
            )
        }
    }

    /**
     * Creation runs at most once: an existing job is handed back to every caller instead of
     * starting another. Returns null once the skin has an id, and returns the current job,
     * possibly null, when nothing is pending.
     */
    private fun ensureSkinCreated(): Deferred<Result<InstalledSkin>>? {
        if (_state.value.skinId != null) return null
        val pending = pendingCreation ?: return creationJob
        creationJob?.let { return it }
        val job = viewModelScope.async {
            ensureSkinCreatedJob(pending, this@SkinEditorViewModel)
        }
        creationJob = job
        return job
    }

    /**
     * The Result of the creation job is ignored, so this returns null whenever creation failed or
     * nothing was pending.
     */
    private suspend fun awaitSkinId(): String? {
        ensureSkinCreated()?.await()
        return _state.value.skinId
    }

    /** Rebuilds the selection labels from the current element bounds. */
    private fun refreshSelectionBounds() {
        val manifest = _state.value.manifest
        // Selected paths with no measured bounds get no label; the label id falls back to the path
        // leaf when the element isn't found.
        val labels = _state.value.selection.mapNotNull { path ->
            val rect = elementBounds[path] ?: return@mapNotNull null
            val id = if (manifest != null) {
                SkinTreeEditor.findByPath(currentElements(manifest), path)?.id ?: path.leaf
            } else {
                path.leaf
            }
            SelectionLabel(path, id, rect)
        }
        _state.update { it.copy(selectionLabels = labels) }
    }

    /** Switches the orientation and clears the selection and its bounds. */
    fun setPortrait(portrait: Boolean) {
        // Leaves the selection intact when the orientation doesn't change.
        if (_state.value.isPortrait == portrait) return
        clearBounds()
        _state.update { it.copy(isPortrait = portrait, selection = emptyList(), selectionLabels = emptyList()) }
    }

    fun toggleDriveMode() {
        val turningOn = !_state.value.isDriveMode
        clearBounds()
        _state.update {
            it.copy(isDriveMode = turningOn, selection = emptyList(), selectionLabels = emptyList())
        }
        if (turningOn) ensureDriveLayoutExists()
    }

    private fun ensureDriveLayoutExists() {
        val manifest = _state.value.manifest ?: return
        val dest = _state.value.mode
        // Only seeds an empty layout, and only when the orientation's layout has elements to copy.
        if (currentElements(manifest).isNotEmpty()) return
        val fallbackSource = if (_state.value.isPortrait) LayoutMode.PORTRAIT else LayoutMode.LANDSCAPE
        val fallbackElements = SkinTreeEditor.elementsFor(manifest, fallbackSource)
        if (fallbackElements.isEmpty()) return
        edit { SkinTreeEditor.withElementsFor(it, dest, fallbackElements) }
    }

    /**
     * Unlike ensureDriveLayoutExists, this overwrites existing drive elements, even with an empty
     * list.
     */
    fun copyLayoutToDriveMode() {
        if (!_state.value.isDriveMode) return
        val manifest = _state.value.manifest ?: return
        val dest = _state.value.mode
        val fallbackSource = if (_state.value.isPortrait) LayoutMode.PORTRAIT else LayoutMode.LANDSCAPE
        val fallbackElements = SkinTreeEditor.elementsFor(manifest, fallbackSource)
        edit { SkinTreeEditor.withElementsFor(it, dest, fallbackElements) }
        clearSelection()
    }

    fun toggleGrid() = _state.update { it.copy(showGrid = !it.showGrid) }

    fun toggleSnap() = _state.update { it.copy(snapEnabled = !it.snapEnabled) }

    /**
     * History holds at most 50 states; the 51st push drops the oldest. Any new edit discards the
     * redo history.
     */
    private fun pushUndo(current: SkinManifest) {
        undoStack.addLast(current)
        if (undoStack.size > 50) undoStack.removeFirst()
        redoStack.clear()
    }

    /**
     * Passing dirty = false keeps the previous dirty flag rather than clearing it. canUndo and
     * canRedo are read from the stacks here, so push or pop them before calling.
     */
    private fun setManifest(newManifest: SkinManifest, dirty: Boolean = true) {
        _state.update {
            it.copy(
                skinName = newManifest.skinName,
                manifest = newManifest,
                isDirty = if (dirty) true else it.isDirty,
                canUndo = undoStack.isNotEmpty(),
                canRedo = redoStack.isNotEmpty(),
            )
        }
        // Drop bounds that no longer match the new manifest.
        pruneStaleBounds(newManifest)
    }
}

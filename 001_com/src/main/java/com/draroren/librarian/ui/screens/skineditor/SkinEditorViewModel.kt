package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.StarterSkinFactory
import com.draroren.librarian.domain.player2.WorkingTitleGenerator
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.UserErrors
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SkinEditorViewModel(
    private val skinManager: SkinManager,
    private val skinStorage: SkinStorage,
    private val zipUtils: ZipUtils,
    private val galleryApi: GalleryApi,
    private val tokenManager: TokenManager? = null,
    private val settingsManager: SettingsManager? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())
    val state: StateFlow<SkinEditorUiState> = _state.asStateFlow()

    private val undoStack = ArrayDeque<SkinManifest>()
    private val redoStack = ArrayDeque<SkinManifest>()

    /** measured canvas bounds per element */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()
    private var canvasWidthPx: Float = 0f
    private var canvasHeightPx: Float = 0f

    // ═══════════════════════════════════════════════════════════════════
    // Drag state (move + resize)
    // ═══════════════════════════════════════════════════════════════════

    private var dragPaths = emptyList<ElementPath>()
    private var dragStartBoundsPx = emptyMap<ElementPath, Rect>()
    private var dragStartPositions = emptyMap<ElementPath, Pair<Int, Int>>()
    private var dragTotal = Offset.Zero
    private var dragMoved = false
    private var trashBounds: Rect? = null

    // ── stack cycling / resize ───────────────────────────────────────
    private var stackCyclePoint: Offset? = null
    private var stackCyclePaths = emptyList<ElementPath>()
    private var stackCycleIndex = 0
    private var resizePath: ElementPath? = null
    private var resizeHandle: ResizeHandle? = null
    private var resizeRectPx: Rect? = null

    private var started = false

    // ── flow-create ──────────────────────────────────────────────────
    /** What the editor is going to create if the user saves. */
    private var pendingCreation: PendingCreation? = null
    private var creationJob: Deferred<Result<InstalledSkin>>? = null

    companion object {
        private const val UNDO_LIMIT = 50
        private const val DRAG_THRESHOLD_PX = 6f
        private const val ALIGNMENT_THRESHOLD_PX = 6f
        private const val MIN_RESIZE_PX = 16f
        private const val STACK_CYCLE_SLOP_PX = 24f
        private const val DUPLICATE_OFFSET = 16
    }

    // ═══════════════════════════════════════════════════════════════════
    // Loading
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Prepare the editor; only the first call has an effect. With [editSkinId]
     * the installed skin is loaded for editing. With source "fork" and a
     * [forkSourceId] a preview of a fork of that skin is shown, otherwise a
     * starter preview; both are only recorded as [pendingCreation] here.
     */
    fun start(editSkinId: String?, source: String, forkSourceId: String?) {
        // The flag is set before the coroutine starts, so a repeated call is ignored even while
        // loading is still running or after it has failed; a failed load is never retried here.
        if (started) return
        started = true
        viewModelScope.launch {
            // Any failure, such as an unknown skin id, ends loading and becomes a user-facing
            // errorMessage instead of propagating.
            runCatching {
                // Only one snapshot of the installed skins is taken; later changes to the list are
                // not picked up here.
                val installed = skinManager.getInstalledSkins().first()
                when {
                    // An edit id takes precedence over source, so a fork request is ignored when
                    // editSkinId is given.
                    editSkinId != null -> {
                        val skin = installed.firstOrNull { it.id == editSkinId }
                            ?: error("Skin not found: $editSkinId")
                        applyLoaded(skin)
                    }
                    // Source "fork" without a forkSourceId falls through to the starter branch.
                    source == "fork" && forkSourceId != null -> {
                        val src = resolveSource(forkSourceId, installed)
                            ?: error("Source skin not found: $forkSourceId")
                        val title = WorkingTitleGenerator.forFork(
                            src.manifest.skinName,
                            existingNames(installed),
                        )
                        val author = resolveUserName()
                        // Nothing is written yet; the fork is only created from pendingCreation
                        // when the user saves.
                        pendingCreation = PendingCreation.Fork(src, title, author)
                        applyPreview(
                            src.installPath,
                            src.manifest.copy(skinName = title, author = author),
                        )
                    }
                    else -> {
                        val title = WorkingTitleGenerator.forStarter(existingNames(installed))
                        val author = resolveUserName()
                        pendingCreation = PendingCreation.Starter(title, author)
                        val starter = StarterSkinFactory.create(title)
                        applyPreview(
                            installPath = null,
                            manifest = if (author != null) starter.copy(author = author) else starter,
                        )
                    }
                }
            }.onFailure { e ->
                _state.update { it.copy(isLoading = false, errorMessage = UserErrors.message(e)) }
            }
        }
    }

}

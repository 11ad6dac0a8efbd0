/*
 * Backs the native skin editor screen by keeping a working SkinManifest, plus selection, canvas
 * and gesture state, in one MutableStateFlow and changing it through pure manifest transforms.
 * Most changes pass a transform to edit, which snapshots the old manifest for undo and publishes
 * the result through setManifest, which also prunes stale cached bounds. For a preview that has no
 * skin id yet, edit also starts the one-off creation job that save, export and gallery calls later
 * await. The canvas must report its size and each element's display-pixel bounds, because
 * hit-testing, dragging, resizing, alignment and promotion all convert between those pixels and
 * skin units through scaleX/scaleY. Drag and resize gestures push one undo entry when they really
 * begin and then rewrite the manifest per frame without touching the stacks. start must run first;
 * it is guarded so only its first call loads or builds the initial manifest.
 */
package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.draroren.librarian.data.remote.GalleryApi
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.player2.AppTypographyConfig
import com.draroren.librarian.domain.player2.BuiltInSkins
import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.DimensionConfig
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinElement

import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinSerializer
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.SnapEngine
import com.draroren.librarian.domain.player2.StarterSkinFactory
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeGenerator
import com.draroren.librarian.domain.player2.WorkingTitleGenerator
import com.draroren.librarian.domain.player2.ZipUtils
import com.draroren.librarian.domain.settings.GallerySubmissionRecord
import com.draroren.librarian.domain.settings.PlayerBackgroundOverride
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.util.getString
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds a skin project being edited in the native editor: the manifest, the selection,
 * undo/redo stacks and the canvas selection interactions.
 */
class SkinEditorViewModel(
    internal val skinManager: SkinManager,
    private val skinStorage: SkinStorage,
    private val zipUtils: ZipUtils,
    private val galleryApi: GalleryApi,
    private val tokenManager: TokenManager? = null,
    private val settingsManager: SettingsManager? = null,
) : ViewModel() {

    /**
     * Every state change in this class goes through update on this flow; it is internal, so code
     * elsewhere in the module can also read and write it directly.
     */
    internal val _state = MutableStateFlow(SkinEditorUiState())
    val state: StateFlow<SkinEditorUiState> = _state.asStateFlow()

    /**
     * Holds snapshots of whole manifests taken before each recorded change, newest last; pushUndo
     * caps it at UNDO_LIMIT by dropping the oldest, so after 51 pushes the first snapshot is gone.
     */
    private val undoStack = ArrayDeque<SkinManifest>()
    /**
     * Filled only by undo and emptied by every pushUndo, so redo works only until the next
     * recorded change.
     */
    private val redoStack = ArrayDeque<SkinManifest>()

    /** measured canvas bounds per element */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()
    /**
     * Stays zero until setCanvasSize is called; while a side is zero, the matching scale function
     * falls back to 1 and treats display pixels as skin units.
     */
    private var canvasWidthPx: Float = 0f
    private var canvasHeightPx: Float = 0f

    // ═══════════════════════════════════════════════════════════════════
    // Drag state (move + resize)
    // ═══════════════════════════════════════════════════════════════════

    private var dragPaths = emptyList<ElementPath>()
    /**
     * Holds the display-pixel bounds of each dragged path at drag start, or null when the canvas
     * had not reported one; onDragEnd shifts these to estimate the moved bounds.
     */
    private var dragStartBoundsPx = emptyMap<ElementPath, Rect?>()
    /**
     * Holds the skin-unit x/y of each dragged element, captured only after the threshold is passed
     * and the elements are free-positioned; onDrag adds the accumulated delta to these.
     */
    private var dragStartPositions = emptyMap<ElementPath, Pair<Int, Int>>()
    /**
     * Sum of every onDrag delta since onDragStart, in display pixels; positions are recomputed
     * from the start values plus this total, so per-frame rounding does not add up.
     */
    private var dragTotal = Offset.Zero
    /**
     * Turns true the first time the total movement reaches DRAG_THRESHOLD_PX; until then a drag
     * changes nothing, and onDragEnd treats the gesture as a no-op.
     */
    private var dragMoved = false
    /**
     * Display-pixel rectangle of the trash zone, tested against the pointer in onDrag and
     * onDragEnd; while it is null, no pointer position counts as over the trash.
     */
    private var trashBounds: Rect? = null

    // ── stack cycling / resize ───────────────────────────────────────
    private var stackCyclePoint: Offset? = null
    /**
     * The hit list from the previous tap; a new tap cycles only when its hit list equals this one.
     */
    private var stackCyclePaths = emptyList<ElementPath>()
    /**
     * Position within stackCyclePaths of the element chosen by the last tap.
     */
    private var stackCycleIndex = 0
    /**
     * Set by onResizeStart and cleared by onResizeEnd; onResizeDrag does nothing while any of
     * these three is null.
     */
    private var resizePath: ElementPath? = null
    private var resizeHandle: ResizeHandle? = null
    /**
     * The running, already clamped rectangle in display pixels; each onResizeDrag applies its
     * per-frame delta to this rather than to the element's reported bounds.
     */
    private var resizeRectPx: Rect? = null

    /**
     * Guards start, so later calls do not reload the skin or clear the undo stacks.
     */
    private var started = false

    // ── flow-create ──────────────────────────────────────────────────
    /** What the editor is going to create if the user saves. */
    internal var pendingCreation: PendingCreation? = null
    /**
     * Shared result of creating the skin from pendingCreation; once set, every later
     * ensureSkinCreated returns this same job, so creation is started at most once per view model.
     */
    private var creationJob: Deferred<Result<InstalledSkin>>? = null

    /**
     * The pixel constants are display pixels on the canvas, while DUPLICATE_OFFSET is in skin
     * units and is added to a copy's x and y.
     */
    companion object {
        private const val UNDO_LIMIT = 50
        /**
         * Compared with the Manhattan length of the accumulated drag: a total of (4, 3) sums to 7
         * and starts a move, while (3, 2) sums to 5 and does not.
         */
        private const val DRAG_THRESHOLD_PX = 6f
        /**
         * Largest display-pixel gap at which alignToSiblings pulls an edge or centre onto a
         * sibling's edge or centre; the comparison is strict, so a gap of exactly 6 does not snap.
         */
        private const val ALIGNMENT_THRESHOLD_PX = 6f
        /**
         * Smallest width or height, in display pixels, that a resize can shrink an element to.
         */
        private const val MIN_RESIZE_PX = 16f
        /**
         * Manhattan radius within which a second tap counts as the same spot for stack cycling.
         */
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
        // The flag is set before the coroutine is launched, so a second call returns even while
        // the first load is still running.
        if (started) return
        started = true
        // Any failure, including the not-found errors raised below, ends loading and shows a
        // user-facing message in state.
        viewModelScope.launch {
            runCatching {
                // Only the first emission of the installed list is used, so later changes to
                // installed skins do not reload the editor.
                val installed = skinManager.installedSkins.first()
                when {
                    editSkinId != null -> {
                        val skin = installed.firstOrNull { it.id == editSkinId }
                            ?: error("Skin not found: $editSkinId")
                        // Editing an installed skin puts its id into state, so ensureSkinCreated
                        // never starts a creation job for it.
                        applyLoaded(skin)
                    }
                    source == "fork" && forkSourceId != null -> {
                        val src = resolveSource(forkSourceId, installed)
                            ?: error("Source skin not found: $forkSourceId")
                        // The working title is derived from the source name and the set of
                        // installed names; nothing is written to storage here, only the pending
                        // creation is recorded.
                        val title = WorkingTitleGenerator.forFork(
                            src.manifest.skinName,
                            existingNames(installed),
                        )
                        val author = resolveUserName()
                        pendingCreation = PendingCreation.Fork(src, title, author)
                        // The preview keeps the source's install path and shows a copy of its
                        // manifest carrying the working title and resolved author, while skinId
                        // stays null.
                        applyPreview(
                            src.installPath,
                            src.manifest.copy(skinName = title, author = author),
                        )
                    }
                    else -> {
                        // A starter preview has no install path; the starter manifest is built
                        // from the working title alone.
                        val title = WorkingTitleGenerator.forStarter(existingNames(installed))
                        val author = resolveUserName()
                        pendingCreation = PendingCreation.Starter(title, author)
                        val starter = StarterSkinFactory.create(title)
                        // A null author keeps whatever author the starter manifest already
                        // carries.
                        applyPreview(
                            installPath = null,
                            manifest = if (author != null) starter.copy(author = author) else starter,
                        )
                    }
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = UserErrors.message(e)) }
            }
        }
    }

    /**
     * Resolves a non-blank user name for the new skin: profile name, then the
     * username of the first connected backend that has one.
     */
    private suspend fun resolveUserName(): String? {
        // The profile name wins when present; it is trimmed, and a blank one is skipped rather
        // than returned.
        tokenManager?.getUserProfile()?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        // Without a settings manager there is no other source of a name, so the result is null.
        val settings = settingsManager?.settings?.value ?: return null
        // Backends are tried in list order and other backend types yield no name; for example, a
        // server config with a blank username followed by a lite config named reader resolves to
        // reader.
        for (backend in settings.connectedBackends) {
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
        // Installed skins are searched first, so an installed copy wins over a built-in seed with
        // a matching id.
        installed.firstOrNull { it.id == sourceId }?.let { return it }
        // An id that maps to no built-in key yields null, which start turns into the
        // source-not-found error.
        val builtInKey = BuiltInSkins.builtInKeyFromSkinId(sourceId) ?: return null
        return BuiltInSkins.getSingleBuiltInSkin(builtInKey, skinStorage, zipUtils)
    }

    private fun applyLoaded(skin: InstalledSkin) {
        // Both stacks are cleared so undo cannot step back into a previously loaded manifest.
        undoStack.clear()
        redoStack.clear()
        _state.update {
            it.copy(
                loading = false,
                skinId = skin.id,
                installPath = skin.installPath,
                skinName = skin.manifest.skinName,
                manifest = skin.manifest,
                isDirty = false,
                canUndo = false,
                canRedo = false,
                error = null,
            )
        }
    }

    /**
     * Unlike applyLoaded, this sets skinId to null; that null is what makes the first edit, save
     * or export go through ensureSkinCreated and build the skin from pendingCreation.
     */
    private fun applyPreview(installPath: String?, manifest: SkinManifest) {
        undoStack.clear()
        redoStack.clear()
        _state.update {
            it.copy(
                loading = false,
                skinId = null,
                installPath = installPath,
                skinName = manifest.skinName,
                manifest = manifest,
                isDirty = false,
                canUndo = false,
                canRedo = false,
                error = null,
            )
        }
    }

    private fun ensureSkinCreated(): Deferred<Result<InstalledSkin>>? {
        // Returns null once the skin exists, and with no pending creation returns the existing
        // job, which may be null. Otherwise it launches runSkinCreation once and caches the
        // Deferred, so repeated edits and concurrent save or export calls await the same job.
        if (_state.value.skinId != null) return null
        val pending = pendingCreation ?: return creationJob
        creationJob?.let { return it }
        val job = viewModelScope.async {
            runSkinCreation(pending)
        }
        creationJob = job
        return job
    }

    private suspend fun awaitSkinId(): String? {
        // The await only waits; the id is read from state afterwards, so this returns null
        // whenever state still holds no skin id after the job ends, or when no job exists.
        ensureSkinCreated()?.await()
        return _state.value.skinId
    }

    /** Rebuilds the selection labels from the current element bounds. */
    private fun refreshSelectionBounds() {
        // Selected paths without a reported rectangle are skipped, so the label list can be
        // shorter than the selection; each label shows the element's id, or the path's leaf when
        // the tree has no element there.
        val manifest = _state.value.manifest
        val labels = _state.value.selection.mapNotNull { path ->
            val rect = elementBounds[path] ?: return@mapNotNull null
            val id = if (manifest != null) {
                SkinTreeEditor.findByPath(currentElements(manifest), path)?.id ?: path.leaf
            } else {
                path.leaf
            }
            SelectionLabel(path, id, rect)
        }
        _state.update { it.copy(selectionBounds = labels) }
    }

    /** Switches the orientation and clears the selection and its bounds. */
    fun setPortrait(portrait: Boolean) {
        // Cached bounds belong to the previous orientation's layout, so they are dropped, and
        // hit-testing finds nothing until the canvas reports them again.
        if (_state.value.isPortrait == portrait) return
        clearBounds()
        _state.update { it.copy(isPortrait = portrait, selection = emptyList(), selectionBounds = emptyList()) }
    }

    fun toggleDriveMode() {
        val turningOn = !_state.value.isDriveMode
        // Bounds and selection are cleared on every toggle, because the drive and non-drive
        // layouts hold different trees.
        clearBounds()
        _state.update {
            it.copy(isDriveMode = turningOn, selection = emptyList(), selectionBounds = emptyList())
        }
        // Only switching on may fill the drive layout; switching off leaves it as it is.
        if (turningOn) ensureDriveLayoutExists()
    }

    private fun ensureDriveLayoutExists() {
        // Does nothing if the active layout already has elements or if the plain layout to copy is
        // empty; otherwise the copy goes through edit, so it is undoable and starts creation for a
        // preview.
        val manifest = _state.value.manifest ?: return
        val dest = _state.value.mode
        if (currentElements(manifest).isNotEmpty()) return
        // Drive portrait is filled from plain portrait, and drive landscape from plain landscape.
        val fallbackSource = if (_state.value.isPortrait) LayoutMode.PORTRAIT else LayoutMode.LANDSCAPE
        val fallbackElements = SkinTreeEditor.elementsFor(manifest, fallbackSource)
        if (fallbackElements.isEmpty()) return
        edit { SkinTreeEditor.withElementsFor(it, dest, fallbackElements) }
    }

    fun copyLayoutToDriveMode() {
        // Unlike ensureDriveLayoutExists, this replaces the active drive layout unconditionally,
        // even with an empty list, and then clears the selection because its paths belong to the
        // replaced tree.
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

    private fun pushUndo(current: SkinManifest) {
        // Every newly recorded change invalidates redo; together with the cap, at most 50
        // snapshots are kept.
        undoStack.addLast(current)
        if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
        redoStack.clear()
    }

    private fun setManifest(newManifest: SkinManifest, dirty: Boolean = true) {
        // canUndo and canRedo are read from the stacks here, so callers must push or pop the
        // stacks before calling. Passing dirty = false never clears an existing dirty flag; it
        // only avoids setting one.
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

    private fun currentDims(m: SkinManifest): com.draroren.librarian.domain.player2.DimensionConfig = when (_state.value.mode) {
        // A drive mode without its own dimensions uses the matching non-drive dimensions.
        LayoutMode.PORTRAIT -> m.dimensions.portrait
        LayoutMode.LANDSCAPE -> m.dimensions.landscape
        LayoutMode.DRIVE_PORTRAIT -> m.dimensions.drivePortrait ?: m.dimensions.portrait
        LayoutMode.DRIVE_LANDSCAPE -> m.dimensions.driveLandscape ?: m.dimensions.landscape
    }

    /**
     * Drops cached bounds for elements that no longer exist in the current tree, so a deleted
     * element's lingering bounds can't be hit-tested any more.
     */
    private fun pruneStaleBounds(manifest: SkinManifest) {
        // Only paths that exist in the active mode's tree survive; bounds of renamed, moved or
        // deleted elements are removed.
        val live = SkinTreeEditor.allWithPaths(currentElements(manifest)).map { it.first }.toSet()
        elementBounds.keys.retainAll(live)
    }

    /** Applies [transform] to the manifest, records it for undo, and triggers materialization. */
    fun edit(transform: (SkinManifest) -> SkinManifest) {
        // The transform runs synchronously on the current manifest, so callers can collect side
        // results in captured variables; undo is pushed even when the transform returns an equal
        // manifest, and the result always marks the skin dirty.
        val current = _state.value.manifest ?: return
        pushUndo(current)
        setManifest(transform(current))
        // For a preview, the first edit starts creating the skin in the background, and later
        // edits reuse that same job.
        ensureSkinCreated()
    }

    /**
     * Like [edit] but does NOT touch the undo stacks, so repeated updates (such as drag frames)
     * don't pollute the undo history.
     */
    private fun previewEdit(transform: (SkinManifest) -> SkinManifest) {
        // Still marks the skin dirty and prunes bounds through setManifest; only the stacks stay
        // untouched, so each gesture pushes its single undo entry itself before its first frame.
        val current = _state.value.manifest ?: return
        setManifest(transform(current))
    }

    fun undo() {
        // The manifest being replaced goes onto redo so redo can return to it; the state stays
        // dirty even when undoing back to the saved version.
        val current = _state.value.manifest ?: return
        val prior = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(current)
        setManifest(prior, true)
    }

    fun redo() {
        // Mirrors undo, but puts the current manifest onto undo directly rather than through
        // pushUndo, so the redo history survives and the 50-entry cap is not applied here.
        val current = _state.value.manifest ?: return
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(current)
        setManifest(next, true)
    }

    fun rename(newName: String) {
        // Names that are blank after trimming are ignored; a real rename is undoable, and
        // setManifest also copies the new name into skinName.
        val name = newName.trim()
        if (name.isEmpty()) return
        edit { renamed(name, it) }
    }

    /** Reports the live canvas size so drag deltas map to skin coords. */
    fun setCanvasSize(widthPx: Float, heightPx: Float) {
        // These sizes are the numerators of scaleX/scaleY; for example, a 1080 px wide canvas over
        // a skin 360 wide gives 3 display pixels per skin unit.
        canvasWidthPx = widthPx
        canvasHeightPx = heightPx
    }

    /** Reports the trash zone's bounds. */
    fun setTrashBounds(rect: Rect?) {
        trashBounds = rect
    }

    /** Called by the canvas during layout so the view model can hit-test element taps. */
    fun reportBounds(rawPath: List<String>, bounds: Rect) {
        // Rect equality decides whether anything changed, and labels are rebuilt only for selected
        // paths whose rectangle differs, so layout passes that repeat the same bounds cause no
        // state update.
        val path = ElementPath(rawPath)
        val changed = elementBounds.put(path, bounds) != bounds
        if (changed && path in _state.value.selection) refreshSelectionBounds()
    }

    fun clearBounds() {
        // Called on orientation, drive-mode and layout switches, because cached rectangles are
        // only valid for the layout that reported them.
        elementBounds.clear()
    }

    /** The manifest's declared skin dimensions for the active layout mode. */
    fun activeDimensions(): DimensionConfig? = _state.value.manifest?.let { currentDims(it) }

    /**
     * Returns display pixels per skin unit horizontally, the canvas width over the declared width,
     * e.g. 720 / 360 = 2; with no manifest, a non-positive declared width or an unreported canvas
     * it returns 1.
     */
    private fun scaleX(): Float =
        _state.value.manifest?.let { m -> currentDims(m).width }?.takeIf { it > 0 && canvasWidthPx > 0f }?.let { canvasWidthPx / it } ?: 1f

    /**
     * Works like scaleX for heights; the two scales differ whenever the canvas aspect ratio does
     * not match the skin's.
     */
    private fun scaleY(): Float =
        _state.value.manifest?.let { m -> currentDims(m).height }?.takeIf { it > 0 && canvasHeightPx > 0f }?.let { canvasHeightPx / it } ?: 1f

    /**
     * Paths whose reported bounds contain [point], ordered visually top-first (later in the
     * manifest tree paints later, so it hits first). The implicit background is excluded — it
     * sits under everything and would shadow every overlapping element.
     */
    private fun hitTestAll(point: Offset): List<ElementPath> {
        // Each path gets its index in the flattened tree in allWithPaths order, and a reported
        // path missing from the tree gets -1 and sorts last.
        val order = _state.value.manifest?.let { m ->
            SkinTreeEditor.allWithPaths(currentElements(m)).mapIndexed { i, (p, _) -> p to i }.toMap()
        } ?: emptyMap()
        // Sorting puts the higher tree index first and, among equal indices, the smaller area
        // first; for example, hits at indices 2 and 5 come back as the index-5 path, then the
        // index-2 path. Only a top-level element with id background is excluded.
        return elementBounds.entries
            .filter { it.value.contains(point) && it.key.ids.singleOrNull() != "background" }
            .sortedWith(compareByDescending<Map.Entry<ElementPath, Rect>> { order[it.key] ?: -1 }.thenBy { it.value.area() })
            .map { it.key }
    }

    private fun hitTest(point: Offset): ElementPath? = hitTestAll(point).firstOrNull()

    // Overlapping-part cycling: repeated taps on the same stacked point cycle through
    // everything hit-testing there.

    private fun nextStackHit(point: Offset): ElementPath? {
        val hits = hitTestAll(point)
        // A miss resets the cycle, so the next hit starts again from the top element.
        if (hits.isEmpty()) {
            stackCyclePoint = null
            stackCyclePaths = emptyList()
            stackCycleIndex = 0
            return null
        }
        val last = stackCyclePoint
        // Same spot means a Manhattan distance below 24 px from the previous tap; taps at (100,
        // 100) and (110, 110) are 20 apart and count as the same spot.
        val sameSpot = last != null && (abs(last.x - point.x) + abs(last.y - point.y)) < STACK_CYCLE_SLOP_PX
        val sameStack = sameSpot && hits == stackCyclePaths
        stackCyclePoint = point
        stackCyclePaths = hits
        // With hits [A, B, C], repeated taps on one spot return A, B, C and then A again; a
        // different hit list or a distant tap restarts at index 0.
        stackCycleIndex = if (sameStack) (stackCycleIndex + 1) % hits.size else 0
        return hits[stackCycleIndex]
    }

    /**
     * Tap-select.
     *
     * Plain tap replaces the selection with the top hit at that point, and empty-area tap clears
     * it. A second tap at the same point selects the element beneath (stack cycle). With JSON
     * jump armed, a tap selects the hit (keeping the selection if nothing is hit) and disarms
     * the jump.
     */
    fun onTap(point: Offset) {
        // The cycle state advances even in JSON-jump mode, so a jump tap counts as the previous
        // tap for the next cycle.
        val hit = nextStackHit(point)
        // When armed, a tap on empty canvas keeps the current selection, and the mode is disarmed
        // either way.
        if (_state.value.jsonJumpArmed) {
            _state.update {
                it.copy(
                    selection = hit?.let { path -> listOf(path) } ?: it.selection,
                    jsonJumpArmed = false,
                    activeHandle = null,
                )
            }
            refreshSelectionBounds()
        } else {
            // A tap on empty canvas clears the selection, and the active handle is reset in both
            // cases.
            _state.update { it.copy(selection = hit?.let { path -> listOf(path) } ?: emptyList(), activeHandle = null) }
            refreshSelectionBounds()
        }
    }

    /**
     * Long-press: add the top hit to the existing selection without clearing it.
     * Empty-area long-press leaves the selection unchanged.
     */
    fun onLongPressSelect(point: Offset) {
        // Uses plain hit order without stack cycling, so it always adds the topmost element under
        // the point; an element already selected is left as it is.
        val hit = hitTestAll(point).firstOrNull() ?: return
        if (hit in _state.value.selection) return
        _state.update { it.copy(selection = it.selection + hit, activeHandle = null) }
        refreshSelectionBounds()
    }

    /** Toggles JSON-jump mode: while armed, the next canvas tap selects the element under it. */
    fun armJsonJump() {
        // Acts as a toggle, so a second call disarms the mode without any tap.
        _state.update { it.copy(jsonJumpArmed = !it.jsonJumpArmed) }
    }

    /** Selects the element at [path]. */
    fun selectByPath(path: ElementPath) {
        _state.update { it.copy(selection = listOf(path), activeHandle = null) }
        refreshSelectionBounds()
    }

    /** Clears the selection and its highlight bounds. */
    fun clearSelection() {
        // Unlike the tap handlers, this leaves the stack-cycle memory and the cached bounds
        // untouched.
        _state.update { it.copy(selection = emptyList(), selectionBounds = emptyList(), activeHandle = null) }
    }

    /**
     * Root elements of the layout the state's mode points at; most tree lookups and writes in this
     * class go through this active mode.
     */
    private fun currentElements(manifest: SkinManifest): List<SkinElement> =
        SkinTreeEditor.elementsFor(manifest, _state.value.mode)

    /**
     * Starts a drag if [point] hits an element that is currently selected. If no
     * selected element is hit, the drag is cleared and false is returned.
     * Returns true when a drag was begun.
     */
    fun onDragStart(point: Offset): Boolean {
        // Only selected elements can be picked up, so a first tap selects and a later drag moves;
        // among the selected elements under the point, the topmost is taken.
        val hit = hitTestAll(point).firstOrNull { it in _state.value.selection }
        if (hit == null) {
            dragPaths = emptyList()
            return false
        }
        // Drag all currently-selected elements (if the touched one is among them),
        // otherwise just the touched element.
        val selection = _state.value.selection
        // With several elements selected, all of them move, including those not under the pointer;
        // with a single selection, only the hit moves.
        dragPaths = if (selection.size > 1) selection else listOf(hit)
        // Start bounds are taken before any promotion changes paths, and beginRealMovement re-keys
        // them afterwards.
        dragStartBoundsPx = dragPaths.associateWith { elementBounds[it] }
        dragTotal = Offset.Zero
        dragMoved = false
        // Start positions stay empty until the threshold is passed, because the elements may still
        // be promoted and get new paths.
        dragStartPositions = emptyMap()
        _state.update { it.copy(isDragging = true, marqueeRect = null) }
        return true
    }

    /** Moves the selection by [delta] in display/preview pixels, converting to skin px. */
    fun onDrag(delta: Offset, pointer: Offset) {
        if (dragPaths.isEmpty()) return
        // Without an active drag, which onDragStart sets only on a hit, deltas are ignored.
        dragTotal += delta

        // Require a meaningful drag before committing to a move.
        if (!dragMoved) {
            // This checks the Manhattan length of the running total against DRAG_THRESHOLD_PX.
            val sinceStart = kotlin.math.abs(dragTotal.x) + kotlin.math.abs(dragTotal.y)
            if (sinceStart < DRAG_THRESHOLD_PX) return
            // The first movement past the threshold records the single undo entry for the whole
            // gesture and makes the dragged elements free-positioned.
            beginRealMovement()
            dragMoved = true
        }

        val sx = scaleX()
        val sy = scaleY()
        // The whole accumulated delta is converted at once, so at scale 3 a total of (30, 0)
        // display px becomes (10, 0) skin units.
        val skinDx = dragTotal.x / sx
        val skinDy = dragTotal.y / sy
        val grid = _state.value.gridSize
        val snap = _state.value.snapEnabled

        // Move, then compute snap/guides against the sibling geometry in elementBounds.
        var guides = emptyList<AlignmentGuide>()
        // Every dragged element is updated inside one previewEdit, so no undo is pushed per frame.
        previewEdit { manifest ->
            var m = manifest
            dragPaths.forEach { path ->
                val el = SkinTreeEditor.findByPath(currentElements(m), path) ?: return@forEach
                // Elements whose x or y is not a plain number are skipped; beginRealMovement has
                // already given the dragged elements numeric coordinates.
                if (el.x !is FlexibleInt.Value || el.y !is FlexibleInt.Value) return@forEach
                val startSkin = dragStartPositions[path] ?: (0 to 0)
                // Only allow edge snapping for a single element.
                val proposedLeftPx = startSkin.first * sx + skinDx * sx
                val proposedTopPx = startSkin.second * sy + skinDy * sy
                val wPx = (elementBounds[path]?.width ?: 0f)
                val hPx = (elementBounds[path]?.height ?: 0f)
                // Sibling alignment runs only when exactly one element is dragged; a group keeps
                // its raw proposed positions.
                val (sL, sT, gl) = if (dragPaths.size == 1) {
                    alignToSiblings(path, proposedLeftPx, proposedTopPx, wPx, hPx)
                } else Triple(proposedLeftPx, proposedTopPx, emptyList<AlignmentGuide>())
                // Reassigned for each element, so a single drag shows that element's guides and a
                // group drag shows none.
                guides = gl
                val finalLeftPx = if (dragPaths.size == 1) sL else proposedLeftPx
                val finalTopPx = if (dragPaths.size == 1) sT else proposedTopPx
                // Grid snap rounds to the nearest multiple of gridSize in skin units and runs
                // after alignment: 90 px / 3 = 30, and with grid 8, 30 / 8 = 3.75 rounds to 4,
                // giving x = 32; without snap, x = 30.
                val finalX =
                    if (snap && grid > 0) (finalLeftPx / sx / grid).roundToInt() * grid
                    else (finalLeftPx / sx).roundToInt()
                val finalY =
                    if (snap && grid > 0) (finalTopPx / sy / grid).roundToInt() * grid
                    else (finalTopPx / sy).roundToInt()
                // Elements are re-read from m for each path, so each update builds on the previous
                // element's change.
                m = SkinTreeEditor.withElementsFor(m, _state.value.mode, SkinTreeEditor.updateByPath(currentElements(m), path) {
                    it.copy(x = FlexibleInt.Value(finalX), y = FlexibleInt.Value(finalY))
                })
            }
            m
        }

        // Live delete highlight while the pointer is over the trash zone.
        val overTrash = trashBounds?.contains(pointer) == true
        // trashArmed only drives the highlight; the deletion itself happens in onDragEnd, using
        // the pointer position at release.
        _state.update { it.copy(trashArmed = overTrash, alignmentGuides = guides) }
    }

    /**
     * Snaps a proposed position (in display px) to alignment with sibling elements'
     * edges/centers, returning a snapped position plus the guide lines to draw.
     * [draggedPath], its descendants and its ancestors are excluded from the targets.
     */
    private fun alignToSiblings(
        draggedPath: ElementPath,
        proposedLeft: Float,
        proposedTop: Float,
        width: Float,
        height: Float,
    ): Triple<Float, Float, List<AlignmentGuide>> {
        // All positions here are display pixels, and the element is treated as a width by height
        // box at the proposed left and top.
        var snappedLeft = proposedLeft
        var snappedTop = proposedTop
        var snappedX: Float? = null
        var snappedY: Float? = null
        var snappedXGuidePx = 0f
        var snappedYGuidePx = 0f

        // Pairs the offsets of the element's left edge, centre and right edge with their proposed
        // positions; a match on any of them shifts the whole element.
        val ownX = listOf(
            0f to proposedLeft,
            width / 2 to proposedLeft + width / 2,
            width to proposedLeft + width,
        )
        val ownY = listOf(
            0f to proposedTop,
            height / 2 to proposedTop + height / 2,
            height to proposedTop + height,
        )
        // The best distance starts at the threshold and shrinks as closer matches turn up, so
        // across all siblings the nearest match wins, and ties keep the first one found.
        var bestXDelta = ALIGNMENT_THRESHOLD_PX
        var bestYDelta = ALIGNMENT_THRESHOLD_PX
        for ((path, rect) in elementBounds) {
            // Skipping the dragged path and its ancestors and descendants keeps an element from
            // snapping to itself or to a box that contains it.
            if (path == draggedPath || path.startsWith(draggedPath) || draggedPath.startsWith(path)) continue
            val targets = listOf(
                rect.left, rect.right, (rect.left + rect.right) / 2,
            )
            // For example, a proposed left of 100 with width 50 puts the right edge at 150; a
            // sibling left at 153 is 3 px away, so the element snaps to left 103 and its guide
            // sits at 153.
            targets.forEach { target ->
                ownX.forEach { (ownEdge, ownPos) ->
                    val delta = abs(target - ownPos)
                    if (delta < bestXDelta) {
                        bestXDelta = delta.toFloat()
                        snappedLeft = target - ownEdge
                        snappedX = snappedLeft
                        // The guide line is drawn at the sibling's edge.
                        snappedXGuidePx = target
                    }
                }
            }
            val targetsY = listOf(
                rect.top, rect.bottom, (rect.top + rect.bottom) / 2,
            )
            targetsY.forEach { target ->
                ownY.forEach { (ownEdge, ownPos) ->
                    val delta = abs(target - ownPos)
                    // The vertical search runs independently of the horizontal one, so an element
                    // can snap on both axes to different siblings.
                    if (delta < bestYDelta) {
                        bestYDelta = delta.toFloat()
                        snappedTop = target - ownEdge
                        snappedY = snappedTop
                        snappedYGuidePx = target
                    }
                }
            }
        }
        // At most one guide per axis: only the final best match produces a line.
        val guides = buildList {
            snappedX?.let { add(AlignmentGuide(true, snappedXGuidePx)) }
            snappedY?.let { add(AlignmentGuide(false, snappedYGuidePx)) }
        }
        // A null snapped value means nothing came within range on that axis, so the proposed value
        // is returned unchanged.
        return Triple(snappedX ?: proposedLeft, snappedY ?: proposedTop, guides)
    }

    /**
     * Commits the real (free-position) move exactly once, when an actual drag begins:
     * pushes undo, promotes each dragged element that isn't already a top-level
     * free-positioned element to one in the CURRENT mode layout, and records the start
     * positions so subsequent ticks update from the right base. Re-binds [dragPaths]
     * to the resulting paths.
     */
    private fun beginRealMovement() {
        // Without a manifest this returns before touching anything.
        var manifest = _state.value.manifest ?: return
        // This is the only undo entry for the drag, since per-frame updates and a trash drop both
        // use previewEdit, so one undo restores the manifest from before the gesture.
        pushUndo(manifest)
        val newPaths = mutableListOf<ElementPath>()
        dragPaths.forEach { path ->
            val elements = currentElements(manifest)
            val el = SkinTreeEditor.findByPath(elements, path)
            // A path missing from the tree is kept unchanged, so newPaths stays the same length as
            // dragPaths for the zips below.
            if (el == null) {
                newPaths.add(path); return@forEach
            }
            // Already a top-level element with free x/y — just keep it.
            if (path.ids.size == 1 && el.x is FlexibleInt.Value && el.y is FlexibleInt.Value) {
                newPaths.add(path); return@forEach
            }
            // Promote to a top-level free-positioned element with its current pixel position.
            val startPx = dragStartBoundsPx[path]
            val skinW = scaleX()
            val skinH = scaleY()
            // The position comes from the on-screen start bounds when known, so a nested element
            // drawn at left 150 px with scale 3 becomes x = 50 at the top level; otherwise its
            // numeric x is used, or 0.
            val skinX = if (startPx != null && skinW > 0f) (startPx.left / skinW).roundToInt()
            else (el.x as? FlexibleInt.Value)?.value ?: 0
            val skinY = if (startPx != null && skinH > 0f) (startPx.top / skinH).roundToInt()
            else (el.y as? FlexibleInt.Value)?.value ?: 0
            val free = el.copy(
                x = FlexibleInt.Value(skinX),
                y = FlexibleInt.Value(skinY),
            )
            // A top-level element with non-numeric coordinates is rewritten in place and keeps its
            // path.
            if (path.ids.size == 1) {
                manifest = SkinTreeEditor.withElementsFor(manifest, _state.value.mode,
                    SkinTreeEditor.updateByPath(elements, path) { free })
                newPaths.add(path)
            } else {
                // A nested element is removed from its parent and inserted at the top level, so
                // its path becomes just its id; elements was read from the manifest as updated by
                // earlier iterations.
                val removed = SkinTreeEditor.removeByPath(elements, path)
                val inserted = SkinTreeEditor.insert(removed, null, free)
                manifest = SkinTreeEditor.withElementsFor(manifest, _state.value.mode, inserted)
                newPaths.add(ElementPath.of(free.id))
            }
        }
        // Re-key the start-bounds and the stored element bounds to the promoted paths.
        dragStartBoundsPx = newPaths.zip(dragPaths).associate { (np, op) -> np to dragStartBoundsPx[op] }
        // Cached bounds move to the new path, so onDrag still finds the element's width and
        // height, and hit-testing still works before the canvas reports again.
        newPaths.zip(dragPaths).forEach { (np, op) ->
            if (np != op) {
                elementBounds.remove(op)?.let { elementBounds[np] = it }
            }
        }
        dragPaths = newPaths
        // Marks the skin dirty and updates canUndo, and the selection then follows the promoted
        // paths.
        setManifest(manifest, dirty = true)
        _state.update { it.copy(selection = newPaths) }
        // Snapshot start positions for this now-free gesture.
        dragStartPositions = newPaths.associateWith { p ->
            val el = SkinTreeEditor.findByPath(currentElements(manifest), p)
            ((el?.x as? FlexibleInt.Value)?.value ?: 0) to ((el?.y as? FlexibleInt.Value)?.value ?: 0)
        }
    }

    fun onDragEnd(pointer: Offset) {
        // Values are captured before the drag state is reset, so the reset also happens on the
        // early returns below.
        val paths = dragPaths
        val didMove = dragMoved
        val overTrash = trashBounds?.contains(pointer) ?: false

        val dragDelta = dragTotal
        val startBounds = dragStartBoundsPx

        dragPaths = emptyList()
        dragStartBoundsPx = emptyMap()
        dragStartPositions = emptyMap()
        dragTotal = Offset.Zero
        dragMoved = false
        _state.update { it.copy(trashArmed = false, isDragging = false, draggingPaths = emptyList()) }

        // A gesture that never passed the threshold made no change and pushed no undo, so a
        // tap-like drag ends here.
        if (paths.isEmpty() || !didMove) return

        if (overTrash) {
            // Deletion uses previewEdit because beginRealMovement already pushed this gesture's
            // undo entry, so one undo brings the element back at its pre-drag place.
            previewEdit { manifest ->
                SkinTreeEditor.withElementsFor(
                    manifest, _state.value.mode,
                    SkinTreeEditor.removeElements(
                        currentElements(manifest),
                        paths,
                    )
                )
            }
            _state.update { it.copy(selection = emptyList(), containerDropOffer = null) }
            refreshSelectionBounds()
            return
        }

        // Only a single dragged element can be offered a container to drop into.
        if (paths.size == 1) {
            updateCachedDragBounds(paths, startBounds, dragDelta)
            val offer = containerDropOffer(pointer, paths.single())
            _state.update { it.copy(containerDropOffer = offer) }
        } else {
            updateCachedDragBounds(paths, startBounds, dragDelta)
        }

        refreshSelectionBounds()
    }

    private fun updateCachedDragBounds(
        paths: List<ElementPath>,
        startBounds: Map<ElementPath, Rect?>,
        totalDelta: Offset,
    ) {
        for (path in paths) {
            // A path with no start bounds keeps whatever cached bounds it had.
            val start = startBounds[path] ?: continue
            // Shifts by the raw pointer total, so a start left of 60 plus a 30 px drag gives 90;
            // these estimates hold until the next reportBounds for the path overwrites them.
            elementBounds[path] = Rect(
                left = start.left + totalDelta.x,
                top = start.top + totalDelta.y,
                right = start.right + totalDelta.x,
                bottom = start.bottom + totalDelta.y,
            )
        }
    }

    fun onResizeStart(path: ElementPath, handle: ResizeHandle): Boolean {
        // Resizing needs exactly one selected element, the one the handle belongs to, and its
        // reported bounds; otherwise this returns false and pushes nothing.
        if (_state.value.selection.singleOrNull() != path) return false
        val boundsPx = elementBounds[path] ?: return false
        val manifest = _state.value.manifest ?: return false
        // One undo entry per resize gesture; the frames in onResizeDrag use previewEdit.
        pushUndo(manifest)
        resizePath = path
        resizeHandle = handle
        resizeRectPx = boundsPx
        return true
    }

    fun onResizeDrag(delta: Offset) {
        val path = resizePath ?: return
        val handle = resizeHandle ?: return
        val rect = resizeRectPx ?: return

        // The handle moves its two edges by this frame's delta, while the opposite edges stay
        // where resizeRectPx had them.
        val newRect = when (handle) {
            ResizeHandle.TOP_LEFT -> Rect(rect.left + delta.x, rect.top + delta.y, rect.right, rect.bottom)
            ResizeHandle.TOP_RIGHT -> Rect(rect.left, rect.top + delta.y, rect.right + delta.x, rect.bottom)
            ResizeHandle.BOTTOM_LEFT -> Rect(rect.left + delta.x, rect.top, rect.right, rect.bottom + delta.y)
            ResizeHandle.BOTTOM_RIGHT -> Rect(rect.left, rect.top, rect.right + delta.x, rect.bottom + delta.y)
        }

        val sx = scaleX()
        val sy = scaleY()
        // Both scales are positive whenever the manifest's dimensions are positive, since their
        // fallback is 1.
        if (sx <= 0f || sy <= 0f) return

        // Clamping to MIN_RESIZE_PX also catches a handle dragged past the opposite edge, which
        // would otherwise give a negative size.
        val width = (newRect.right - newRect.left).coerceAtLeast(MIN_RESIZE_PX)
        val height = (newRect.bottom - newRect.top).coerceAtLeast(MIN_RESIZE_PX)
        // Keep the edge opposite the dragged handle fixed when the size is clamped.
        val fixedLeft = when (handle) {
            ResizeHandle.TOP_LEFT, ResizeHandle.BOTTOM_LEFT -> newRect.right - width
            else -> newRect.left
        }
        val fixedTop = when (handle) {
            ResizeHandle.TOP_LEFT, ResizeHandle.TOP_RIGHT -> newRect.bottom - height
            else -> newRect.top
        }
        val clampedRect = Rect(fixedLeft, fixedTop, fixedLeft + width, fixedTop + height)
        resizeRectPx = clampedRect

        // Converted to skin units, so at scale 2 a 16 px width becomes 8; width and height never
        // go below 1.
        val newX = (clampedRect.left / sx).roundToInt()
        val newY = (clampedRect.top / sy).roundToInt()
        val newW = (width / sx).roundToInt().coerceAtLeast(1)
        val newH = (height / sy).roundToInt().coerceAtLeast(1)
        previewEdit { manifest ->
            SkinTreeEditor.withElementsFor(manifest, _state.value.mode, 
                SkinTreeEditor.resizeElement(
                    currentElements(manifest),
                    path, newX, newY, newW, newH)
            )
        }
        // Cached bounds take the clamped rectangle at once, so the selection outline follows the
        // handle before the canvas lays out again.
        elementBounds[path] = resizeRectPx!!
        refreshSelectionBounds()
    }

    fun onResizeEnd() {
        // Only ends the gesture: the manifest already holds the last frame's size, and the undo
        // entry was pushed at the start.
        resizePath = null
        resizeHandle = null
        resizeRectPx = null
    }

    private fun containerDropOffer(point: Offset, elementPath: ElementPath): ContainerDropOffer? {
        val manifest = _state.value.manifest ?: return null
        val elements = currentElements(manifest)
        val dragged = SkinTreeEditor.findByPath(elements, elementPath) ?: return null

        // Smallest container under the pointer that is neither the element nor one of its descendants.
        val ancestor = elementPath
        // Candidates are containers under the drop point other than the element and its own
        // descendants, and the smallest area wins; with a 400x300 and a 100x80 container both
        // under the point, the 100x80 one is offered.
        val containers = elementBounds.entries
            .filter { (path, bounds) ->
                bounds.contains(point) && path != elementPath && !path.startsWith(ancestor)
            }
            .filter { (path, _) ->
                SkinTreeEditor.findByPath(elements, path)?.type == "container"
            }
            .minByOrNull { (_, bounds) -> bounds.width * bounds.height }
            ?: return null

        val containerPath = containers.key
        val container = SkinTreeEditor.findByPath(elements, containerPath) ?: return null

        // Only an offer is produced here; the tree changes only if acceptContainerDropOffer runs.
        return ContainerDropOffer(
            elementPath = elementPath,
            elementId = dragged.id,
            containerPath = containerPath,
            containerId = container.id,
        )
    }

    fun acceptContainerDropOffer() {
        // The move is a recorded edit, so it can be undone.
        val offer = _state.value.containerDropOffer ?: return
        val movedId = offer.elementId
        edit { manifest ->
            SkinTreeEditor.withElementsFor(manifest, _state.value.mode, 
                SkinTreeEditor.reparentElement(
                    currentElements(manifest),
                    offer.elementPath,
                    offer.containerId,
                )
            )
        }
        // The element keeps its id under the new parent, so its new path is the container's path
        // plus that id.
        val selectedPath = offer.containerPath.child(movedId)
        _state.update {
            it.copy(
                containerDropOffer = null,
                selection = listOf(selectedPath),
            )
        }
        refreshSelectionBounds()
    }

    fun dismissContainerDropOffer() {
        _state.update { it.copy(containerDropOffer = null) }
    }

    /**
     * True only for a single selection whose path has more than one id.
     */
    fun selectedElementIsChild(): Boolean =
        _state.value.selection.singleOrNull()?.ids?.size?.let { it > 1 } == true

    // Moves a nested element up to the root, keeping its on-screen position.
    fun promoteSelectedChild() {
        val sel = _state.value.selection.singleOrNull() ?: return
        if (sel.ids.size <= 1) return
        val manifest = _state.value.manifest ?: return
        val childBounds = elementBounds[sel]
        val roots = currentElements(manifest)
        val child = SkinTreeEditor.findByPath(roots, sel) ?: return
        // On-screen bounds keep the element where it appears: a child drawn at left 150 px with
        // scale 3 becomes x = 50 at the top level; without bounds, its numeric x is used, or 0.
        val promotedX = if (childBounds != null) {
            (childBounds.left / scaleX()).roundToInt()
        } else {
            (child.x as? FlexibleInt.Value)?.value ?: 0
        }
        val promotedY = if (childBounds != null) {
            (childBounds.top / scaleY()).roundToInt()
        } else {
            (child.y as? FlexibleInt.Value)?.value ?: 0
        }
        val promoted = child.copy(
            x = FlexibleInt.Value(promotedX),
            y = FlexibleInt.Value(promotedY),
        )
        val disp = this
        // Removal and top-level insertion happen in one recorded edit.
        edit { promoteChildEdit(sel, promoted, it) }
        val newPath = ElementPath.of(promoted.id)
        val moved = childBounds
        // Bounds carry over so the new top-level path has a label and can be hit before the canvas
        // reports again.
        if (moved != null) elementBounds[newPath] = moved
        // selectionBounds is emptied here and rebuilt from the moved bounds by the call below.
        _state.update { it.copy(selection = listOf(newPath), selectionBounds = emptyList()) }
        refreshSelectionBounds()
    }

    fun deleteSelection() {
        // Deleting every selected path is one recorded edit, after which the selection is cleared.
        val sel = _state.value.selection
        if (sel.isEmpty()) return
        val disp = this
        edit { deleteSelectionEdit(sel, it) }
        clearSelection()
    }

    // Only top-level elements are duplicated.
    fun duplicateSelection() {
        // Nested selected elements are dropped from the list rather than duplicated; if none
        // remain, nothing happens.
        val sel = _state.value.selection
            .filter { it.ids.size == 1 }
        if (sel.isEmpty()) return
        val newPaths = mutableListOf<ElementPath>()
        val disp = this
        // newPaths is filled inside the transform, which edit runs synchronously, so it is
        // complete when the selection is set; if there is no manifest, the transform never runs
        // and the selection becomes empty.
        edit { m -> duplicateSelectionEdit(sel, newPaths, m) }
        _state.update { it.copy(selection = newPaths) }
    }

    fun canGroupSelection(): Boolean {
        // Only top-level selected paths count, so nested selections never enable grouping.
        val roots = _state.value.selection.filter { it.ids.size == 1 }
        return roots.size > 1
    }

    /**
     * A numeric x is used as is; otherwise the reported left edge is converted to skin units, and
     * with neither the result is 0.
     */
    private fun skinX(el: SkinElement, path: ElementPath): Int {
        val sx = scaleX()
        (el.x as? FlexibleInt.Value)?.let { return it.value }
        elementBounds[path]?.let { r -> return if (sx > 0f) (r.left / sx).roundToInt() else r.left.roundToInt() }
        return 0
    }

    private fun skinY(el: SkinElement, path: ElementPath): Int {
        val sy = scaleY()
        (el.y as? FlexibleInt.Value)?.let { return it.value }
        elementBounds[path]?.let { r -> return if (sy > 0f) (r.top / sy).roundToInt() else r.top.roundToInt() }
        return 0
    }

    /**
     * A non-numeric width counts as 0, so such an element adds no extent to a group's box.
     */
    private fun skinW(el: SkinElement): Int =
        (el.width as? FlexibleInt.Value)?.value ?: 0

    private fun skinH(el: SkinElement): Int =
        (el.height as? FlexibleInt.Value)?.value ?: 0

    // Wraps the selected top-level elements in a new container that spans them;
    // children are repositioned relative to the container's origin.
    fun groupSelectionIntoContainer() {
        val roots = _state.value.selection.filter { it.ids.size == 1 }
        if (roots.size < 2) return
        val manifest = _state.value.manifest ?: return
        val layout = currentElements(manifest)
        // Paths missing from the tree are dropped, and grouping still needs at least two found
        // elements.
        val children = roots.mapNotNull { SkinTreeEditor.findByPath(layout, it) }
        if (children.size < 2) return

        val bounds = roots.zip(children).map { (path, el) ->
            Triple(el, skinX(el, path), skinY(el, path))
        }
        // For example, A at (10, 20) sized 50x30 and B at (100, 40) sized 20x20 give a box from
        // (10, 20) to (120, 70), so the container is placed at (10, 20) with size 110x50.
        val minX = bounds.minOf { it.second }
        val minY = bounds.minOf { it.third }
        val maxX = bounds.maxOf { it.second + skinW(it.first) }
        val maxY = bounds.maxOf { it.third + skinH(it.first) }
        // The container's id is made unique within the active layout.
        val containerId = SkinTreeEditor.uniqueId(layout, "container")

        // Children keep their on-screen spots: their coordinates become offsets from the
        // container's corner, so A moves to (0, 0) and B to (90, 20).
        val grouped = bounds.map { (el, bx, by) ->
            el.copy(
                x = FlexibleInt.Value(bx - minX),
                y = FlexibleInt.Value(by - minY),
            )
        }
        val container = SkinElement(
            id = containerId,
            type = "container",
            x = FlexibleInt.Value(minX),
            y = FlexibleInt.Value(minY),
            width = FlexibleInt.Value(maxX - minX),
            height = FlexibleInt.Value(maxY - minY),
            children = grouped,
        )

        // One recorded edit removes the originals and adds the container at the top level, and the
        // container then becomes the only selection.
        edit { m -> groupIntoContainerEdit(roots, container, m) }
        _state.update {
            it.copy(
                selection = listOf(ElementPath.of(containerId)),
            )
        }
        refreshSelectionBounds()
    }

    private fun alignSelection(horizontal: ((Int, Int, Int) -> Int)? = null,
                               vertical: ((Int, Int, Int) -> Int)? = null) {
        val sel = _state.value.selection
        // Alignment needs at least two selected elements that exist in the tree and have reported
        // bounds.
        if (sel.size < 2) return
        val manifest = _state.value.manifest ?: return
        val roots = currentElements(manifest)
        val elements = sel.mapNotNull { path -> SkinTreeEditor.findByPath(roots, path) }
        if (elements.size < 2) return
        val sx = scaleX()
        val sy = scaleY()
        // Each rectangle is the element's reported display bounds converted to skin units, and
        // elements without reported bounds are left out of both the box and the move.
        val positioned = sel.zip(elements).mapNotNull { (path, el) ->
            val rect = elementBounds[path] ?: return@mapNotNull null
            val absX = if (sx > 0f) (rect.left / sx).roundToInt() else rect.left.roundToInt()
            val absY = if (sy > 0f) (rect.top / sy).roundToInt() else rect.top.roundToInt()
            val absW = if (sx > 0f) ((rect.right - rect.left) / sx).roundToInt() else (rect.right - rect.left).roundToInt()
            val absH = if (sy > 0f) ((rect.bottom - rect.top) / sy).roundToInt() else (rect.bottom - rect.top).roundToInt()
            Triple(path, el, Rect(absX.toFloat(), absY.toFloat(), (absX + absW).toFloat(), (absY + absH).toFloat()))
        }
        if (positioned.size < 2) return
        // left, top, right and bottom form the whole selection's bounding box in skin units, and
        // the axis function places each element within it.
        val left = positioned.minOf { it.third.left.toInt() }
        val top = positioned.minOf { it.third.top.toInt() }
        val right = positioned.maxOf { it.third.right.toInt() }
        val bottom = positioned.maxOf { it.third.bottom.toInt() }
        edit { current -> alignSelectionEdit(positioned, horizontal, left, right, vertical, top, bottom, sx, sy, current) }
        refreshSelectionBounds()
    }

    /**
     * Each public aligner supplies one axis function and leaves the other null, so only that axis
     * moves.
     */
    fun alignLeft() = alignSelection(horizontal = { min, value, other -> alignLeftTarget(min, value, other) })
    fun alignCenterHorizontal() = alignSelection(horizontal = { min, max, size -> alignCenterHorizontalTarget(min, max, size) })
    fun alignRight() = alignSelection(horizontal = { value, max, size -> alignRightTarget(value, max, size) })
    fun alignTop() = alignSelection(vertical = { min, value, other -> alignTopTarget(min, value, other) })
    fun alignMiddleVertical() = alignSelection(vertical = { min, max, size -> alignMiddleVerticalTarget(min, max, size) })
    fun alignBottom() = alignSelection(vertical = { value, max, size -> alignBottomTarget(value, max, size) })

    fun addElement(type: String) = addElement(NewElementRequest(type, "", null, null, null, null))

    fun addElement(request: NewElementRequest) {
        // With one container selected, the new element goes inside it at (0, 0); otherwise it is
        // centred in the active layout's declared dimensions, so a 200x32 text on a 360x640 skin
        // lands at (80, 304).
        val manifest = _state.value.manifest ?: return
        val dims = currentDims(manifest)
        val (w, h) = defaultSize(request.type)
        val roots = currentElements(manifest)
        val parentPath = _state.value.selection.singleOrNull()?.takeIf {
            SkinTreeEditor.findByPath(roots, it)?.type == "container"
        }
        val parent = parentPath?.let { SkinTreeEditor.findByPath(roots, it) }
        // A blank requested id falls back to a type-based base, and uniqueId keeps the result
        // distinct within the active layout.
        val id = SkinTreeEditor.uniqueId(roots, request.id.trim().ifBlank { defaultIdBase(request.type) })
        val newElement = defaultElement(
            type = request.type,
            id = id,
            x = if (parent != null) 0 else (dims.width - w) / 2,
            y = if (parent != null) 0 else (dims.height - h) / 2,
            w = w,
            h = h,
        ).copy(
            dataBinding = request.dataBinding,
            textFormat = request.textFormat,
            action = request.action,
            buttonText = request.buttonText,
        )
        // Adding is an undoable edit, and the new element becomes the single selection under its
        // parent's path.
        edit { current -> addElementEdit(parentPath, newElement, current) }
        _state.update {
            it.copy(selection = parentPath?.child(newElement.id)?.let(::listOf) ?: listOf(ElementPath.of(newElement.id)))
        }
    }

    fun setSelectedElementAttributes(attrs: ElementAttributeUpdate) {
        val path = _state.value.selection.singleOrNull() ?: return
        val manifest = _state.value.manifest ?: return
        val roots = currentElements(manifest)
        val current = SkinTreeEditor.findByPath(roots, path) ?: return
        val requestedId = attrs.id.trim().ifBlank { current.id }
        // The current id is excluded from the uniqueness check, so keeping the same id does not
        // count as a clash.
        val newId = SkinTreeEditor.uniqueIdExcluding(roots, requestedId, current.id)
        // Only the leaf changes, so the new path keeps the same parent.
        val newPath = ElementPath(path.ids.dropLast(1) + newId)

        // Bounds are read before the edit because setManifest prunes bounds for paths that no
        // longer exist, and after a rename that removes the old path.
        val oldRect = elementBounds[path]
        edit { currentManifest -> attributesEdit(path, attrs, newId, currentManifest) }
        // On an id change, the cached rectangle moves to the new path and the selection follows
        // it.
        if (newPath != path) {
            if (oldRect != null) elementBounds[newPath] = oldRect
            _state.update { it.copy(selection = listOf(newPath)) }
            refreshSelectionBounds()
        }
    }

    fun elementsInMode(mode: LayoutMode): List<Pair<ElementPath, SkinElement>> {
        val manifest = _state.value.manifest ?: return emptyList()
        // Reads an explicit mode rather than the active one, and leaves out the top-level
        // background element.
        return SkinTreeEditor.allWithPaths(SkinTreeEditor.elementsFor(manifest, mode))
            .filter { (p, _) -> p.ids.singleOrNull() != "background" }
    }

    /**
     * The element itself and its descendants are excluded, so the list never offers a move into
     * the element's own subtree.
     */
    fun containersInMode(mode: LayoutMode, excluding: ElementPath): List<Pair<ElementPath, String>> =
        elementsInMode(mode)
            .filter { (p, el) -> el.type == "container" && p != excluding && !p.startsWith(excluding) }
            .map { (p, el) -> p to el.id }

    fun jumpTo(mode: LayoutMode, path: ElementPath) {
        // Bounds are cleared only when the layout changes, since cached rectangles belong to the
        // layout that reported them.
        if (mode != _state.value.mode) clearBounds()
        _state.update {
            // Both flags are derived from the target mode, so jumping to drive landscape sets
            // isPortrait false and isDriveMode true.
            it.copy(
                isPortrait = mode == LayoutMode.PORTRAIT || mode == LayoutMode.DRIVE_PORTRAIT,
                isDriveMode = mode == LayoutMode.DRIVE_PORTRAIT || mode == LayoutMode.DRIVE_LANDSCAPE,
                selection = listOf(path),
                hoverSelection = emptyList(),
                selectionBounds = emptyList(),
            )
        }
    }

    fun moveElementInMode(mode: LayoutMode, path: ElementPath, direction: Int) {
        // An empty path names no element and is ignored.
        if (path.isEmpty) return
        edit { current -> moveInModeEdit(mode, path, direction, current) }
    }

    fun reparentElementInMode(mode: LayoutMode, path: ElementPath, newParent: ElementPath?) {
        if (path.isEmpty) return
        edit { current -> reparentInModeEdit(mode, path, newParent, current) }
    }

    /** The single selected element, or null when nothing or several elements are selected. */
    fun selectedElement(): SkinElement? {
        val manifest = _state.value.manifest ?: return null
        val path = _state.value.selection.singleOrNull() ?: return null
        return SkinTreeEditor.findByPath(currentElements(manifest), path)
    }

    /**
     * A hex-only update sets the colour and clears gradient and image, because applySkinBackground
     * takes all three fields from the update.
     */
    fun setSkinBackground(hex: String) = setSkinBackground(BackgroundUpdate(hex, null, null))

    /**
     * Changes only the active layout, creating the background element if it is missing, and
     * records the change for undo.
     */
    fun setSkinBackground(update: BackgroundUpdate) = edit { applySkinBackground(update, it) }

    fun currentSkinBackgroundColor(): String? {
        val manifest = _state.value.manifest ?: return null
        // Looks only at a top-level element with id background in the active layout.
        return SkinTreeEditor
            .findByPath(currentElements(manifest), ElementPath.of("background"))
            ?.backgroundColor
    }

    fun currentSkinBackgroundElement(): SkinElement? {
        val manifest = _state.value.manifest ?: return null
        return SkinTreeEditor.findByPath(currentElements(manifest), ElementPath.of("background"))
    }

    fun ensureLightDarkThemes() = edit { withLightAndDarkThemes(it) }

    fun addThemeSet(name: String) {
        val trimmed = name.trim()
        // Names that are blank after trimming are ignored.
        if (trimmed.isEmpty()) return
        edit { withAddedThemeSet(trimmed, it) }
    }

    fun autoGenerateDarkTheme() = edit { withAutoDarkTheme(it) }

    fun updateThemeColor(themeKey: String, colorKey: String, hex: String) =
        edit { withUpdatedThemeColor(themeKey, colorKey, hex, it) }

    fun setAllowColorOverride(allowed: Boolean) = edit { withColorOverride(allowed, it) }

    /** Copies [colors] with one colour channel of the theme's palette replaced. */
    private fun updateColor(colors: ThemeColors, key: String, hex: String): ThemeColors =
        when (key) {
            "background" -> colors.copy(background = hex)
            "surface" -> colors.copy(surface = hex)
            "text" -> colors.copy(text = hex)
            "primary" -> colors.copy(primary = hex)
            "accent" -> colors.copy(accent = hex)
            "progressInactive" -> colors.copy(progressInactive = hex)
            "progressActive" -> colors.copy(progressActive = hex)
            "timeText" -> colors.copy(timeText = hex)
            "borderColor" -> colors.copy(borderColor = hex)
            "buttonTint" -> colors.copy(buttonTint = hex)
            "overlayColor" -> colors.copy(overlayColor = hex)
            else -> colors
        }

    /** A theme-map key derived from [name], unique within [existing]. */
    private fun uniqueThemeKey(existing: Set<String>, name: String): String {
        // The key is the name lowercased with everything but letters and digits removed, so My
        // Set! gives myset; a name with neither gives theme.
        val base = name.lowercase().filter { it.isLetterOrDigit() }.ifBlank { "theme" }
        if (base !in existing) return base
        var n = 2
        // Numbering starts at 2, so when myset is taken the key becomes myset2, then myset3.
        while ("$base$n" in existing) n++
        return "$base$n"
    }

    /** The manifest's embedded themes, or an empty map when there are none. */
    fun embeddedThemes(): Map<String, ColorTheme> = _state.value.manifest?.theme?.embeddedThemes.orEmpty()

    /** Persist the current working copy; [onDone] reports whether it saved. */
    fun save(onDone: (Boolean) -> Unit = {}) {
        // Without a manifest, the callback fires at once with false; otherwise it fires from the
        // coroutine after the save finishes.
        if (_state.value.manifest == null) {
            onDone(false)
            return
        }
        viewModelScope.launch {
            // Waits for any pending creation; a preview that never got an id reports false without
            // saving.
            val id =
                awaitSkinId() ?: run {
                    onDone(false)
                    return@launch
                }
            // The manifest is read after creation has finished, so edits made while waiting are
            // included.
            val manifest = _state.value.manifest ?: run {
                onDone(false)
                return@launch
            }
            val result = skinManager.saveSkinManifest(id, manifest)
            if (result.isSuccess) {
                // Only success clears the dirty flag; a failure leaves it set and shows the error.
                _state.update { it.copy(isDirty = false) }
            } else {
                _state.update { it.copy(error = UserErrors.message(result.exceptionOrNull())) }
            }
            onDone(result.isSuccess)
        }
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /** The current working copy serialized as JSON, for the code view. */
    fun currentJson(): String {
        // No manifest, or a null result from the serializer, gives an empty string.
        val manifest = _state.value.manifest ?: return ""
        return SkinSerializer.toJson(manifest) ?: ""
    }

    /** Applies pasted JSON as the new working copy; null when valid, else a message. */
    fun applyJson(text: String): String? =
        SkinSerializer.fromJson(text).fold(
            onSuccess = { source -> edit { withJsonResult(source, it) }; null },
            onFailure = { UserErrors.message(it) },
        )

    /** Writes a picked background image into the skin's files and returns its relative path. */
    suspend fun importBackgroundImage(
        fileName: String,
        data: ByteArray,
    ): Result<String> {
        val id =
            awaitSkinId()
                ?: return Result.failure(IllegalStateException("Skin has not been created yet"))
        // Photo.JPG yields jpg, and a name without a dot gets png; the file name carries the
        // current time in milliseconds.
        val extension = fileName.substringAfterLast('.', "png").lowercase()
        val relativePath = "images/background-${PlatformTime.currentTimeMillis()}.$extension"
        // On success the result carries the relative path, and a write failure passes through
        // unchanged.
        return skinStorage.writeSkinFile(id, relativePath, data).map { relativePath }
    }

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
        // Steps run in order, and every failing step except the mode-preview writes and the final
        // record returns its failure at once: resolve the skin, apply overrides, prepare
        // preview.png, save the manifest, export the zip, then upload.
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
        // Read before manifestForSubmission runs, so the old preview file name is still known.
        val legacyPreviewImage = manifest.previewImage
        manifest = manifestForSubmission(manifest, submittedName)
        val previewPng = storePreviewPng(capturedPreviewPng, modePreviews)
        // Without a new preview image, an older preview stored under another name is copied to
        // preview.png, while one already named preview.png is left as it is.
        if (previewPng == null) {
            if (legacyPreviewImage != "preview.png") {
                // A failed read or write of that copy fails the whole submission.
                val bytes = skinStorage.readSkinFile(id, legacyPreviewImage).getOrElse { return Result.failure(it) }
                skinStorage.writeSkinFile(id, "preview.png", bytes).onFailure { return Result.failure(it) }
            }
        } else {
            skinStorage.writeSkinFile(id, "preview.png", previewPng).onFailure { return Result.failure(it) }
        }
        // The results of these writes are not checked, so a failed mode preview does not stop the
        // submission.
        for ((modeFileName, png) in modePreviews) {
            skinStorage.writeSkinFile(id, modeFileName, png)
        }
        // The packaged manifest is saved before exporting, since the export is given only the skin
        // id.
        skinManager.saveSkinManifest(id, manifest).onFailure { return Result.failure(it) }
        // Reflect the packaged selections in UI state too, not only the persisted manifest.
        _state.update { it.copy(manifest = manifest) }
        val zipBytes = skinManager.exportSkin(id).getOrElse { return Result.failure(it) }
        // Diagnostic: confirm bundle contains all previews + assets before upload
        val entryNames = zipUtils.listFilesInZip(zipBytes).getOrNull().orEmpty()
        // A zip that cannot be listed logs zero entries instead of failing, and at most the first
        // 80 file names are logged.
        Napier.i(
            "Gallery submission packaged: skinId=$id name='$submittedName' zipBytes=${zipBytes.size} entries=${entryNames.size} previewsCaptured=${modePreviews.mapValues { it.value.size }} livePreviewBytes=${capturedPreviewPng?.size} files=${entryNames.take(80)}",
            tag = "SkinEditor",
        )
        // Upload errors are returned as they are, and progress goes straight to the caller's
        // callback.
        val submission = galleryApi.uploadSkin(
            name = submittedName,
            author = author,
            version = version,
            description = description,
            skinData = zipBytes,
            onProgress = onProgress,
        ).getOrElse { return Result.failure(it) }
        // Best-effort: a failure to record the pending submission does not fail the upload.
        runCatching { recordPendingSubmission(id, submission.serverSkinId) }
        return Result.success(Unit)
    }

    private suspend fun recordPendingSubmission(localSkinId: String, serverSkinId: Int?) {
        // Without a settings manager or a server id, nothing is recorded.
        val manager = settingsManager ?: return
        val resolvedId = serverSkinId ?: return
        val existing = manager.settings.value.gallerySubmissions
        // Any older record for the same local skin is replaced, so each local skin has at most one
        // pending record afterwards.
        val filtered = existing.filterNot { it.localSkinId == localSkinId }
        manager.updateGallerySubmissions(filtered + GallerySubmissionRecord(localSkinId = localSkinId, serverSkinId = resolvedId))
    }

    /**
     * Exports the current skin, optionally applying background and/or font overrides
     * to the manifest before export. Returns ByteArray on success.
     */
    suspend fun exportSkin(includeBackgroundOverride: PlayerBackgroundOverride? = null, includeFontOverride: String? = null): Result<ByteArray> {
        // The overrides are saved into the skin and copied into editor state, so they stay part of
        // the skin after the export, not only in the zip.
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
        if (saveResult.isFailure) {
            return Result.failure(saveResult.exceptionOrNull()!!)
        }

        // Update in-editor state so UI stays consistent
        _state.update { it.copy(manifest = manifest) }

        // The export runs after the save above, so it is given the id of a skin whose stored
        // manifest already holds the overrides.
        return skinManager.exportSkin(skinId)
    }

    /** Applies background override to the background element of every layout */
    private suspend fun applyBackgroundOverrideToManifest(skinId: String, manifest: SkinManifest, override: PlayerBackgroundOverride): SkinManifest {
        // Gradient and colour modes pass their value straight through, while an unknown mode, or
        // an image mode without a path, leaves the manifest unchanged.
        val update = when (override.mode) {
            "gradient" -> BackgroundUpdate(gradient = override.gradient)
            "color" -> BackgroundUpdate(color = override.color)
            "image" -> {
                val imagePath = override.image ?: ""
                if (imagePath.isBlank()) null
                else {
                    // The player background image is copied into the skin's images folder, and if
                    // it cannot be read, is empty, or the copy fails, the original path is used
                    // instead.
                    val imageBytes = skinStorage.readPlayerBackgroundImage(imagePath).getOrNull()
                    val targetRelativePath = if (imageBytes != null && imageBytes.isNotEmpty()) {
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

        // All four layouts get the same update, drive layouts only when they exist, and a missing
        // background element is created first.
        val layout = manifest.layout
        val portrait = updateElementsBackground(layout.portrait, update)
        val landscape = updateElementsBackground(layout.landscape, update)
        val drivePortrait = layout.drivePortrait?.let { updateElementsBackground(it, update) }
        val driveLandscape = layout.driveLandscape?.let { updateElementsBackground(it, update) }

        return manifest.copy(layout = layout.copy(portrait = portrait, landscape = landscape, drivePortrait = drivePortrait, driveLandscape = driveLandscape))
    }

    private fun updateElementsBackground(elements: List<SkinElement>, update: BackgroundUpdate): List<SkinElement> {
        // Merges through the file-level extension, so null fields keep the background's current
        // values, unlike applySkinBackground, which replaces all three.
        val withBackground = SkinTreeEditor.ensureBackgroundElement(elements)
        return SkinTreeEditor.updateByPath(withBackground, ElementPath.of("background")) { element -> updateElementsBackground(update, element) }
    }

    /** Updates the app typography font override in the manifest */
    private fun applyFontOverrideToManifest(manifest: SkinManifest, fontOverride: String): SkinManifest {
        // Only the font family is set; other typography settings are kept, or default ones are
        // used when the manifest had none.
        val existing = manifest.appTypography ?: AppTypographyConfig()
        return manifest.copy(appTypography = existing.copy(fontFamily = fontOverride))
    }

    private fun defaultSize(type: String): Pair<Int, Int> {
        // Sizes are in skin units for newly added elements, and unknown types get 100x60.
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

    /**
     * Gives the base for a new element's id when none is requested; uniqueId then makes it
     * distinct.
     */
    private fun defaultIdBase(type: String): String = when (type) {
        "cover-image" -> "cover"
        "progress-bar" -> "progress"
        else -> type
    }

    /** Builds a newly added element of [type] at the given position and size,
     *  with type-specific defaults. */
    private fun defaultElement(type: String, id: String, x: Int, y: Int, w: Int, h: Int): SkinElement {
        val base = SkinElement(
            id = id,
            type = type,
            x = FlexibleInt.Value(x),
            y = FlexibleInt.Value(y),
            width = FlexibleInt.Value(w),
            height = FlexibleInt.Value(h),
        )
        // The themeable maps tie element properties to theme colour keys such as text, primary and
        // progressActive, the same keys updateColor edits.
        return when (type) {
            "text" -> base.copy(dataBinding = "book.title", fontSize = 18, themeable = mapOf("color" to "text"), textAlign = "center")
            "cover-image" -> base.copy(themeable = mapOf("borderColor" to "primary"))
            "progress-bar" -> base.copy(
                dataBinding = "playback.position",
                themeable = mapOf("activeColor" to "progressActive", "inactiveColor" to "progressInactive", "thumbColor" to "primary"),
                interactive = true,
            )
            // A new container starts empty with a horizontal layout, a gap of 8
            // and padding of 8.
            "container" -> base.copy(
                children = emptyList(),
                layoutDirection = "horizontal",
                gap = 8,
                padding = 8,
            )
            // A new button starts with a play/pause action, a rounded shape and
            // a "Play" label.
            "button" -> base.copy(
                action = "toggle-play-pause",
                buttonShape = "rounded",
                buttonText = "Play",
                themeable = mapOf("tint" to "primary", "backgroundColor" to "surface"),
            )
            "rectangle" -> base.copy(
                backgroundColor = "#40808080",
            )
            else -> base
        }
    }

    /** Toggle [path] in or out of the current multi-selection. */
    fun toggleSelection(path: ElementPath) {
        // Removal keeps the order of the rest of the selection, and an added path goes to the end.
        _state.update { current ->
            val selection = if (path in current.selection) {
                current.selection.filterNot { it == path }
            } else {
                current.selection + path
            }
            current.copy(selection = selection)
        }
        refreshSelectionBounds()
    }

    /** Move the currently selected element within its siblings list.
     *
     *  Forward moves it to the lowest index among the overlapping siblings before
     *  it (index 0 if there are none); backward moves it to the highest index among
     *  the overlapping siblings after it (the last index if there are none).
     *  Nothing changes if the element would stay where it is. */
    fun moveSelectedElementZOrder(forward: Boolean) {
        // Uses the first selected path even when several are selected, and it needs that path's
        // reported bounds; without them nothing moves.
        val manifest = _state.value.manifest ?: return
        val path = _state.value.selection.firstOrNull() ?: return

        val roots = SkinTreeEditor.elementsFor(manifest, _state.value.mode)

        // Find the parent siblings list (root level or children)
        val parentPath = if (path.ids.size > 1) path.parent else null
        val siblings = if (parentPath != null) {
            val parent = SkinTreeEditor.findByPath(roots, parentPath)
            parent?.children ?: emptyList()
        } else {
            roots
        }

        // Find the current index of the selected element among its siblings
        val selectIndex = siblings.indexOfFirst { it.id == path.leaf }
        if (selectIndex == -1) return

        // Get bounds of the selected element
        val selectedBounds = elementBounds[path] ?: return

        // Collect the indices of siblings whose bounds overlap the selected element
        val overlappingIndices = siblings.mapIndexedNotNull { index, sibling ->
            if (index == selectIndex) return@mapIndexedNotNull null
            // Sibling paths are rebuilt from the parent path, and siblings without reported bounds
            // never count as overlapping.
            val sibPath = if (parentPath != null) parentPath.child(sibling.id) else ElementPath.of(sibling.id)
            val sibBounds = elementBounds[sibPath] ?: return@mapIndexedNotNull null
            if (rectsOverlap(selectedBounds, sibBounds)) index else null
        }

        // Compute the target index from the overlapping siblings in the desired direction.
        val targetIndex = if (forward) {
            // Moving toward index 0
            val candidates = overlappingIndices.filter { it < selectIndex }
            // For example, siblings [A, B, C, D] with C selected and only B overlapping give
            // target 1 when moving forward, producing [A, C, B, D]; with no earlier overlap the
            // target is index 0.
            if (candidates.isNotEmpty()) {
                candidates.minOrNull()!!  // Lowest overlapping index below
            } else {
                0  // No overlap below, move to index 0
            }
        } else {
            // Moving toward siblings.lastIndex
            val candidates = overlappingIndices.filter { it > selectIndex }
            // Moving backward with D overlapping C gives target 3, producing [A, B, D, C]; with no
            // later overlap the last index is used.
            if (candidates.isNotEmpty()) {
                candidates.maxOrNull()!!  // Highest overlapping index above
            } else {
                siblings.lastIndex  // No overlap above, move to the last index
            }
        }

        // Only commit if there's an actual change
        if (targetIndex == selectIndex) return

        // Removing first and then inserting at the target lands the element exactly at that index
        // in both directions.
        val newSiblings = siblings.toMutableList()
        val removed = newSiblings.removeAt(selectIndex)
        newSiblings.add(targetIndex, removed)

        val newRoots = if (parentPath != null) {
            SkinTreeEditor.updateByPath(roots, parentPath) { parent ->
                parent.copy(children = newSiblings)
            }
        } else {
            newSiblings
        }

        // The reorder is recorded for undo; paths stay the same because only the order among
        // siblings changes.
        edit { m -> SkinTreeEditor.withElementsFor(m, _state.value.mode, newRoots) }
        refreshSelectionBounds()
    }

    /** Check if two rectangles overlap (edges touching does not count). */
    private fun rectsOverlap(r1: androidx.compose.ui.geometry.Rect, r2: androidx.compose.ui.geometry.Rect): Boolean =
        r1.left < r2.right && r1.right > r2.left && r1.top < r2.bottom && r1.bottom > r2.top

    private fun ensureDriveLayoutTransform(
        driveMode: LayoutMode,
        fallbackElements: List<SkinElement>,
        m: SkinManifest,
    ): SkinManifest = SkinTreeEditor.withElementsFor(m, driveMode, fallbackElements)

    private fun copyLayoutToDriveTransform(
        driveMode: LayoutMode,
        fallbackElements: List<SkinElement>,
        m: SkinManifest,
    ): SkinManifest = SkinTreeEditor.withElementsFor(m, driveMode, fallbackElements)

    private fun renamed(trimmed: String, manifest: SkinManifest): SkinManifest =
        manifest.copy(skinName = trimmed)

    /** Moves every dragged element by the drag offset, snapping to the grid and,
     *  for a single dragged element, aligning it to its siblings. */
    private fun applyDrag(
        dxSkin: Float,
        dySkin: Float,
        grid: Int,
        snap: Boolean,
        sx: Float,
        sy: Float,
        guides: Ref.ObjectRef<List<AlignmentGuide>>,
        manifest: SkinManifest,
    ): SkinManifest {
        var elements = currentElements(manifest)
        dragPaths.forEach { path ->
            val start = dragStartPositions[path] ?: return@forEach
            val (snappedX, snappedY) = SnapEngine.snapPosition(start.first + dxSkin, start.second + dySkin, grid, snap)
            var nx = snappedX
            var ny = snappedY
            if (dragPaths.size == 1) {
                val boundsPx = elementBounds[path]
                if (boundsPx != null && sx > 0f && sy > 0f) {
                    val proposedLeft = nx * sx
                    val proposedTop = ny * sy
                    val (snappedLeft, snappedTop, foundGuides) =
                        alignToSiblings(path, proposedLeft, proposedTop, boundsPx.width, boundsPx.height)
                    nx = (snappedLeft / sx).roundToInt()
                    ny = (snappedTop / sy).roundToInt()
                    guides.element = foundGuides
                }
            }
            elements = SkinTreeEditor.updateByPath(elements, path) {
                it.copy(x = FlexibleInt.Value(nx), y = FlexibleInt.Value(ny))
            }
        }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    private fun promotedReplacement(promoted: SkinElement, element: SkinElement): SkinElement = promoted

    private fun removeDraggedPaths(paths: List<ElementPath>, manifest: SkinManifest): SkinManifest {
        var elements = currentElements(manifest)
        // Remove the deepest paths first
        paths.sortedByDescending { it.ids.size }.forEach { path ->
            elements = SkinTreeEditor.removeByPath(elements, path)
        }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    private fun resizeDragEdit(
        path: ElementPath,
        newX: Int,
        newY: Int,
        newW: Int,
        newH: Int,
        manifest: SkinManifest,
    ): SkinManifest {
        val elements = SkinTreeEditor.updateByPath(currentElements(manifest), path) { it.applyResize(newX, newY, newW, newH) }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    private fun containerDropEdit(offer: ContainerDropOffer, manifest: SkinManifest): SkinManifest {
        val elements = currentElements(manifest)
        val layoutManaged = SkinTreeEditor.updateByPath(elements, offer.elementPath) { it.resetLayoutForContainer() }
        val moved = SkinTreeEditor.move(layoutManaged, offer.elementPath, offer.containerPath)
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, moved)
    }

    /** Removes the child at [path] and re-inserts [promoted] at the top level. */
    private fun promoteChildEdit(path: ElementPath, promoted: SkinElement, current: SkinManifest): SkinManifest {
        // Inserting with a null parent adds the element at the top level of the active layout.
        val without = SkinTreeEditor.removeByPath(currentElements(current), path)
        val inserted = SkinTreeEditor.insert(without, null, promoted)
        return SkinTreeEditor.withElementsFor(current, _state.value.mode, inserted)
    }

    private fun deleteSelectionEdit(sel: List<ElementPath>, manifest: SkinManifest): SkinManifest {
        // Sorting by depth removes nested paths before their ancestors, so a selected child is
        // still reachable by its path when its turn comes.
        var elements = currentElements(manifest)
        // Deepest paths are removed first.
        sel.sortedByDescending { it.ids.size }.forEach { path ->
            elements = SkinTreeEditor.removeByPath(elements, path)
        }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    /** Copies each selected element to the top level, offset by 16, and records the copies' paths in [newPaths]. */
    private fun duplicateSelectionEdit(
        sel: List<ElementPath>,
        newPaths: MutableList<ElementPath>,
        m: SkinManifest,
    ): SkinManifest {
        // elements is updated after each insert, so uniqueId also sees earlier copies, and a
        // non-numeric coordinate on the original becomes 0 + 16.
        var elements = currentElements(m)
        sel.forEach { path ->
            val original = SkinTreeEditor.findByPath(elements, path) ?: return@forEach
            val newId = SkinTreeEditor.uniqueId(elements, original.id)
            val copy =
                original.copy(
                    id = newId,
                    x = FlexibleInt.Value(((original.x as? FlexibleInt.Value)?.value ?: 0) + DUPLICATE_OFFSET),
                    y = FlexibleInt.Value(((original.y as? FlexibleInt.Value)?.value ?: 0) + DUPLICATE_OFFSET),
                )
            elements = SkinTreeEditor.insert(elements, null, copy)
            newPaths.add(ElementPath.of(newId))
        }
        return SkinTreeEditor.withElementsFor(m, _state.value.mode, elements)
    }

    private fun groupIntoContainerEdit(sel: List<ElementPath>, container: SkinElement, m: SkinManifest): SkinManifest {
        // All selected roots are removed first, and then the container, which already holds their
        // repositioned copies, is inserted at the top level.
        var working = currentElements(m)
        sel.forEach { path ->
            working = SkinTreeEditor.removeByPath(working, path)
        }
        working = SkinTreeEditor.insert(working, null, container)
        return SkinTreeEditor.withElementsFor(m, _state.value.mode, working)
    }

    /**
     * Moves each positioned element so that its bounds land where [horizontal] / [vertical]
     * place them; a null function leaves that axis unchanged.
     */
    private fun alignSelectionEdit(
        positioned: List<Triple<ElementPath, SkinElement, Rect>>,
        horizontal: ((Int, Int, Int) -> Int)?,
        left: Int,
        right: Int,
        vertical: ((Int, Int, Int) -> Int)?,
        top: Int,
        bottom: Int,
        sx: Float,
        sy: Float,
        m: SkinManifest,
    ): SkinManifest {
        var working = currentElements(m)
        positioned.forEach { (path, _, bounds) ->
            val oldAbsX = bounds.left.toInt()
            val oldAbsY = bounds.top.toInt()
            val w = bounds.width.toInt()
            val h = bounds.height.toInt()
            val newAbsX = horizontal?.invoke(left, right, w) ?: oldAbsX
            val newAbsY = vertical?.invoke(top, bottom, h) ?: oldAbsY
            val dx = newAbsX - oldAbsX
            val dy = newAbsY - oldAbsY
            // Elements already in place are left untouched.
            if (dx == 0 && dy == 0) return@forEach
            val parentPath = if (path.ids.size > 1) path.parent else null
            val parentBounds = parentPath?.let { elementBounds[it] }
            // Parent offsets matter only for non-numeric coordinates, where applyMoveDeltas
            // derives a relative start from the absolute one; without parent bounds, the parent is
            // taken to be at 0.
            val parentAbsX = if (parentBounds != null && sx > 0f) (parentBounds.left / sx).roundToInt() else 0
            val parentAbsY = if (parentBounds != null && sy > 0f) (parentBounds.top / sy).roundToInt() else 0
            working =
                SkinTreeEditor.updateByPath(working, path) {
                    it.applyMoveDeltas(oldAbsX, parentAbsX, oldAbsY, parentAbsY, dx, dy)
                }
        }
        return SkinTreeEditor.withElementsFor(m, _state.value.mode, working)
    }

    // Target start coordinates for a span of `size` within min..max.
    private fun alignLeftTarget(min: Int, max: Int, size: Int): Int = min

    /**
     * Integer division floors the result: min 10, max 300 and size 51 give (310 - 51) / 2 = 129.
     */
    private fun alignCenterHorizontalTarget(min: Int, max: Int, size: Int): Int = (min + max - size) / 2

    private fun alignRightTarget(min: Int, max: Int, size: Int): Int = max - size

    private fun alignTopTarget(min: Int, max: Int, size: Int): Int = min

    private fun alignMiddleVerticalTarget(min: Int, max: Int, size: Int): Int = (min + max - size) / 2

    private fun alignBottomTarget(min: Int, max: Int, size: Int): Int = max - size

    private fun addElementEdit(parentPath: ElementPath?, newElement: SkinElement, m: SkinManifest): SkinManifest {
        // A null parent inserts at the top level.
        val elements = SkinTreeEditor.insert(currentElements(m), parentPath, newElement)
        return SkinTreeEditor.withElementsFor(m, _state.value.mode, elements)
    }

    private fun attributesEdit(
        path: ElementPath,
        attrs: ElementAttributeUpdate,
        newId: String,
        manifest: SkinManifest,
    ): SkinManifest {
        val elements = SkinTreeEditor.updateByPath(currentElements(manifest), path) { it.applyAttributes(attrs, newId) }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    /** Moves the element [direction] steps among its siblings; a step out of range leaves the manifest as is. */
    private fun moveInModeEdit(
        mode: LayoutMode,
        path: ElementPath,
        direction: Int,
        manifest: SkinManifest,
    ): SkinManifest {
        // Works on the given mode's layout, not necessarily the active one.
        val elements = SkinTreeEditor.elementsFor(manifest, mode)
        val parentPath = path.parent
        val siblings =
            if (!parentPath.isEmpty) {
                // A parent path missing from the tree leaves the manifest unchanged.
                SkinTreeEditor.findByPath(elements, parentPath)?.children ?: return manifest
            } else {
                elements
            }
        val currentIndex = siblings.indexOfFirst { it.id == path.leaf }
        if (currentIndex < 0) return manifest
        // The target is clamped to the list, so index 0 with direction -1 stays 0 and returns the
        // manifest unchanged, while direction 5 from index 1 among four siblings goes to 3.
        val newIndex = (currentIndex + direction).coerceIn(0, siblings.size - 1)
        if (newIndex == currentIndex) return manifest
        return SkinTreeEditor.withElementsFor(manifest, mode, SkinTreeEditor.move(elements, path, parentPath, newIndex))
    }

    private fun reparentInModeEdit(
        mode: LayoutMode,
        path: ElementPath,
        newParent: ElementPath?,
        manifest: SkinManifest,
    ): SkinManifest {
        val elements = SkinTreeEditor.elementsFor(manifest, mode)
        // The new parent is passed to move as given, including null.
        return SkinTreeEditor.withElementsFor(manifest, mode, SkinTreeEditor.move(elements, path, newParent))
    }

    // ------------------------------------------------------------------
    // Background
    // ------------------------------------------------------------------

    /**
     * Ensures a `background` element exists, applies [update] to it and writes the
     * elements back for the current editor mode.
     */
    private fun applySkinBackground(update: BackgroundUpdate, manifest: SkinManifest): SkinManifest {
        // Only the active mode's layout is changed; a background element is created first if the
        // layout has none.
        val withBg = SkinTreeEditor.ensureBackgroundElement(currentElements(manifest))
        val withUpdated = SkinTreeEditor.updateByPath(withBg, ElementPath.of("background")) {
            updateBackgroundElement(update, it)
        }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, withUpdated)
    }

    // ------------------------------------------------------------------
    // Themes / colors
    // ------------------------------------------------------------------

    /**
     * Returns a manifest with explicit `light` and `dark` theme sets
     * (currently present sets take precedence; missing ones are derived).
     */
    private fun withLightAndDarkThemes(manifest: SkinManifest): SkinManifest {
        // An existing light set keeps its colours, only gaining the name Light when its name is
        // blank; an existing dark set is kept, only a missing one is derived from light, and the
        // default theme is always set to light.
        val themes = manifest.theme.embeddedThemes.toMutableMap()
        val current = themes["light"] ?: BuiltInThemes.LIGHT
        themes["light"] = current.copy(
            themeName = current.themeName.ifBlank { "Light" }
        )
        if (!themes.containsKey("dark")) {
            themes["dark"] = ThemeGenerator.deriveDark(current)
        }
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = themes,
                defaultTheme = "light"
            )
        )
    }

    private fun withAddedThemeSet(trimmed: String, manifest: SkinManifest): SkinManifest {
        // A new set starts as a copy of the light set, or the built-in light, with the given name
        // and a localized description, and an existing default theme is kept.
        val key = uniqueThemeKey(manifest.theme.embeddedThemes.keys, trimmed)
        val base = manifest.theme.embeddedThemes["light"] ?: BuiltInThemes.LIGHT
        val newTheme = base.copy(
            themeName = trimmed,
            description = getString("skin_editor_custom_color_set")
        )
        val newThemes = manifest.theme.embeddedThemes + (key to newTheme)
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = newThemes,
                defaultTheme = manifest.theme.defaultTheme ?: "light"
            )
        )
    }

    /** Ensures a light set; dark is derived from it automatically. */
    private fun withAutoDarkTheme(manifest: SkinManifest): SkinManifest {
        // Unlike withLightAndDarkThemes, this always replaces any existing dark set with one
        // derived from light.
        val light = manifest.theme.embeddedThemes["light"] ?: BuiltInThemes.LIGHT
        val newThemes = manifest.theme.embeddedThemes +
                ("light" to light) +
                ("dark" to ThemeGenerator.deriveDark(light))
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = newThemes,
                defaultTheme = "light"
            )
        )
    }

    /** Updates a single color key inside one embedded theme. */
    private fun withUpdatedThemeColor(
        themeKey: String,
        colorKey: String,
        hex: String,
        manifest: SkinManifest
    ): SkinManifest {
        // An unknown theme key leaves the manifest unchanged, and an unknown colour key keeps the
        // theme's colours as they were.
        val current = manifest.theme.embeddedThemes[themeKey] ?: return manifest
        val updated = current.copy(
            colors = updateColor(current.colors, colorKey, hex)
        )
        return manifest.copy(
            theme = manifest.theme.copy(
                embeddedThemes = manifest.theme.embeddedThemes + (themeKey to updated)
            )
        )
    }

    private fun withColorOverride(allowed: Boolean, manifest: SkinManifest): SkinManifest =
        manifest.copy(
            theme = manifest.theme.copy(
                allowColorOverride = allowed
            )
        )

    private fun membership(it: Float?) {}

    private fun saveFlag(it: Boolean) {}
    /**
     * Ignores the current manifest and returns the parsed one, so applying JSON replaces the whole
     * working copy as one undoable edit.
     */
    private fun withJsonResult(manifest: SkinManifest, it: SkinManifest): SkinManifest = manifest

    // ------------------------------------------------------------------

    private fun updateBackgroundElement(update: BackgroundUpdate, it: SkinElement): SkinElement {
        // For example, an update with only an image turns the background into an image element and
        // clears its colour and gradient.
        val color = update.color
        // All three background fields are taken from the update together, so none carries over
        // from the old element. An image makes it an image element: a rectangle draws no image.
        return it.copy(
            type = if (update.image != null) "image" else it.type,
            backgroundColor = color,
            backgroundGradient = update.gradient,
            customImage = update.image,
        )
    }

    private fun reparentSiblings(newSiblings: List<SkinElement>, it: SkinElement): SkinElement =
        it.copy(children = newSiblings)

    private fun withMovedRoots(newRoots: List<SkinElement>, m: SkinManifest): SkinManifest =
        SkinTreeEditor.withElementsFor(m, _state.value.mode, newRoots)
}

/**
 * A negative width or height counts as 0, so an inverted rectangle has zero area in the hit-test
 * ordering.
 */
private fun Rect.area(): Float = max(0f, width) * max(0f, height)

// Applies the non-null parts of the update to the background element
private fun SkinEditorViewModel.updateElementsBackground(update: BackgroundUpdate, element: SkinElement): SkinElement {
    // Null fields in the update keep the element's current values.
    return element.copy(
        backgroundColor = update.color ?: element.backgroundColor,
        backgroundGradient = update.gradient ?: element.backgroundGradient,
        customImage = update.image ?: element.customImage,
    )
}

private fun SkinElement.applyResize(newX: Int, newY: Int, newW: Int, newH: Int): SkinElement {
    return copy(
        x = FlexibleInt.Value(newX),
        y = FlexibleInt.Value(newY),
        width = FlexibleInt.Value(newW),
        height = FlexibleInt.Value(newH),
    )
}

/** Hand a dropped element's position over to its new container's layout. */
private fun SkinElement.resetLayoutForContainer(): SkinElement {
    return copy(
        x = FlexibleInt.Line,
        y = FlexibleInt.Auto,
    )
}

/** Shift by (dx, dy); a non-numeric coordinate starts from the old absolute position relative to the parent. */
private fun SkinElement.applyMoveDeltas(
    oldAbsX: Int,
    parentAbsX: Int,
    oldAbsY: Int,
    parentAbsY: Int,
    dx: Int,
    dy: Int,
): SkinElement {
    // For example, a non-numeric x with old absolute 130 inside a parent at 100 starts from 30,
    // and dx 20 gives 50.
    val currentX = (x as? FlexibleInt.Value)?.value ?: (oldAbsX - parentAbsX)
    val currentY = (y as? FlexibleInt.Value)?.value ?: (oldAbsY - parentAbsY)
    return copy(
        x = FlexibleInt.Value(currentX + dx),
        y = FlexibleInt.Value(currentY + dy),
    )
}

/** Apply the edited attributes; the background fields change only when [ElementAttributeUpdate.background] is set. */
private fun SkinElement.applyAttributes(attrs: ElementAttributeUpdate, newId: String): SkinElement {
    // Every non-background attribute takes the update's value, nulls included, while the three
    // background fields are replaced together only when background is set.
    val background = attrs.background
    return copy(
        id = newId,
        x = attrs.x,
        y = attrs.y,
        width = attrs.width,
        height = attrs.height,
        themeable = attrs.themeable,
        customImage = if (background != null) background.image else customImage,
        foregroundImage = attrs.foregroundImage,
        dataBinding = attrs.dataBinding,
        textFormat = attrs.textFormat,
        fontSize = attrs.fontSize,
        textAlign = attrs.textAlign,
        action = attrs.action,
        interactive = attrs.interactive,
        buttonShape = attrs.buttonShape,
        buttonText = attrs.buttonText,
        backgroundColor = if (background != null) background.color else backgroundColor,
        backgroundGradient = if (background != null) background.gradient else backgroundGradient,
        layoutDirection = attrs.layoutDirection,
        gap = attrs.gap,
        padding = attrs.padding,
    )
}

/** Replace the background color, gradient and image with the ones in [update]. */
private fun SkinElement.applyBackground(update: BackgroundUpdate): SkinElement {
    return copy(
        backgroundColor = update.color,
        backgroundGradient = update.gradient,
        customImage = update.image,
    )
}

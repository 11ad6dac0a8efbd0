package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.DimensionConfig
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinKind
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds a skin project being edited in the native editor: the manifest, the selection,
 * undo/redo stacks and the canvas selection interactions.
 */
class SkinEditorViewModel : ViewModel() {

    /**
     * Nearly every method reads this, and any access before it is assigned throws.
     */
    private lateinit var _state: MutableStateFlow<SkinEditorUiState>

    private val undoStack = ArrayDeque<SkinManifest>()
    private val redoStack = ArrayDeque<SkinManifest>()

    /** Canvas-space bounds of every rendered element, reported by the canvas during layout. */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()
    private var canvasWidthPx: Float = 0f
    private var canvasHeightPx: Float = 0f

    /** Bounds of the trash zone. */
    private var trashBounds: Rect? = null

    private fun currentDims(m: SkinManifest): com.draroren.librarian.domain.player2.DimensionConfig = when (_state.value.mode) {
        LayoutMode.PORTRAIT -> m.dimensions.portrait
        LayoutMode.LANDSCAPE -> m.dimensions.landscape
        // Drive modes without their own dimensions reuse the matching portrait or landscape
        // dimensions.
        LayoutMode.DRIVE_PORTRAIT -> m.dimensions.drivePortrait ?: m.dimensions.portrait
        LayoutMode.DRIVE_LANDSCAPE -> m.dimensions.driveLandscape ?: m.dimensions.landscape
    }

    /**
     * Drops cached bounds for elements that no longer exist in the current tree, so a deleted
     * element's lingering bounds can't be hit-tested any more.
     */
    private fun pruneStaleBounds(manifest: SkinManifest) {
        val live = SkinTreeEditor.allWithPaths(currentElements(manifest)).map { it.first }.toSet()
        // retainAll on the keys view removes the matching map entries too.
        elementBounds.keys.retainAll(live)
    }

    /** Applies [transform] to the manifest, records it for undo, and triggers materialization. */
    fun edit(transform: (SkinManifest) -> SkinManifest) {
        val current = _state.value.manifest ?: return
        // The undo snapshot is taken before the transform runs.
        pushUndo(current)
        setManifest(transform(current))
        ensureSkinCreated()
    }

    /**
     * Like [edit] but does NOT touch the undo stacks, so repeated updates (such as drag frames)
     * don't pollute the undo history.
     */
    private fun previewEdit(transform: (SkinManifest) -> SkinManifest) {
        val current = _state.value.manifest ?: return
        setManifest(transform(current))
    }

    fun undo() {
        val current = _state.value.manifest ?: return
        // Nothing changes if there is no manifest or nothing to undo. The current manifest goes to
        // redo only after a prior state exists.
        val prior = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(current)
        setManifest(prior, true)
    }

    fun redo() {
        val current = _state.value.manifest ?: return
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(current)
        setManifest(next, true)
    }

    fun rename(newName: String) {
        val name = newName.trim()
        // A blank name is rejected before edit, so it leaves no undo entry.
        if (name.isEmpty()) return
        edit { manifest ->
            when (manifest.kind) {
                // Throws if the projection for the manifest's kind is absent.
                SkinKind.PLAYER -> manifest.copy(playerProjection = manifest.playerProjection!!.copy(displayName = name))
                SkinKind.APP -> manifest.copy(appProjection = manifest.appProjection!!.copy(displayName = name))
            }
        }
    }

    /** Reports the live canvas size so drag deltas map to skin coords. */
    fun setCanvasSize(widthPx: Float, heightPx: Float) {
        canvasWidthPx = widthPx
        canvasHeightPx = heightPx
    }

    /** Reports the trash zone's bounds. */
    fun setTrashBounds(rect: Rect?) {
        trashBounds = rect
    }

    /** Called by the canvas during layout so the view model can hit-test element taps. */
    fun reportBounds(rawPath: List<String>, bounds: Rect) {
        val path = ElementPath(rawPath)
        // put returns the previous rect. The selection highlight is recomputed only when a
        // selected element's bounds actually change, not on every layout pass.
        val changed = elementBounds.put(path, bounds) != bounds
        if (changed && path in _state.value.selection) refreshSelectionBounds()
    }

    fun clearBounds() {
        elementBounds.clear()
    }

    /** The manifest's declared skin dimensions for the active layout mode. */
    fun activeDimensions(): DimensionConfig? = _state.value.manifest?.let { currentDims(it) }

    /**
     * Canvas pixels per skin unit, for example a 1080 px canvas over a skin width of 360 gives
     * 3.0. Falls back to 1 until both the canvas size and the declared width are positive.
     */
    private fun scaleX(): Float =
        _state.value.manifest?.let { m -> currentDims(m).width }?.takeIf { it > 0 && canvasWidthPx > 0f }?.let { canvasWidthPx / it } ?: 1f

    private fun scaleY(): Float =
        _state.value.manifest?.let { m -> currentDims(m).height }?.takeIf { it > 0 && canvasHeightPx > 0f }?.let { canvasHeightPx / it } ?: 1f

    /**
     * Paths whose reported bounds contain [point], ordered visually top-first (later in the
     * manifest tree paints later, so it hits first). The implicit background is excluded — it
     * sits under everything and would shadow every overlapping element.
     */
    private fun hitTestAll(point: Offset): List<ElementPath> {
        val order = _state.value.manifest?.let { m ->
            SkinTreeEditor.allWithPaths(currentElements(m)).mapIndexed { i, (p, _) -> p to i }.toMap()
        } ?: emptyMap()
        return elementBounds.entries
            .filter { it.value.contains(point) && it.key.ids.singleOrNull() != "background" }
            .sortedWith(compareByDescending<Map.Entry<ElementPath, Rect>> { order[it.key] ?: -1 }.thenBy { it.value.area() })
            .map { it.key }
    }

    private fun hitTest(point: Offset): ElementPath? = hitTestAll(point).firstOrNull()

    // Overlapping-part cycling: repeated taps on the same stacked point cycle through
    // everything hit-testing there.
    private var stackCyclePoint: Offset? = null
    private var stackCyclePaths: List<ElementPath> = emptyList()
    private var stackCycleIndex: Int = 0

    private fun nextStackHit(point: Offset): ElementPath? {
        val hits = hitTestAll(point)
        // An empty hit list resets cycling, so the next hit starts from the top.
        if (hits.isEmpty()) {
            stackCyclePoint = null
            stackCyclePaths = emptyList()
            stackCycleIndex = 0
            return null
        }
        val last = stackCyclePoint
        // Taps count as the same spot when the Manhattan distance is under 24 px. Cycling also
        // needs an identical hit list, so a tap that lands on a different stack restarts at the
        // top.
        val sameSpot = last != null && (abs(last.x - point.x) + abs(last.y - point.y)) < 24f
        val sameStack = sameSpot && hits == stackCyclePaths
        stackCyclePoint = point
        stackCyclePaths = hits
        // The index wraps around the hits. With three stacked hits, repeated taps select index 0,
        // 1, 2, then 0 again.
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
        val hit = nextStackHit(point)
        // While armed, a tap on empty canvas keeps the current selection instead of clearing it.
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
            _state.update { it.copy(selection = hit?.let { path -> listOf(path) } ?: emptyList(), activeHandle = null) }
            refreshSelectionBounds()
        }
    }

    /**
     * Long-press: add the top hit to the existing selection without clearing it.
     * Empty-area long-press leaves the selection unchanged.
     */
    fun onLongPressSelect(point: Offset) {
        // Uses the top hit directly and leaves the stack-cycle state alone, so a long press does
        // not advance tap cycling.
        val hit = hitTestAll(point).firstOrNull() ?: return
        // Already-selected paths are skipped, so the selection never holds duplicates.
        if (hit in _state.value.selection) return
        _state.update { it.copy(selection = it.selection + hit, activeHandle = null) }
        refreshSelectionBounds()
    }

    /** Toggles JSON-jump mode: while armed, the next canvas tap selects the element under it. */
    fun armJsonJump() {
        _state.update { it.copy(jsonJumpArmed = !it.jsonJumpArmed) }
    }

    /** Selects the element at [path]. */
    fun selectByPath(path: ElementPath) {
        _state.update { it.copy(selection = listOf(path), activeHandle = null) }
        refreshSelectionBounds()
    }

    /** Clears the selection and its highlight bounds. */
    fun clearSelection() {
        _state.update { it.copy(selection = emptyList(), selectionBounds = emptyList(), activeHandle = null) }
    }

    private fun currentElements(manifest: SkinManifest): List<SkinElement> =
        SkinTreeEditor.elementsFor(manifest, _state.value.mode)
}

/**
 * Negative extents count as zero, so an inverted rect has area 0.
 */
private fun Rect.area(): Float = max(0f, width) * max(0f, height)

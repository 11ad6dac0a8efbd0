package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import com.draroren.librarian.domain.player2.SnapEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())
    val state: StateFlow<SkinEditorUiState> = _state.asStateFlow()

    /**
     * Pixel bounds of laid-out elements keyed by path; they drive the overlap test and sibling
     * alignment, and an element with no entry is left out of both.
     */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()
    private var dragPaths: List<ElementPath> = emptyList()
    /**
     * Start positions in skin units, keyed by the same paths as dragPaths; a dragged path with no
     * entry is not moved.
     */
    private var dragStartPositions: Map<ElementPath, Pair<Int, Int>> = emptyMap()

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
        return when (type) {
            "text" -> base.copy(source = "book.title", fontSize = 18, style = mapOf("color" to "text"), align = "center")
            "cover-image" -> base.copy(style = mapOf("borderColor" to "primary"))
            "progress-bar" -> base.copy(
                source = "playback.position",
                style = mapOf("activeColor" to "progressActive", "inactiveColor" to "progressInactive", "thumbColor" to "primary"),
                seekable = true,
            )
            // A new container starts empty with a horizontal layout, a gap of 8
            // and padding of 8.
            "container" -> base.copy(
                children = emptyList(),
                layout = "horizontal",
                gap = 8,
                padding = 8,
            )
            // A new button starts with a play/pause action, a rounded shape and
            // a "Play" label.
            "button" -> base.copy(
                action = "toggle-play-pause",
                shape = "rounded",
                labelText = "Play",
                style = mapOf("tint" to "primary", "backgroundColor" to "surface"),
            )
            "rectangle" -> base.copy(
                fill = "#40808080",
            )
            else -> base
        }
    }

    /** Toggle [path] in or out of the current multi-selection. */
    fun toggleSelection(path: ElementPath) {
        _state.update { current ->
            val selection = if (path in current.selection) {
                // filterNot drops every copy of the path, so duplicates cannot survive a toggle
                // off.
                current.selection.filterNot { it == path }
            } else {
                current.selection + path
            }
            current.copy(selection = selection)
        }
        // The selection changed, so the bounds shown for it are recomputed.
        refreshSelectionBounds()
    }

    /** Move the currently selected element within its siblings list.
     *
     *  Forward moves it to the lowest index among the overlapping siblings before
     *  it (index 0 if there are none); backward moves it to the highest index among
     *  the overlapping siblings after it (the last index if there are none).
     *  Nothing changes if the element would stay where it is. */
    fun moveSelectedElementZOrder(forward: Boolean) {
        val manifest = _state.value.manifest ?: return
        // With several elements selected, only the first is reordered.
        val path = _state.value.selection.firstOrNull() ?: return

        val roots = SkinTreeEditor.elementsFor(manifest, _state.value.mode)

        // Find the parent siblings list (root level or children)
        val parentPath = if (path.ids.size > 1) path.parent else null
        val siblings = if (parentPath != null) {
            val parent = SkinTreeEditor.findByPath(roots, parentPath)
            // A missing parent yields no siblings, so the index lookup below fails and the move is
            // abandoned.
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
            // Sibling paths must match the keys of elementBounds: a child of the parent, or a
            // single-id path at root level.
            val sibPath = if (parentPath != null) parentPath.child(sibling.id) else ElementPath.of(sibling.id)
            // Siblings with no recorded bounds are skipped, so they never count as overlapping.
            val sibBounds = elementBounds[sibPath] ?: return@mapIndexedNotNull null
            if (rectsOverlap(selectedBounds, sibBounds)) index else null
        }

        // Compute the target index from the overlapping siblings in the desired direction.
        val targetIndex = if (forward) {
            // Moving toward index 0
            val candidates = overlappingIndices.filter { it < selectIndex }
            if (candidates.isNotEmpty()) {
                candidates.minOrNull()!!  // Lowest overlapping index below
            } else {
                0  // No overlap below, move to index 0
            }
        } else {
            // Moving toward siblings.lastIndex
            val candidates = overlappingIndices.filter { it > selectIndex }
            if (candidates.isNotEmpty()) {
                candidates.maxOrNull()!!  // Highest overlapping index above
            } else {
                siblings.lastIndex  // No overlap above, move to the last index
            }
        }

        // Only commit if there's an actual change
        if (targetIndex == selectIndex) return

        val newSiblings = siblings.toMutableList()
        // Remove-then-insert: for [A, B, C, D] with B at 1, a target of 3 gives [A, C, D, B] and a
        // target of 0 gives [B, A, C, D].
        val removed = newSiblings.removeAt(selectIndex)
        // The target is at most the original lastIndex, which equals the size after removal, so
        // inserting there appends.
        newSiblings.add(targetIndex, removed)

        val newRoots = if (parentPath != null) {
            SkinTreeEditor.updateByPath(roots, parentPath) { parent ->
                parent.copy(children = newSiblings)
            }
        } else {
            newSiblings
        }

        // The new roots were built from the same mode's element list, so they are written back
        // under that mode.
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
        manifest.copy(name = trimmed)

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
            // Each position is computed from the drag-start position plus the whole offset so far,
            // not from the last frame, so rounding never piles up across moves.
            val (snappedX, snappedY) = SnapEngine.snapPosition(start.first + dxSkin, start.second + dySkin, grid, snap)
            var nx = snappedX
            var ny = snappedY
            // Sibling alignment runs only when exactly one element is dragged; a multi-element
            // drag gets grid snapping only.
            if (dragPaths.size == 1) {
                val boundsPx = elementBounds[path]
                // sx and sy convert skin units to pixels; requiring both above zero keeps the
                // divisions below from dividing by zero.
                if (boundsPx != null && sx > 0f && sy > 0f) {
                    val proposedLeft = nx * sx
                    val proposedTop = ny * sy
                    val (snappedLeft, snappedTop, foundGuides) =
                        alignToSiblings(path, proposedLeft, proposedTop, boundsPx.width, boundsPx.height)
                    // Converts back to skin units, e.g. a snapped left of 150 px at sx = 1.5 gives
                    // x = 100.
                    nx = (snappedLeft / sx).roundToInt()
                    ny = (snappedTop / sy).roundToInt()
                    // Guides are set only on the single-drag path; otherwise the caller's value is
                    // left as it was.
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
        // Deeper paths go first so that each child is removed while the ancestors on its path
        // still exist.
        var elements = currentElements(manifest)
        // Remove the deepest paths first
        paths.sortedByDescending { it.ids.size }.forEach { path ->
            elements = SkinTreeEditor.removeByPath(elements, path)
        }
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

}

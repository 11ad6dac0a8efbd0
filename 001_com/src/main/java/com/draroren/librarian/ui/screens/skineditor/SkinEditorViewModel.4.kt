package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs
import kotlin.math.roundToInt

class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())

    /** Layout-pass geometry: element -> bounds in preview pixels (display coords). */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()

    companion object

    // ── Drag ─────────────────────────────────────────────────────────────

    private var dragPaths: List<ElementPath> = emptyList()
    private var dragStartBoundsPx: Map<ElementPath, Rect?> = emptyMap()
    private var dragTotal: Offset = Offset.Zero
    private var dragMoved = false  // whether we've actually committed to moving yet
    private var dragStartPositions: Map<ElementPath, Pair<Int, Int>> = emptyMap()

    /** Trash drop-zone bounds in preview pixels. */
    private var trashBounds: Rect? = null

    /**
     * Starts a drag if [point] hits an element that is currently selected. If no
     * selected element is hit, the drag is cleared and false is returned.
     * Returns true when a drag was begun.
     */
    fun onDragStart(point: Offset): Boolean {
        // Only a hit on an already-selected element can start a drag, so a press elsewhere falls
        // through to other gestures and returns false.
        val hit = hitTestAll(point).firstOrNull { it in _state.value.selection }
        if (hit == null) {
            dragPaths = emptyList()
            return false
        }
        // Drag all currently-selected elements (if the touched one is among them),
        // otherwise just the touched element.
        val selection = _state.value.selection
        // The hit is always in the selection here, so a multi-selection drags every selected
        // element together.
        dragPaths = if (selection.size > 1) selection else listOf(hit)
        // Bounds are captured before any promotion, keyed by the pre-drag paths, and are re-keyed
        // in beginRealMovement.
        dragStartBoundsPx = dragPaths.associateWith { elementBounds[it] }
        dragTotal = Offset.Zero
        dragMoved = false
        dragStartPositions = emptyMap()
        // Any in-progress marquee is dropped so the gesture is treated only as an element move.
        _state.update { it.copy(isDraggingElement = true, marqueeRect = null) }
        return true
    }

    /** Moves the selection by [delta] in display/preview pixels, converting to skin px. */
    fun onDrag(delta: Offset, pointer: Offset) {
        if (dragPaths.isEmpty()) return
        dragTotal += delta

        // Require a meaningful drag before committing to a move.
        if (!dragMoved) {
            val sinceStart = kotlin.math.abs(dragTotal.x) + kotlin.math.abs(dragTotal.y)
            // Until the summed |dx|+|dy| reaches 6 display px, nothing is committed and no undo is
            // pushed. The trash highlight is also not updated during that time.
            if (sinceStart < 6f) return
            beginRealMovement()
            dragMoved = true
        }

        val sx = scaleX()
        val sy = scaleY()
        // Positions come from the start position plus the total offset, not from per-tick deltas,
        // so rounding never accumulates across ticks.
        val skinDx = dragTotal.x / sx
        val skinDy = dragTotal.y / sy
        val grid = _state.value.gridSize
        val snap = _state.value.snapEnabled

        // Move, then compute snap/guides against the sibling geometry in elementBounds.
        var guides = emptyList<AlignmentGuide>()
        previewEdit { manifest ->
            var m = manifest
            dragPaths.forEach { path ->
                val el = SkinTreeEditor.findByPath(currentElements(m), path) ?: return@forEach
                // Elements whose x or y is not a plain value are left where they are.
                if (el.x !is FlexibleInt.Value || el.y !is FlexibleInt.Value) return@forEach
                val startSkin = dragStartPositions[path] ?: (0 to 0)
                // Only allow edge snapping for a single element.
                val proposedLeftPx = startSkin.first * sx + skinDx * sx
                val proposedTopPx = startSkin.second * sy + skinDy * sy
                // An unmeasured element counts as zero size, so its left, center and right all
                // coincide.
                val wPx = (elementBounds[path]?.width ?: 0f)
                val hPx = (elementBounds[path]?.height ?: 0f)
                val (sL, sT, gl) = if (dragPaths.size == 1) {
                    alignToSiblings(path, proposedLeftPx, proposedTopPx, wPx, hPx)
                } else Triple(proposedLeftPx, proposedTopPx, emptyList<AlignmentGuide>())
                guides = gl
                val finalLeftPx = if (dragPaths.size == 1) sL else proposedLeftPx
                val finalTopPx = if (dragPaths.size == 1) sT else proposedTopPx
                // Grid snapping runs after sibling alignment and can move the element off the
                // aligned edge.
                val finalX =
                    if (snap && grid > 0) (finalLeftPx / sx / grid).roundToInt() * grid
                    else (finalLeftPx / sx).roundToInt()
                val finalY =
                    if (snap && grid > 0) (finalTopPx / sy / grid).roundToInt() * grid
                    else (finalTopPx / sy).roundToInt()
                m = SkinTreeEditor.withElementsFor(m, _state.value.mode, SkinTreeEditor.updateByPath(currentElements(m), path) {
                    it.copy(x = FlexibleInt.Value(finalX), y = FlexibleInt.Value(finalY))
                })
            }
            m
        }

        // Live delete highlight while the pointer is over the trash zone.
        val overTrash = trashBounds?.contains(pointer) == true
        _state.update { it.copy(isOverDeleteZone = overTrash, alignmentGuides = guides) }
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
        val threshold = 6f
        var snappedLeft = proposedLeft
        var snappedTop = proposedTop
        var snappedX: Float? = null
        var snappedY: Float? = null
        var snappedXGuidePx = 0f
        var snappedYGuidePx = 0f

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
        // Only a sibling edge strictly closer than 6 px wins. Ties keep the first candidate found,
        // and each axis is chosen independently.
        var bestXDelta = threshold.toFloat()
        var bestYDelta = threshold.toFloat()
        for ((path, rect) in elementBounds) {
            // Excluding related paths stops the element from snapping to its own stale bounds or
            // to a container it sits in.
            if (path == draggedPath || path.startsWith(draggedPath) || draggedPath.startsWith(path)) continue
            val targets = listOf(
                rect.left, rect.right, (rect.left + rect.right) / 2,
            )
            targets.forEach { target ->
                ownX.forEach { (ownEdge, ownPos) ->
                    val delta = abs(target - ownPos)
                    if (delta < bestXDelta) {
                        bestXDelta = delta.toFloat()
                        // This offsets by the matched own edge. For example, with width 40, left
                        // 97 and a sibling edge at 120, the own center at 117 is 3 px off, so left
                        // becomes 100.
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
                    if (delta < bestYDelta) {
                        bestYDelta = delta.toFloat()
                        snappedTop = target - ownEdge
                        snappedY = snappedTop
                        snappedYGuidePx = target
                    }
                }
            }
        }
        val guides = buildList {
            snappedX?.let { add(AlignmentGuide(true, snappedXGuidePx)) }
            snappedY?.let { add(AlignmentGuide(false, snappedYGuidePx)) }
        }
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
        var manifest = _state.value.manifest ?: return
        // The undo snapshot is taken before the promotion below, so one undo reverts the whole
        // drag.
        pushUndo(manifest)
        val newPaths = mutableListOf<ElementPath>()
        dragPaths.forEach { path ->
            val elements = currentElements(manifest)
            val el = SkinTreeEditor.findByPath(elements, path)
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
            // Without measured bounds or a usable scale, this falls back to the existing x, or 0.
            val skinX = if (startPx != null && skinW > 0f) (startPx.left / skinW).roundToInt()
            else (el.x as? FlexibleInt.Value)?.value ?: 0
            val skinY = if (startPx != null && skinH > 0f) (startPx.top / skinH).roundToInt()
            else (el.y as? FlexibleInt.Value)?.value ?: 0
            val free = el.copy(
                x = FlexibleInt.Value(skinX),
                y = FlexibleInt.Value(skinY),
            )
            if (path.ids.size == 1) {
                manifest = SkinTreeEditor.withElementsFor(manifest, _state.value.mode,
                    SkinTreeEditor.updateByPath(elements, path) { free })
                newPaths.add(path)
            } else {
                // The nested element is moved out of its parent, and its new path becomes just its
                // own id.
                val removed = SkinTreeEditor.removeByPath(elements, path)
                val inserted = SkinTreeEditor.insert(removed, null, free)
                manifest = SkinTreeEditor.withElementsFor(manifest, _state.value.mode, inserted)
                newPaths.add(ElementPath.of(free.id))
            }
        }
        // Re-key the start-bounds and the stored element bounds to the promoted paths.
        dragStartBoundsPx = newPaths.zip(dragPaths).associate { (np, op) -> np to dragStartBoundsPx[op] }
        newPaths.zip(dragPaths).forEach { (np, op) ->
            if (np != op) {
                // Re-keying lets the sibling exclusion and size lookups find the promoted element
                // under its new path.
                elementBounds.remove(op)?.let { elementBounds[np] = it }
            }
        }
        dragPaths = newPaths
        setManifest(manifest, dirty = true)
        _state.update { it.copy(selection = newPaths) }
        // Snapshot start positions for this now-free gesture.
        dragStartPositions = newPaths.associateWith { p ->
            val el = SkinTreeEditor.findByPath(currentElements(manifest), p)
            ((el?.x as? FlexibleInt.Value)?.value ?: 0) to ((el?.y as? FlexibleInt.Value)?.value ?: 0)
        }
    }

}

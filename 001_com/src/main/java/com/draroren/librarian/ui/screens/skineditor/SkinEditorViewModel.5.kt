package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())

    private val elementBounds = mutableMapOf<ElementPath, Rect>()

    private var dragPaths: List<ElementPath> = emptyList()
    private var dragStartBoundsPx: Map<ElementPath, Rect> = emptyMap()
    private var dragStartPositions: Map<ElementPath, Pair<Int, Int>> = emptyMap()
    private var dragTotal = Offset.Zero
    private var dragMoved = false

    private var trashBounds: Rect? = null

    private var resizePath: ElementPath? = null
    private var resizeHandle: ResizeHandle? = null
    private var resizeRectPx: Rect? = null

    fun onDragEnd(pointer: Offset) {
        // Snapshot the gesture state first, because it is all reset below before any edit, even
        // when the function returns early.
        val paths = dragPaths
        val didMove = dragMoved
        // The trash check uses the release point. With no trash bounds recorded, a drop never
        // deletes.
        val overTrash = trashBounds?.contains(pointer) ?: false

        val dragDelta = dragTotal
        val startBounds = dragStartBoundsPx

        dragPaths = emptyList()
        dragStartBoundsPx = emptyMap()
        dragStartPositions = emptyMap()
        dragTotal = Offset.Zero
        dragMoved = false
        _state.update { it.copy(isTrashActive = false, isDragging = false, draggingPaths = emptyList()) }

        // A release with no movement, or with nothing being dragged, makes no edit.
        if (paths.isEmpty() || !didMove) return

        if (overTrash) {
            previewEdit { manifest ->
                manifest.withElements(
                    SkinTreeEditor.removeElements(
                        currentElements(manifest),
                        paths,
                    )
                )
            }
            // Deleted paths leave the selection, and any pending drop offer is dropped.
            _state.update { it.copy(selection = emptyList(), containerDropOffer = null) }
            refreshSelectionBounds()
            return
        }

        // Only a drag of a single element can be offered a container to drop into.
        if (paths.size == 1) {
            // Shift the cached bounds by the whole drag so later hit tests and selection bounds
            // see the dropped position. For example, a start left of 100 with a total x of 30
            // gives 130.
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
        startBounds: Map<ElementPath, Rect>,
        totalDelta: Offset,
    ) {
        for (path in paths) {
            // Paths with no start bounds keep their cached bounds unchanged.
            val start = startBounds[path] ?: continue
            elementBounds[path] = Rect(
                left = start.left + totalDelta.x,
                top = start.top + totalDelta.y,
                right = start.right + totalDelta.x,
                bottom = start.bottom + totalDelta.y,
            )
        }
    }

    fun onResizeStart(path: ElementPath, handle: ResizeHandle): Boolean {
        // A resize needs a single selected element equal to path, with known bounds and a loaded
        // manifest. A false return means the gesture is not a resize.
        if (_state.value.selection.singleOrNull() != path) return false
        val boundsPx = elementBounds[path] ?: return false
        val manifest = _state.value.manifest ?: return false
        // The pre-resize manifest is saved once here, and each drag step below goes through
        // previewEdit.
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

        // Deltas add up on the last clamped rect, not on the rect from the start.
        val newRect = when (handle) {
            ResizeHandle.TOP_LEFT -> Rect(rect.left + delta.x, rect.top + delta.y, rect.right, rect.bottom)
            ResizeHandle.TOP_RIGHT -> Rect(rect.left, rect.top + delta.y, rect.right + delta.x, rect.bottom)
            ResizeHandle.BOTTOM_LEFT -> Rect(rect.left + delta.x, rect.top, rect.right, rect.bottom + delta.y)
            ResizeHandle.BOTTOM_RIGHT -> Rect(rect.left, rect.top, rect.right + delta.x, rect.bottom + delta.y)
        }

        val sx = scaleX()
        val sy = scaleY()
        // A zero scale would make the unit conversion divide by zero.
        if (sx <= 0f || sy <= 0f) return

        val minPx = 16f
        // Each side is at least 16 px. Dragging TOP_LEFT so left=100 and right=110 clamps the
        // width to 16, giving left=94.
        val width = (newRect.right - newRect.left).coerceAtLeast(minPx)
        val height = (newRect.bottom - newRect.top).coerceAtLeast(minPx)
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

        // Convert px to manifest units. For example, left 150 px at sx 1.5 gives x=100. Width and
        // height stay at least 1.
        val newX = (clampedRect.left / sx).roundToInt()
        val newY = (clampedRect.top / sy).roundToInt()
        val newW = (width / sx).roundToInt().coerceAtLeast(1)
        val newH = (height / sy).roundToInt().coerceAtLeast(1)
        previewEdit { manifest ->
            manifest.withElements(
                SkinTreeEditor.resizeElement(
                    currentElements(manifest),
                    path, newX, newY, newW, newH)
            )
        }
        elementBounds[path] = resizeRectPx!!
        refreshSelectionBounds()
    }

    fun onResizeEnd() {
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

        return ContainerDropOffer(
            elementPath = elementPath,
            elementId = dragged.id,
            containerPath = containerPath,
            containerId = container.id,
        )
    }

    fun acceptContainerDropOffer() {
        val offer = _state.value.containerDropOffer ?: return
        val movedId = offer.elementId
        edit { manifest ->
            manifest.withElements(
                SkinTreeEditor.reparentElement(
                    currentElements(manifest),
                    offer.elementPath,
                    offer.containerId,
                )
            )
        }
        // Reparenting keeps the element's id, so its new path is the container path plus that id.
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
     * True only for a single selection whose path holds more than one id.
     */
    fun selectedElementIsChild(): Boolean =
        _state.value.selection.singleOrNull()?.ids?.size?.let { it > 1 } == true

}

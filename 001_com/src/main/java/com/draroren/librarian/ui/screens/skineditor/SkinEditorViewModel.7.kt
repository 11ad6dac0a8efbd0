package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

// This file holds one section of SkinEditorViewModel: element alignment, adding and
// editing the selected element, and the queries and moves for a layout mode.
// Members declared elsewhere in the class that this section uses:
//   private fun refreshSelectionBounds()
//   fun edit(transform: (SkinManifest) -> SkinManifest)
//   private fun currentDims(manifest: SkinManifest): DimensionConfig
//   private fun scaleX(): Float
//   private fun scaleY(): Float
//   private fun currentElements(manifest: SkinManifest): List<SkinElement>
//   private fun defaultSize(type: String): Pair<Int, Int>
//   private fun defaultIdBase(type: String): String
//   private fun defaultElement(type: String, id: String, x: Int, y: Int, w: Int, h: Int): SkinElement
//   private fun alignSelectionApply(model: SkinEditorViewModel, positioned: List<Triple<ElementPath, SkinElement, Rect>>, horizontal: ((Int, Int, Int) -> Int)?, left: Int, right: Int, vertical: ((Int, Int, Int) -> Int)?, top: Int, bottom: Int, sx: Float, sy: Float, manifest: SkinManifest): SkinManifest
//   private fun alignLeftMin(min: Int, value: Int, other: Int): Int
//   private fun alignCenterHorizontalMin(min: Int, max: Int, size: Int): Int
//   private fun alignRightMax(value: Int, max: Int, size: Int): Int
//   private fun alignTopMin(min: Int, value: Int, other: Int): Int
//   private fun alignMiddleVerticalMin(min: Int, max: Int, size: Int): Int
//   private fun alignBottomMax(value: Int, max: Int, size: Int): Int
//   private fun addElementApply(model: SkinEditorViewModel, parentPath: ElementPath?, newElement: SkinElement, manifest: SkinManifest): SkinManifest
//   private fun setSelectedElementAttributesApply(model: SkinEditorViewModel, path: ElementPath, attrs: ElementAttributeUpdate, newId: String, manifest: SkinManifest): SkinManifest
//   private fun moveElementInModeApply(mode: LayoutMode, path: ElementPath, direction: Int, manifest: SkinManifest): SkinManifest
//   private fun reparentElementInModeApply(mode: LayoutMode, path: ElementPath, newParent: ElementPath?, manifest: SkinManifest): SkinManifest

class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())
    private val elementBounds = mutableMapOf<ElementPath, Rect>()

    private fun alignSelection(horizontal: ((Int, Int, Int) -> Int)? = null,
                               vertical: ((Int, Int, Int) -> Int)? = null) {
        val sel = _state.value.selection
        // Alignment needs at least two elements, so this is checked again after each filtering
        // step.
        if (sel.size < 2) return
        val manifest = _state.value.manifest ?: return
        val roots = currentElements(manifest)
        val elements = sel.mapNotNull { path -> SkinTreeEditor.findByPath(roots, path) }
        if (elements.size < 2) return
        val sx = scaleX()
        val sy = scaleY()
        // Screen bounds are converted to manifest units by dividing by the view scale, so 150 px
        // at scale 1.5 becomes 100. A scale of zero or less leaves the values unscaled. Selected
        // elements with no recorded bounds are dropped.
        val positioned = sel.zip(elements).mapNotNull { (path, el) ->
            val rect = elementBounds[path] ?: return@mapNotNull null
            val absX = if (sx > 0f) (rect.left / sx).roundToInt() else rect.left.roundToInt()
            val absY = if (sy > 0f) (rect.top / sy).roundToInt() else rect.top.roundToInt()
            val absW = if (sx > 0f) ((rect.right - rect.left) / sx).roundToInt() else (rect.right - rect.left).roundToInt()
            val absH = if (sy > 0f) ((rect.bottom - rect.top) / sy).roundToInt() else (rect.bottom - rect.top).roundToInt()
            Triple(path, el, Rect(absX.toFloat(), absY.toFloat(), (absX + absW).toFloat(), (absY + absH).toFloat()))
        }
        if (positioned.size < 2) return
        // The selection's bounding box in manifest units. Each element is aligned against its
        // edges or centre.
        val left = positioned.minOf { it.third.left.toInt() }
        val top = positioned.minOf { it.third.top.toInt() }
        val right = positioned.maxOf { it.third.right.toInt() }
        val bottom = positioned.maxOf { it.third.bottom.toInt() }
        edit { current -> alignSelectionApply(this, positioned, horizontal, left, right, vertical, top, bottom, sx, sy, current) }
        // Positions have changed, so the cached selection bounds must be recomputed.
        refreshSelectionBounds()
    }

    fun alignLeft() = alignSelection(horizontal = { min, value, other -> alignLeftMin(min, value, other) })
    fun alignCenterHorizontal() = alignSelection(horizontal = { min, max, size -> alignCenterHorizontalMin(min, max, size) })
    fun alignRight() = alignSelection(horizontal = { value, max, size -> alignRightMax(value, max, size) })
    fun alignTop() = alignSelection(vertical = { min, value, other -> alignTopMin(min, value, other) })
    fun alignMiddleVertical() = alignSelection(vertical = { min, max, size -> alignMiddleVerticalMin(min, max, size) })
    fun alignBottom() = alignSelection(vertical = { value, max, size -> alignBottomMax(value, max, size) })

    fun addElement(type: String) = addElement(NewElementRequest(type, "", null, null, null, null))

    fun addElement(request: NewElementRequest) {
        val manifest = _state.value.manifest ?: return
        val dims = currentDims(manifest)
        val (w, h) = defaultSize(request.type)
        val roots = currentElements(manifest)
        // The new element goes inside the selection only when exactly one element is selected and
        // it is a container. Otherwise it is added at the root.
        val parentPath = _state.value.selection.singleOrNull()?.takeIf {
            SkinTreeEditor.findByPath(roots, it)?.type == "container"
        }
        val parent = parentPath?.let { SkinTreeEditor.findByPath(roots, it) }
        // A blank id falls back to a base derived from the type, then is made unique within the
        // current layout.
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
        edit { current -> addElementApply(this, parentPath, newElement, current) }
        // Selects the new element, whose path is either under the container or a root path.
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
        // The element's own id is excluded, so keeping its id does not make it rename itself.
        val newId = SkinTreeEditor.uniqueIdExcluding(roots, requestedId, current.id)
        val newPath = ElementPath(path.ids.dropLast(1) + newId)

        edit { current2 -> setSelectedElementAttributesApply(this, path, attrs, newId, current2) }
        // After a rename, the cached bounds move to the new path and the selection follows.
        // Without this, alignment and the selection outline would lose the element until the next
        // layout pass.
        if (newPath != path) {
            val rect = elementBounds.remove(path)
            if (rect != null) elementBounds[newPath] = rect
            _state.update { it.copy(selection = listOf(newPath)) }
            refreshSelectionBounds()
        }
    }

    fun elementsInMode(mode: LayoutMode): List<Pair<ElementPath, SkinElement>> {
        val manifest = _state.value.manifest ?: return emptyList()
        // Only a root-level "background" is hidden. A nested element with that id stays listed.
        return SkinTreeEditor.allWithPaths(SkinTreeEditor.elementsFor(manifest, mode))
            .filter { (p, _) -> p.ids.singleOrNull() != "background" }
    }

    fun containersInMode(mode: LayoutMode, excluding: ElementPath): List<Pair<ElementPath, String>> =
        elementsInMode(mode)
            .filter { (p, el) -> el.type == "container" && p != excluding && !p.startsWith(excluding) }
            .map { (p, el) -> p to el.id }

    fun jumpTo(mode: LayoutMode, path: ElementPath) {
        _state.update {
            // Both portrait modes set isPortrait and both drive modes set isDrivePortrait. Hover
            // and bounds are cleared because they belong to the previous layout.
            it.copy(
                isPortrait = mode == LayoutMode.PORTRAIT || mode == LayoutMode.DRIVE_PORTRAIT,
                isDrivePortrait = mode == LayoutMode.DRIVE_PORTRAIT || mode == LayoutMode.DRIVE_LANDSCAPE,
                selection = listOf(path),
                hoverSelection = emptyList(),
                selectionBounds = null,
            )
        }
    }

    fun moveElementInMode(mode: LayoutMode, path: ElementPath, direction: Int) {
        // An empty path names no element, so there is nothing to move.
        if (path.isEmpty()) return
        edit { current -> moveElementInModeApply(mode, path, direction, current) }
    }

    fun reparentElementInMode(mode: LayoutMode, path: ElementPath, newParent: ElementPath?) {
        // An empty path names no element, so there is nothing to reparent.
        if (path.isEmpty()) return
        edit { current -> reparentElementInModeApply(mode, path, newParent, current) }
    }

}

package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SkinEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(SkinEditorUiState())
    private val elementBounds = mutableMapOf<ElementPath, Rect>()

    // Moves a nested element up to the root, keeping its on-screen position.
    fun promoteSelectedChild() {
        // Only a single selected path can be promoted; multi-selection is ignored.
        val sel = _state.value.selection.singleOrNull() ?: return
        // A one-id path is already top-level, so there is nothing to promote.
        if (sel.ids.size <= 1) return
        val manifest = _state.value.manifest ?: return
        val childBounds = elementBounds[sel]
        val roots = currentElements(manifest)
        val child = SkinTreeEditor.findByPath(roots, sel) ?: return
        // Measured on-screen bounds are converted back to skin units by dividing by the scale; the
        // element's own explicit x is used only when no bounds were recorded.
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
        edit { promoteSelectedChildUpdate(disp, sel, promoted, it) }
        val newPath = ElementPath.of(promoted.id)
        // The recorded bounds are moved to the new root path so the refresh below can find them.
        val moved = elementBounds.remove(sel)
        if (moved != null) elementBounds[newPath] = moved
        _state.update { it.copy(selection = listOf(newPath), selectionBounds = null) }
        refreshSelectionBounds()
    }

    fun deleteSelection() {
        val sel = _state.value.selection
        if (sel.isEmpty()) return
        val disp = this
        edit { deleteSelectionUpdate(disp, sel, it) }
        // The deleted paths no longer exist, so the selection is cleared.
        clearSelection()
    }

    // Only top-level elements are duplicated.
    fun duplicateSelection() {
        val sel = _state.value.selection
            .filter { it.ids.size == 1 }
        if (sel.isEmpty()) return
        val newPaths = mutableListOf<ElementPath>()
        val disp = this
        // newPaths is filled by duplicateSelectionUpdate during the edit and read right after it.
        edit { m -> duplicateSelectionUpdate(disp, sel, newPaths, m) }
        _state.update { it.copy(selection = newPaths) }
    }

    /**
     * Uses the same top-level filter and minimum count as groupSelectionIntoContainer.
     */
    fun canGroupSelection(): Boolean {
        val roots = _state.value.selection.filter { it.ids.size == 1 }
        return roots.size > 1
    }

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
     * A non-explicit width counts as 0, so the container may not cover that element's full extent.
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
        val children = roots.mapNotNull { SkinTreeEditor.findByPath(layout, it) }
        // Paths that no longer resolve are dropped, and grouping needs at least two elements.
        if (children.size < 2) return

        val bounds = roots.zip(children).map { (path, el) ->
            Triple(el, skinX(el, path), skinY(el, path))
        }
        // Example: (10,20) 30x40 and (50,5) 20x10 give a container at (10,5) sized 60x55, with
        // children moved to (0,15) and (40,0).
        val minX = bounds.minOf { it.second }
        val minY = bounds.minOf { it.third }
        val maxX = bounds.maxOf { it.second + skinW(it.first) }
        val maxY = bounds.maxOf { it.third + skinH(it.first) }
        val containerId = SkinTreeEditor.uniqueId(layout, "container")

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

        edit { m -> groupSelectionUpdate(this, roots, container, m) }
        _state.update {
            it.copy(
                selection = listOf(ElementPath.of(containerId)),
            )
        }
        refreshSelectionBounds()
    }

}

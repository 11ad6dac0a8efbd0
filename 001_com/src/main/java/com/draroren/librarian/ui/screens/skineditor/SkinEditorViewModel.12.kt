package com.draroren.librarian.ui.screens.skineditor

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModel
import com.draroren.librarian.domain.player2.ElementPath
import com.draroren.librarian.domain.player2.FlexibleInt
import com.draroren.librarian.domain.player2.LayoutMode
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.domain.player2.SkinTreeEditor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.roundToInt

/**
 * Visual skin-editor ViewModel. Runs interactive edits through [SkinTreeEditor] and
 * writes the result back for the current layout mode.
 */
class SkinEditorViewModel : ViewModel() {
    private val _state = MutableStateFlow(SkinEditorUiState())

    /** Measured node bounds (path → canvas rect). Plain map, not observed. */
    private val elementBounds = mutableMapOf<ElementPath, Rect>()

    companion object

    private fun resizeDragEdit(
        path: ElementPath,
        newX: Int,
        newY: Int,
        newW: Int,
        newH: Int,
        manifest: SkinManifest,
    ): SkinManifest {
        val elements = SkinTreeEditor.updateByPath(currentElements(manifest), path) { it.applyResize(newX, newY, newW, newH) }
        // Written back for the mode the elements were read from, so other modes stay untouched.
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, elements)
    }

    private fun containerDropEdit(offer: ContainerDropOffer, manifest: SkinManifest): SkinManifest {
        val elements = currentElements(manifest)
        // The layout reset uses the old path, so it has to run before the move changes the path.
        val layoutManaged = SkinTreeEditor.updateByPath(elements, offer.elementPath) { it.resetLayoutForContainer() }
        val moved = SkinTreeEditor.move(layoutManaged, offer.elementPath, offer.containerPath)
        return SkinTreeEditor.withElementsFor(manifest, _state.value.mode, moved)
    }

    /** Removes the child at [path] and re-inserts [promoted] at the top level. */
    private fun promoteChildEdit(path: ElementPath, promoted: SkinElement, current: SkinManifest): SkinManifest {
        // Removal comes first, so the tree never holds both the child and its promoted copy.
        val without = SkinTreeEditor.removeByPath(currentElements(current), path)
        val inserted = SkinTreeEditor.insert(without, null, promoted)
        return SkinTreeEditor.withElementsFor(current, _state.value.mode, inserted)
    }

    private fun deleteSelectionEdit(sel: List<ElementPath>, manifest: SkinManifest): SkinManifest {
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
        var elements = currentElements(m)
        sel.forEach { path ->
            val original = SkinTreeEditor.findByPath(elements, path) ?: return@forEach
            // The id is checked against the working list, which already holds earlier copies, so
            // duplicating two elements with the same id still yields distinct ids.
            val newId = SkinTreeEditor.uniqueId(elements, original.id)
            val copy =
                original.copy(
                    id = newId,
                    x = FlexibleInt.Value(((original.x as? FlexibleInt.Value)?.value ?: 0) + 16),
                    y = FlexibleInt.Value(((original.y as? FlexibleInt.Value)?.value ?: 0) + 16),
                )
            // Copies always go to the top level, so a single-id path is enough to record them.
            elements = SkinTreeEditor.insert(elements, null, copy)
            newPaths.add(ElementPath.of(newId))
        }
        return SkinTreeEditor.withElementsFor(m, _state.value.mode, elements)
    }

    private fun groupIntoContainerEdit(sel: List<ElementPath>, container: SkinElement, m: SkinManifest): SkinManifest {
        var working = currentElements(m)
        sel.forEach { path ->
            working = SkinTreeEditor.removeByPath(working, path)
        }
        // The container goes in at the top level after the selected paths are removed.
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
            // Skipping unmoved elements keeps their non-numeric coordinates, since applyMoveDeltas
            // always writes fixed values.
            if (dx == 0 && dy == 0) return@forEach
            // Single-id paths are top level, so they have no parent offset to subtract.
            val parentPath = if (path.ids.size > 1) path.parent else null
            val parentBounds = parentPath?.let { elementBounds[it] }
            // Parent bounds are divided by the scale before use; a top-level element, unmeasured
            // parent or non-positive scale leaves the parent offset at 0.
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
     * Integer division truncates, e.g. min 0, max 100, size 21 gives 39.
     */
    private fun alignCenterHorizontalTarget(min: Int, max: Int, size: Int): Int = (min + max - size) / 2

    private fun alignRightTarget(min: Int, max: Int, size: Int): Int = max - size

    private fun alignTopTarget(min: Int, max: Int, size: Int): Int = min

    private fun alignMiddleVerticalTarget(min: Int, max: Int, size: Int): Int = (min + max - size) / 2

    private fun alignBottomTarget(min: Int, max: Int, size: Int): Int = max - size

    private fun addElementEdit(parentPath: ElementPath?, newElement: SkinElement, m: SkinManifest): SkinManifest {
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
        // Reads and writes the given mode, not the state's current mode.
        val elements = SkinTreeEditor.elementsFor(manifest, mode)
        val parentPath = path.parent
        val siblings =
            if (!parentPath.isEmpty()) {
                // A parent path that no longer resolves leaves the manifest unchanged.
                SkinTreeEditor.findByPath(elements, parentPath)?.children ?: return manifest
            } else {
                elements
            }
        val currentIndex = siblings.indexOfFirst { it.id == path.leaf }
        if (currentIndex < 0) return manifest
        // Clamping keeps the index within the siblings; a step past either end clamps back to the
        // current index and returns early. The list is non-empty here because currentIndex was
        // found.
        val newIndex = (currentIndex + direction).coerceIn(0, siblings.size - 1)
        if (newIndex == currentIndex) return manifest
        return SkinTreeEditor.withElementsFor(manifest, mode, SkinTreeEditor.move(elements, path, parentPath, newIndex))
    }

    private fun reparentInModeEdit(
        mode: LayoutMode,
        path: ElementPath,
        newParent: ElementPath,
        manifest: SkinManifest,
    ): SkinManifest {
        val elements = SkinTreeEditor.elementsFor(manifest, mode)
        // Also uses the given mode rather than the state's mode.
        return SkinTreeEditor.withElementsFor(manifest, mode, SkinTreeEditor.move(elements, path, newParent))
    }
}

private fun SkinElement.applyResize(newX: Int, newY: Int, newW: Int, newH: Int): SkinElement {
    // All four dimensions become fixed values, replacing any non-numeric ones.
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
    // Example: x not a Value, oldAbsX 120, parentAbsX 100, dx 10 gives x = Value(30).
    val currentX = (x as? FlexibleInt.Value)?.value ?: (oldAbsX - parentAbsX)
    val currentY = (y as? FlexibleInt.Value)?.value ?: (oldAbsY - parentAbsY)
    return copy(
        x = FlexibleInt.Value(currentX + dx),
        y = FlexibleInt.Value(currentY + dy),
    )
}

/** Apply the edited attributes; the background fields change only when [ElementAttributeUpdate.background] is set. */
private fun SkinElement.applyAttributes(attrs: ElementAttributeUpdate, newId: String): SkinElement {
    // With no background update, color, gradient and image keep their current values; every other
    // field is always overwritten.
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

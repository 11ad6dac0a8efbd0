package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.settings.CustomColorPalette

// Content of one row in the custom palette list, marked active when its id matches the active palette.
class CustomPaletteManagerItemContent(
    private val items: List<CustomColorPalette>,
    private val activePaletteId: String?,
    private val onSelect: (CustomColorPalette) -> Unit,
    private val onEdit: (CustomColorPalette) -> Unit,
    private val onDelete: (CustomColorPalette) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val palette = items[index]
        val isActive = palette.id == activePaletteId
        // Each callback captures the palette read above rather than the index, so it passes this
        // row's palette to the handler.
        CustomPaletteItem(
            palette = palette,
            isActive = isActive,
            onSelect = { onSelect(palette) },
            onEdit = { onEdit(palette) },
            onDelete = { onDelete(palette) },
        )
    }
}

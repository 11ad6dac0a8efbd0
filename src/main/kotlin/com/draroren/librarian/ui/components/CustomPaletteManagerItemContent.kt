/*
 * Renders each entry of the custom palette list as a clickable card. The class holds the palette
 * list, the active palette id and three callbacks, and its invoke is called per index by a lazy
 * list. It binds the indexed palette into argument-free lambdas for the private card composable.
 * The card routes taps on its body to select and taps on its two icon buttons to edit and delete.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.settings.CustomColorPalette
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.ui.theme.parseHexColor
import com.draroren.librarian.ui.util.stringResource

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
        // Indexing throws if index is outside items, so the lazy list must be built with exactly
        // items.size entries.
        val palette = items[index]
        // Plain equality on id, so palettes sharing an id would all show as active.
        val isActive = palette.id == activePaletteId
        // Each lambda captures this row's palette, so the card reports clicks without knowing
        // which palette it shows.
        CustomPaletteItem(
            palette = palette,
            isActive = isActive,
            onSelect = { onSelect(palette) },
            onEdit = { onEdit(palette) },
            onDelete = { onDelete(palette) },
        )
    }
}

/** One custom palette: its name and primary colour, active mark, edit and delete. */
@Composable
private fun CustomPaletteItem(
    palette: CustomColorPalette,
    isActive: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An active row is tinted with its own parsed lightPrimary hex colour, an inactive one
            // with the theme's outlineVariant. A null description keeps this mark out of
            // accessibility announcements.
            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = if (isActive) parseHexColor(palette.lightPrimary) else MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) lets the name fill the remaining width, pushing both buttons to the row's
            // end.
            Text(palette.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = stringResource("edit")) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = stringResource("delete")) }
        }
    }
}

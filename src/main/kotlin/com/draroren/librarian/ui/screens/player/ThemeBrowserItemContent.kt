/*
 * Renders one row of a theme browser list. The holder class keeps the theme list, the active
 * palette and custom theme, a navigation controller and shared dialog state, and its Content
 * extension draws the item at a given index inside a lazy list. Content works out whether the card
 * counts as active, builds click callbacks and passes everything to the private ThemeCard. Each
 * callback writes selectedTheme first and then raises its preview, export or delete flag, so
 * whatever observes the flag finds the theme already chosen.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Card
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.ColorPalette

class ThemeBrowserItemContent(
    private val items: List<InstalledTheme>,
    private val activeColorPalette: ColorPalette,
    private val activeCustomTheme: InstalledTheme?,
    private val activeBaseThemeName: String,
    private val navController: NavController,
    private val selectedTheme: MutableState<InstalledTheme?>,
    private val showPreviewDialog: MutableState<Boolean>,
    private val showExportDialog: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside the list throws from this lookup; nothing here guards it.
        val item = items[index]
        // These three fixed ids mark cards that stand for built-in palettes rather than installed
        // themes, so their active state comes from the palette alone.
        val isSyntheticCard = item.id in setOf("skin-defaults", "theme-standard", "theme-inverse")
        // Palette cards follow the selected palette; a custom theme is only shown active
        // while none of the built-in palettes is selected.
        val isActive =
                if (isSyntheticCard) {
                    // Any other synthetic id, which given the set above can only be
                    // "theme-inverse", falls to the INVERSE comparison.
                    when (item.id) {
                        "skin-defaults" -> activeColorPalette == ColorPalette.SKIN_DEFAULTS
                        "theme-standard" -> activeColorPalette == ColorPalette.STANDARD
                        else -> activeColorPalette == ColorPalette.INVERSE
                    }
                } else {
                    // For example, an installed theme flagged isActive shows no check mark while
                    // the palette is STANDARD, but shows one under any palette outside the three
                    // listed here.
                    item.isActive &&
                            activeColorPalette != ColorPalette.SKIN_DEFAULTS &&
                            activeColorPalette != ColorPalette.STANDARD &&
                            activeColorPalette != ColorPalette.INVERSE
                }
        // Null when no custom theme is active, which lets ThemeCard show the base palette name
        // instead.
        val activeThemeName = activeCustomTheme?.theme?.themeName

        // Remembered per item so the lambda keeps its identity across recompositions of the same
        // row; Preview and Apply both store the item and open the preview dialog.
        val onPreview: () -> Unit = remember(item) {
            {
                selectedTheme.value = item
                showPreviewDialog.value = true
            }
        }
        // The Edit callback comes from NavigateToThemeCustomizer and is rebuilt only when the
        // controller or the item changes.
        val onNavigate: () -> Unit = remember(navController, item) { NavigateToThemeCustomizer(navController, item) }
        val onApply: () -> Unit = remember(item) {
            {
                selectedTheme.value = item
                showPreviewDialog.value = true
            }
        }
        // Built-in themes get null here and for Delete, which makes ThemeCard leave those buttons
        // out.
        val onExport: (() -> Unit)? = if (!item.isBuiltIn) {
            remember(item) {
                {
                    selectedTheme.value = item
                    showExportDialog.value = true
                }
            }
        } else null
        val onDelete: (() -> Unit)? = if (!item.isBuiltIn) {
            remember(item) {
                {
                    selectedTheme.value = item
                    showDeleteDialog.value = true
                }
            }
        } else null

        ThemeCard(
            theme = item,
            isActive = isActive,
            activeColorPalette = activeColorPalette,
            activeThemeName = activeThemeName,
            baseThemeName = activeBaseThemeName,
            onPreview = onPreview,
            onNavigate = onNavigate,
            onApply = onApply,
            onExport = onExport,
            onDelete = onDelete,
        )
    }
}

/**
 * One theme: its name (and the palette it is based on when active), swatches of its main
 * colours, and Preview / Apply / Edit / Export / Delete actions (the last two only for
 * installed themes).
 */
@Composable
private fun ThemeCard(
    theme: InstalledTheme,
    isActive: Boolean,
    activeColorPalette: ColorPalette,
    activeThemeName: String?,
    baseThemeName: String,
    onPreview: () -> Unit,
    onNavigate: () -> Unit,
    onApply: () -> Unit,
    onExport: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    val colors = theme.theme.colors
    // Tapping the card anywhere outside its buttons runs the preview callback.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onPreview)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(theme.theme.themeName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (isActive) Icon(Icons.Default.Check, contentDescription = "Active")
            }
            // The base palette name appears only on the active card, when no custom theme name
            // exists and the palette is not DEFAULT.
            if (isActive && activeThemeName == null && activeColorPalette != ColorPalette.DEFAULT) {
                Text(baseThemeName, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Five swatches in a fixed order; each stored colour value goes through
                // getThemeColor together with the whole theme before being painted as a 24 dp
                // circle.
                listOf(colors.primary, colors.background, colors.surface, colors.text, colors.accent).forEach { hex ->
                    Box(Modifier.size(24.dp).background(getThemeColor(hex, theme.theme), CircleShape))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onApply) { Text("Apply") }
                TextButton(onClick = onNavigate) { Text("Edit") }
                // A null callback skips its button, so built-in themes show only Apply and Edit.
                onExport?.let { TextButton(onClick = it) { Text("Export") } }
                onDelete?.let { TextButton(onClick = it) { Text("Delete") } }
            }
        }
    }
}

/*
 * Shows the theme browser: a light/dark/system switch, a chaos-mode row, then one card per palette
 * card and installed theme. Each card's actions go through ThemeBrowserItemContent, which receives
 * the shared selectedTheme holder and three dialog flags. The end of the function reads the same
 * holders to show a preview, export or delete step. The import, export and delete helpers all
 * report failures through importError, which a snackbar shows and then clears. A theme must be
 * selected before any of those steps appears.
 */
package com.draroren.librarian.ui.screens.themes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeColors
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.settings.SettingsViewModel
import com.draroren.librarian.domain.settings.ThemePreference
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.ui.components.ExpressivePrimaryTopAppBar
import com.draroren.librarian.ui.components.LibrarianScaffold
import com.draroren.librarian.ui.screens.player.ApplyThemeSelectionAction
import com.draroren.librarian.ui.screens.player.ChaosModeRow
import com.draroren.librarian.ui.screens.player.SetThemeChaosModeAction
import com.draroren.librarian.ui.screens.player.ThemeBrowserItemContent
import com.draroren.librarian.ui.screens.player.deleteTheme
import com.draroren.librarian.ui.screens.player.exportTheme
import com.draroren.librarian.ui.screens.player.importTheme
import com.draroren.librarian.ui.screens.settings.settingsAnchor
import com.draroren.librarian.ui.theme.SkinBrowserPreview
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.ui.filepicker.createFilePicker
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The three palette cards shown before the installed themes (ThemeBrowserItemContent knows their ids). */
private val paletteCards = listOf(
    InstalledTheme("skin-defaults", ColorTheme(themeName = "Skin defaults", colors = ThemeColors()), 0L, isBuiltIn = true),
    InstalledTheme("theme-standard", ColorTheme(themeName = "Standard", colors = ThemeColors()), 0L, isBuiltIn = true),
    InstalledTheme(
        "theme-inverse",
        ColorTheme(themeName = "Inverse", colors = ThemeColors(background = "#000000", surface = "#121212", text = "#FFFFFF")),
        0L,
        isBuiltIn = true,
    ),
)

/**
 * Theme browser: palette cards and installed themes; a card previews (then applies), edits,
 * exports or deletes its theme; the top bar imports a theme file.
 */
@Composable
fun ThemeBrowserScreen(navController: NavController, focusAnchor: String? = null) {
    // Every dependency is taken from the Koin container with koinInject rather than passed in, so
    // callers only supply navigation and the optional focus anchor.
    val themeManager: ThemeManager = koinInject()
    val settingsManager: SettingsManager = koinInject()
    val actionTracker: ActionTracker = koinInject()
    val eventSyncManager: EventSyncManager = koinInject()
    val settingsViewModel: SettingsViewModel = koinInject()
    // Until the installed-themes flow emits, the list is empty and only the three palette cards
    // show.
    val installed by themeManager.installedThemes.collectAsState(initial = emptyList())
    val settings = settingsManager.settings.collectAsState()
    // These holders are shared state: ThemeBrowserItemContent writes selectedTheme and a flag when
    // a card action is picked, and the code after the scaffold reads them to decide what to show.
    val selectedTheme = remember { mutableStateOf<InstalledTheme?>(null) }
    val showPreviewDialog = remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    // One message slot is shared by import, export and delete, so whichever reports last is the
    // one the snackbar shows.
    val importError = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val filePicker = createFilePicker()
    // Resolved up front so that the actions launched in coroutines below get plain strings.
    val chaosModeDisabledMessage = stringResource("theme_browser_chaos_off")
    val exportTitle = stringResource("theme_browser_export")
    val activeThemeMessage = stringResource("theme_browser_delete_active")

    // Palette cards always come first, so the installed theme at position i is at index i + 3
    // here, which is the index Content receives.
    val items = paletteCards + installed
    // If several installed themes are marked active, firstOrNull picks the earliest one.
    val content = ThemeBrowserItemContent(
        items = items,
        activeColorPalette = settings.value.colorPalette,
        activeCustomTheme = installed.firstOrNull { it.isActive },
        // The palette's name in words, e.g. SKIN_DEFAULTS as "Skin defaults".
        activeBaseThemeName = settings.value.colorPalette.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
        navController = navController,
        selectedTheme = selectedTheme,
        showPreviewDialog = showPreviewDialog,
        showExportDialog = showExportDialog,
        showDeleteDialog = showDeleteDialog,
    )

    // Leaving the browser ends a theme preview it started for the skin browser.
    DisposableEffect(Unit) { onDispose { SkinBrowserPreview.clearIfOwnedByThemeBrowser() } }

    // Keyed on the message, so each new text relaunches the effect. showSnackbar suspends until
    // the snackbar is gone, and then the slot is reset to null, so the same text can show again
    // later. The null value relaunches the effect, which then does nothing.
    LaunchedEffect(importError.value) {
        importError.value?.let { snackbarHostState.showSnackbar(it); importError.value = null }
    }

    // The import button raises showImportDialog before the picker opens and offers only
    // application/json files. The picked bytes, the flag and the error slot all go to importTheme.
    LibrarianScaffold(
        topBar = {
            ExpressivePrimaryTopAppBar(
                title = { Text(stringResource("theme_browser_title")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource("back"))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        showImportDialog.value = true
                        filePicker.openFilePicker(arrayOf("application/json")) { _, bytes ->
                            scope.launch { importTheme(bytes, themeManager, showImportDialog, importError) }
                        }
                    }) { Icon(Icons.Default.FileOpen, contentDescription = stringResource("theme_browser_import")) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Light, dark or the system's choice; the settings search opens this row as "themePreference".
            item {
                // The row is marked as a settings anchor and gets the highlight flag only when the
                // screen was opened with focusAnchor "themePreference".
                Column(Modifier.fillMaxWidth().settingsAnchor("themePreference", focusAnchor == "themePreference").padding(8.dp)) {
                    Text(stringResource("settings_light_dark_mode"), style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip's selected state follows the settings flow, so after a tap it
                        // changes only once updateThemePreference has stored the new choice and
                        // settings emits it.
                        listOf(
                            ThemePreference.LIGHT to "settings_theme_light",
                            ThemePreference.DARK to "settings_theme_dark",
                            ThemePreference.SYSTEM to "settings_theme_system",
                        ).forEach { (preference, key) ->
                            FilterChip(
                                selected = settings.value.themePreference == preference,
                                onClick = { settingsViewModel.updateThemePreference(preference) },
                                label = { Text(stringResource(key)) },
                            )
                        }
                    }
                }
            }
            item {
                // Each toggle builds a new SetThemeChaosModeAction for the chosen mode and runs it
                // in the screen's coroutine scope.
                ChaosModeRow("theme_browser_chaos", settings.value.themeChaosMode) { mode -> scope.launch { SetThemeChaosModeAction(settingsManager, mode)() } }
            }
            // One lazy row per entry of items; the row's content and its actions come from
            // ThemeBrowserItemContent.
            items(items.size) { index -> with(content) { Content(index) } }
        }
    }

    // With no theme selected, composition ends here, so no dialog or export step can show even if
    // a flag was left set.
    val theme = selectedTheme.value ?: return
    // The first true flag wins: preview comes before export and export before delete if more than
    // one is set.
    when {
        // Dismissing or cancelling clears both the flag and the selection, so the next card action
        // starts from a clean state.
        showPreviewDialog.value -> AlertDialog(
            onDismissRequest = { showPreviewDialog.value = false; selectedTheme.value = null },
            title = { Text(theme.theme.themeName) },
            text = { Text(theme.theme.description.ifBlank { stringResource("theme_browser_apply_question") }) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The action receives the dialog flag, the selection holder, the settings
                        // state and the chaos-mode message. The confirm button itself clears
                        // nothing before calling it.
                        ApplyThemeSelectionAction(
                            theme, settingsManager, snackbarHostState, chaosModeDisabledMessage, themeManager,
                            actionTracker, eventSyncManager, showPreviewDialog, selectedTheme, settings,
                        )()
                    }
                }) { Text(stringResource("apply")) }
            },
            dismissButton = { TextButton(onClick = { showPreviewDialog.value = false; selectedTheme.value = null }) { Text(stringResource("cancel")) } },
        )
        // Export has no dialog of its own here: the effect is keyed on the theme, so exportTheme
        // runs once per selected theme while the export flag stays set. It receives the flag and
        // selection holders along with the export title.
        showExportDialog.value -> LaunchedEffect(theme) {
            exportTheme(themeManager, theme, exportTitle, showExportDialog, selectedTheme, importError)
        }
        // Confirming launches deleteTheme with the active-theme message and the shared error slot.
        // As in the preview dialog, cancel and dismiss clear both the flag and the selection.
        showDeleteDialog.value -> AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false; selectedTheme.value = null },
            title = { Text(stringResource("theme_browser_delete_question", theme.theme.themeName)) },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteTheme(themeManager, theme, showDeleteDialog, selectedTheme, importError, activeThemeMessage) } }) { Text(stringResource("delete")) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false; selectedTheme.value = null }) { Text(stringResource("cancel")) } },
        )
    }
}

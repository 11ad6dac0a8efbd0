/*
 * Applies a theme the user picked from a theme card. If a skin-browser preview is open, the choice
 * is handed to it as an unsaved draft. Otherwise theme chaos mode is switched off, the active
 * theme and palette are stored, and the change is recorded for tracking and sync. Either way the
 * preview dialog is then closed. The private helpers work out the palette and the active theme
 * from three fixed card ids.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.draroren.librarian.domain.player2.BuiltInThemes
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.player2.ThemeManager
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.ColorPalette
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.sync.EventSyncManager
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.ui.theme.SkinBrowserPreview

/**
 * Bound to one theme. Settings is read only when the action is invoked, so the chaos check sees
 * the current value and not the value at construction.
 */
internal class ApplyThemeSelectionAction(
    private val theme: InstalledTheme,
    private val settingsManager: SettingsManager,
    private val snackbarHostState: SnackbarHostState,
    private val chaosModeDisabledMessage: String,
    private val themeManager: ThemeManager,
    private val actionTracker: ActionTracker,
    private val eventSyncManager: EventSyncManager,
    private val showPreviewDialog: MutableState<Boolean>,
    private val selectedTheme: MutableState<InstalledTheme?>,
    private val settings: State<AppSettings>,
) {
    suspend operator fun invoke() {
        // While a skin-browser preview is open, the choice stays a draft. Nothing is persisted,
        // tracked or queued for sync; only the dialog state is reset.
        if (SkinBrowserPreview.skinId != null) {
            SkinBrowserPreview.selectTheme(theme.toSkinPreviewThemeSelection())
            showPreviewDialog.value = false
            selectedTheme.value = null
            return
        }
        if (settings.value.themeChaosMode != ChaosMode.OFF) {
            settingsManager.updateThemeChaosMode(ChaosMode.OFF)
            // showSnackbar suspends until the snackbar is dismissed or times out, so the theme
            // below is applied only after the short message ends.
            snackbarHostState.showSnackbar(
                message = chaosModeDisabledMessage,
                duration = SnackbarDuration.Short,
            )
        }
        applyThemeSelection(
            theme = theme,
            settingsManager = settingsManager,
            themeManager = themeManager,
        )

        // Track theme change action
        actionTracker.trackThemeChanged(theme.id)

        // Queue theme change for sync
        eventSyncManager.queueThemeChange(theme.id)

        // Both dialog values are reset last, on the preview path and here, so the dialog closes
        // with no theme left selected.
        showPreviewDialog.value = false
        selectedTheme.value = null
    }
}

/** The palette a theme card selects: the three palette cards name theirs, any other theme its own colours. */
private fun InstalledTheme.selectedPalette(): ColorPalette = when (id) {
    "skin-defaults" -> ColorPalette.SKIN_DEFAULTS
    "theme-standard" -> ColorPalette.STANDARD
    "theme-inverse" -> ColorPalette.INVERSE
    else -> BuiltInThemes.toColorPalette(theme) ?: ColorPalette.DEFAULT
}

/**
 * Uses the same three ids that selectedPalette maps to fixed palettes; keep the two lists equal.
 */
private val InstalledTheme.isPaletteCard: Boolean
    get() = id == "skin-defaults" || id == "theme-standard" || id == "theme-inverse"

/** The theme as a skin-browser preview draft (not persisted). */
private fun InstalledTheme.toSkinPreviewThemeSelection(): SkinBrowserPreview.ThemeSelection =
    SkinBrowserPreview.ThemeSelection(
        palette = selectedPalette(),
        activeThemeId = if (isPaletteCard) null else id,
        analyticsId = id,
    )

/** Makes [theme] the app's theme: a palette card clears the active custom theme, any other theme becomes it. */
private suspend fun applyThemeSelection(theme: InstalledTheme, settingsManager: SettingsManager, themeManager: ThemeManager) {
    // The active theme is written before the palette. For example, "theme-inverse" clears the
    // active theme and stores INVERSE, while a custom id becomes active and stores its mapped
    // palette or DEFAULT.
    if (theme.isPaletteCard) themeManager.clearActiveTheme() else themeManager.setActiveTheme(theme.id)
    settingsManager.updateColorPalette(theme.selectedPalette())
}

/*
 * Shows the player's settings dropdown from the navigation rail, with two previews of the app's
 * root screens. The menu's open flag and all its content come from one snapshot of the
 * PlayerViewModel's uiState flow. That snapshot's fields and the view model's handlers pass into
 * another NavRailPlayerMenu that takes them one by one and draws the body. Choosing a library tab
 * calls openLibraryFromPlayerMenu, which gets the settings, navigation controller, installed skins
 * and themes, dark-mode flag and coroutine scope passed into this function. The menu appears only
 * once the view model's state sets showPlayerMenu.
 */
package com.draroren.librarian.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.draroren.librarian.domain.auth.AuthState
import com.draroren.librarian.domain.model.Badge
import com.draroren.librarian.domain.model.FinishedBookKeys
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.InstalledTheme
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.ui.LandscapeNavPosition
import com.draroren.librarian.ui.screens.player.PlayerUiState
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import com.draroren.librarian.ui.theme.LibrarianTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Callers own the settings, navigation and scope objects, which are used only when a library tab
 * is opened from the menu.
 */
@Composable
fun NavRailPlayerMenu(
    playerViewModel: PlayerViewModel,
    settings: com.draroren.librarian.domain.settings.AppSettings,
    landscapeNavPosition: LandscapeNavPosition,
    settingsManager: com.draroren.librarian.domain.settings.SettingsManager,
    navController: NavController,
    installedSkins: List<InstalledSkin>,
    installedThemes: List<InstalledTheme>,
    isSystemDarkTheme: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    // collectAsState subscribes to the flow while this composable is in the composition, so each
    // new state from the view model recomposes the menu with its latest values.
    val playerUiState by playerViewModel.uiState.collectAsState()
    // remember keyed on the view model keeps one dismiss lambda across recompositions and makes a
    // new one only when a different view model is passed in.
    val onDismissRequest = remember(playerViewModel) { { playerViewModel.hidePlayerMenu() } }
    // Whether the menu is visible depends only on showPlayerMenu in the state; a tap outside or a
    // back press just asks the view model to hide it through onDismissRequest.
    DropdownMenu(
        expanded = playerUiState.showPlayerMenu,
        onDismissRequest = onDismissRequest,
    ) {
        // Closing from inside the menu and dismissing it both call hidePlayerMenu. Picking a timer
        // option and picking a chapter timer mode both call setSleepTimer with the chosen value.
        // The library lambda is rebuilt on each recomposition and captures this function's
        // parameters as they are at that time.
        NavRailPlayerMenu(
            activeTheme = playerUiState.activeTheme,
            onSelectTheme = playerViewModel::onSelectTheme,
            themesForPicker = playerUiState.themesForPicker,
            activeSkinId = playerUiState.activeSkinId,
            isSystemTheme = playerUiState.isSystemTheme,
            systemDarkMode = playerUiState.systemDarkMode,
            onToggleSystemTheme = playerViewModel::onToggleSystemTheme,
            onToggleSystemDarkMode = playerViewModel::onToggleSystemDarkMode,
            isAutoTheme = playerUiState.isAutoTheme,
            onToggleAutoTheme = playerViewModel::onToggleAutoTheme,
            autoDayTheme = playerUiState.autoDayTheme,
            autoNightTheme = playerUiState.autoNightTheme,
            dayThemesForPicker = playerUiState.dayThemesForPicker,
            nightThemesForPicker = playerUiState.nightThemesForPicker,
            onSelectAutoDayTheme = playerViewModel::onSelectAutoDayTheme,
            onSelectAutoNightTheme = playerViewModel::onSelectAutoNightTheme,
            onSelectSkin = playerViewModel::onSelectSkin,
            skins = playerUiState.skins,
            layoutChoices = playerUiState.layoutChoices,
            selectedLayout = playerUiState.selectedLayout,
            baseLayoutChoices = playerUiState.baseLayoutChoices,
            selectedBaseLayoutId = playerUiState.selectedBaseLayoutId,
            availableBaseLayoutIds = playerUiState.availableBaseLayoutIds,
            onSelectLayout = playerViewModel::onSelectLayout,
            cardChoices = playerUiState.cardChoices,
            selectedCard = playerUiState.selectedCard,
            eqPresets = playerUiState.eqPresets,
            selectedEqPresetIndex = playerUiState.selectedEqPresetIndex,
            onSelectEqPreset = playerViewModel::selectEqPreset,
            autoEqModelChoices = playerUiState.autoEqModelChoices,
            selectedAutoEqModelId = playerUiState.selectedAutoEqModelId,
            onSelectAutoEqModel = playerViewModel::selectAutoEqModel,
            autoEqProfile = playerUiState.autoEqProfile,
            bassBoostEnabled = playerUiState.bassBoostEnabled,
            virtualizerEnabled = playerUiState.virtualizerEnabled,
            onSelectBassBoost = playerViewModel::setBassBoost,
            onSelectVirtualizer = playerViewModel::setVirtualizer,
            sleepTimerEnabled = playerUiState.sleepTimerEnabled,
            sleepTimerMinutes = playerUiState.sleepTimerMinutes,
            sleepTimerRemainingMs = playerUiState.sleepTimerRemainingMs,
            sleepTimerOptions = playerUiState.sleepTimerOptions,
            sleepTimerMode = playerUiState.sleepTimerMode,
            chapterTimerAnchorIndex = playerUiState.chapterTimerAnchorIndex,
            chapterTimerAnchorTitle = playerUiState.chapterTimerAnchorTitle,
            chapterTimerTargetIndex = playerUiState.chapterTimerTargetIndex,
            chapterTimerInfoText = playerUiState.chapterTimerInfoText,
            onSelectTimerOption = { m -> playerViewModel.setSleepTimer(m) },
            onSelectChapterTimerMode = { m -> playerViewModel.setSleepTimer(m) },
            isChapterStopArmed = playerUiState.isChapterStopArmed,
            isPlaying = playerUiState.isPlaying,
            onPlayPauseDirect = playerViewModel::playPause,
            onClose = playerViewModel::hidePlayerMenu,
            onOpenLibrary = { tab ->
                openLibraryFromPlayerMenu(
                    tab = tab,
                    settings = settings,
                    settingsManager = settingsManager,
                    navController = navController,
                    installedSkins = installedSkins,
                    installedThemes = installedThemes,
                    isSystemDarkTheme = isSystemDarkTheme,
                    scope = scope,
                )
            },
        )
    }
}

// Formats the colour as #AARRGGBB for widget use.
private fun Color.toWidgetHex(): String =
    "#" + listOf(alpha, red, green, blue).joinToString("") { channel ->
        (channel * 255).roundToInt().toString(16).padStart(2, '0').uppercase()
    }

/**
 * Renders the unauthenticated entry point in the IDE preview pane.
 */
@Preview
@Composable
fun LibrarianAppPreview() {
    // Wrapping the root in LibrarianTheme gives the preview the same colours and typography as the
    // running app.
    LibrarianTheme {
        LibrarianApp()
    }
}

/**
 * Previews the signed-in screen tree without going through authentication.
 */
@Preview
@Composable
fun AuthenticatedAppPreview() {
    LibrarianTheme {
        // rememberNavController creates a controller that lives only for this preview, so
        // AuthenticatedApp can build its navigation graph without a host activity.
        AuthenticatedApp(navController = rememberNavController())
    }
}

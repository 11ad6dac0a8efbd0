package com.draroren.librarian.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.BookOnline
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.domain.settings.ChaosMode
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.ui.navigation.Screen
import com.draroren.librarian.ui.screens.player.PlayerUiState
import com.draroren.librarian.ui.screens.player.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the player overflow dropdown menu shown from the navigation rail.
@Composable
private fun ColumnScope.PlayerFullMenu(
    settings: AppSettings,
    playerViewModel: PlayerViewModel,
    navController: NavController,
    playerUiState: State<PlayerUiState>,
    isSystemDarkTheme: Boolean,
    scope: CoroutineScope,
    installedSkins: List<*>,
    settingsManager: SettingsManager,
    installedThemes: List<*>
) {
    // calculated book info
    val player = playerUiState.value
    // A null bookId hides both metadata items, because the details route needs an id.
    val bookId: Int? = player.detailsBookId
    // book can be null even when bookId is set, so the alt item checks it separately.
    val book = player.playbackInfo.book

    // Read but not used by this menu
    val playerUIConfig = settings.playerUIConfiguration

    if (bookId != null) {
        // Setup the 'Show Metadata' menu item
        val onClickDetails = remember(playerViewModel, navController, bookId) {
            {
                // Every item hides the menu before acting, so the dropdown never stays open over
                // the screen or sheet it opens.
                playerViewModel.hidePlayerMenu()
                // launchSingleTop stops repeated taps from stacking copies of the details screen
                // while it is already on top.
                navController.navigate(Screen.bookDetails(bookId)) { launchSingleTop = true }
            }
        }
        DropdownMenuItem(
            text = { Text("Show Metadata") },
            onClick = onClickDetails,
            leadingIcon = {
                Icon(
                    Icons.Default.Book,
                    contentDescription = null
                )
            }
        )

        // Check for 'Show Metadata (Alt templates)' menu item
        if (book != null && book.contentPath != null && book.audioFiles.size > 1) {
            // This item is offered only for a book with a contentPath and more than one audio
            // file. Its click does the same hide-then-navigate as the plain item.
            val onClickDetailsAlt = remember(playerViewModel, navController, bookId) {
                {
                    playerViewModel.hidePlayerMenu()
                    navController.navigate(Screen.bookDetails(bookId)) { launchSingleTop = true }
                }
            }
            DropdownMenuItem(
                text = { Text("Show Metadata (Alt templates)") },
                onClick = onClickDetailsAlt,
                leadingIcon = {
                    Icon(
                        Icons.Default.BookOnline,
                        contentDescription = null
                    )
                }
            )
        }
    }

    // Undo last jump (if applicable)
    if (player.canUndoJump) {
        // The undo item exists only while the view model reports a jump that can be undone. The
        // lambda is still keyed only on the view model, because the undo target lives there.
        val onClickUndo = remember(playerViewModel) {
            {
                playerViewModel.hidePlayerMenu()
                playerViewModel.undoLastJump()
            }
        }
        DropdownMenuItem(
            text = { Text("Undo Last Jump") },
            onClick = onClickUndo,
            leadingIcon = {
                Icon(
                    Icons.Default.SettingsBackupRestore,
                    contentDescription = null
                )
            }
        )
    }

    // Setup ultra quick access items prior to settings
    val onClickBookmarks = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showBookmarks()
        }
    }
    DropdownMenuItem(
        text = { Text("Bookmarks") },
        onClick = onClickBookmarks,
        leadingIcon = {
            Icon(
                Icons.Default.Bookmark,
                contentDescription = null
            )
        }
    )
    val onClickSleep = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showSleepTimer()
        }
    }
    DropdownMenuItem(
        text = { Text("Sleep Timer") },
        onClick = onClickSleep,
        leadingIcon = {
            Icon(
                Icons.Default.Timer,
                contentDescription = null
            )
        }
    )
    val onClickSpeed = remember(playerViewModel) {
        {
            playerViewModel.hidePlayerMenu()
            playerViewModel.showSpeedSelector()
        }
    }
    DropdownMenuItem(
        text = { Text("Playback Speed") },
        onClick = onClickSpeed,
        leadingIcon = { Icon(Icons.Default.Speed, contentDescription = null) }
    )
    val onClickDarkTheme =
        remember(
            playerViewModel,
            playerUiState,
            isSystemDarkTheme
        ) {
            {
                playerViewModel.hidePlayerMenu()
                // The State object is read at click time, so the toggle uses the current value. A
                // null isDarkTheme means "follow the system", so the flip starts from the system
                // setting: with the system dark and no override, this sets false.
                playerViewModel.setDarkTheme(!(playerUiState.value.isDarkTheme ?: isSystemDarkTheme))
            }
        }
    DropdownMenuItem(
        text = { Text(if (playerUiState.value.isDarkTheme == true) "Light Theme" else "Dark Theme") },
        onClick = onClickDarkTheme,
        leadingIcon = { Icon(Icons.Default.DarkMode, contentDescription = null) }
    )

    // This divider separates quick player actions from the screens that change app-wide appearance
    // and settings.
    HorizontalDivider()
    val onClickLookAndFeel = remember(playerViewModel, navController) {
        {
            playerViewModel.hidePlayerMenu()
            navController.navigate(Screen.LookAndFeel.route)
        }
    }
    DropdownMenuItem(
        text = { Text("Look & Feel") },
        onClick = onClickLookAndFeel,
        leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
    )
    val onClickSettings = remember(playerViewModel, navController) {
        {
            playerViewModel.hidePlayerMenu()
            // Repeated taps while Settings is on top do not push another copy.
            navController.navigate(Screen.Settings.route) { launchSingleTop = true }
        }
    }
    DropdownMenuItem(
        text = { Text("Settings") },
        onClick = onClickSettings,
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
    )

    // Skin and theme chaos controls, shown only when a chaos mode is on
    val allOff: Boolean =
        settings.skinChaosMode == ChaosMode.OFF && settings.themeChaosMode == ChaosMode.OFF
    // One divider covers the whole chaos block. It appears when either mode is not OFF, and each
    // section below checks its own mode.
    if (!allOff) {
        HorizontalDivider()

        val showSkin: Boolean = settings.skinChaosMode != ChaosMode.OFF
        if (showSkin) {
            // activeSkinId is a remember key for both button lambdas, so after the active skin
            // changes they act on the skin now named in the row, not on an earlier one.
            val activeSkinId = playerUiState.value.activeSkinId
            val activeSkinName = playerUiState.value.activeSkinDisplayName
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = activeSkinName,
                    style = MaterialTheme.typography.bodySmall
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 1. Skin move up button
                    val onClickSkinOne: () -> Unit = remember(scope, settingsManager, activeSkinId) {
                        { scope.launch { settingsManager.moveSkinUp(activeSkinId) } }
                    }
                    // Unlike the other items, the move-up and remove buttons do not hide the menu,
                    // so the row stays open for repeated presses.
                    IconButton(
                        onClick = onClickSkinOne,
                        content = {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowUp,
                                contentDescription = "Move skin up"
                            )
                        }
                    )

                    // 2. Skin remove button
                    val onClickSkinTwo: () -> Unit = remember(scope, settingsManager, activeSkinId) {
                        { scope.launch { settingsManager.removeSkin(activeSkinId) } }
                    }
                    IconButton(
                        onClick = onClickSkinTwo,
                        content = {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Remove skin"
                            )
                        }
                    )
                }

            }
            // settings, book and installedSkins are keys because the lambda captures their values
            // from this composition. Without them, a shuffle would use a stale snapshot.
            val onClickSkins: () -> Unit = remember(
                playerViewModel,
                scope,
                installedSkins,
                settings,
                settingsManager,
                book
            ) {
                {
                    // The menu is hidden at once, before the shuffle starts, because the suspend
                    // call runs later in its own coroutine on scope.
                    playerViewModel.hidePlayerMenu()
                    // Skin and theme shuffles each get their own coroutine, so a slow shuffle
                    // never blocks the click handler.
                    scope.launch {
                        settingsManager.shuffleSkin(
                            installedSkins = installedSkins,
                            settings = settings,
                            book = book
                        )
                    }
                }
            }
            DropdownMenuItem(
                text = { Text("Skins...") },
                onClick = onClickSkins,
                leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
            )
        }

        val showTheme: Boolean = settings.themeChaosMode != ChaosMode.OFF
        if (showTheme) {
            val onClickThemes: () -> Unit =
                remember(
                    playerViewModel,
                    scope,
                    installedThemes,
                    settings,
                    settingsManager,
                    book
                ) {
                    {
                        playerViewModel.hidePlayerMenu()
                        scope.launch {
                            settingsManager.shuffleTheme(
                                installedThemes = installedThemes,
                                settings = settings,
                                book = book
                            )
                        }
                    }
                }
            DropdownMenuItem(
                text = { Text("Themes...") },
                onClick = onClickThemes,
                leadingIcon = { Icon(Icons.Default.Palette, contentDescription = null) }
            )
        }
    }
}

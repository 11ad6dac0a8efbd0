/*
 * Notifies the view model when this composable leaves composition; the Unit key keeps the effect
 * from restarting.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun PlayerUnloadDisposable(playerViewModel: PlayerViewModel) = DisposableEffect(Unit) {
    onDispose { playerViewModel.onPlayerUnloaded() }
}

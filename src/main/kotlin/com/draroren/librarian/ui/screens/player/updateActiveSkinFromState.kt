/*
 * Sends the id and manifest skin name of the skin held in a Compose State to the view model.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State

import com.draroren.librarian.domain.player2.InstalledSkin

internal suspend fun updateActiveSkinFromState(
    playerViewModel: PlayerViewModel,
    currentActiveSkinState: State<InstalledSkin>
) {
    // The state is read when this call runs, so the view model gets whichever skin is current at
    // that moment.
    playerViewModel.updateActiveSkin(
        currentActiveSkinState.value.id,
        currentActiveSkinState.value.manifest.skinName
    )
}

/*
 * Passes the jump lock's locked flag to the view model; a null state does nothing.
 */
package com.draroren.librarian.ui.screens.player

internal suspend fun syncJumpLock(
    jumpLockState: JumpLockState?,
    playerViewModel: PlayerViewModel
) {
    jumpLockState?.let { state ->
        playerViewModel.setJumpLocked(state.isLocked)
    }
}

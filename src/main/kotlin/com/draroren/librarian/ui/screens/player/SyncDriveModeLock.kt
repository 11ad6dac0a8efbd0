/*
 * Copies the drive-mode lock state's locked flag into the view model.
 */
package com.draroren.librarian.ui.screens.player

internal suspend fun syncDriveModeLock(
    playerViewModel: PlayerViewModel,
    driveModeLockState: JumpLockState
) {
    playerViewModel.setDriveModeLocked(driveModeLockState.isLocked)
}

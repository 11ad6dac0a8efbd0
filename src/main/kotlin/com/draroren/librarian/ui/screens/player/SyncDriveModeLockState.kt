/*
 * Brings the drive-mode lock state in line with the view model's flag, calling lock or unlock only
 * when the two differ.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.State

internal suspend fun syncDriveModeLockState(
    driveModeLockState: JumpLockState,
    uiState: State<PlayerUiState>
) {
    if (driveModeLockState.isLocked != uiState.value.isDriveModeLocked) {
        if (uiState.value.isDriveModeLocked) {
            driveModeLockState.lock()
        } else {
            driveModeLockState.unlock()
        }
    }
}

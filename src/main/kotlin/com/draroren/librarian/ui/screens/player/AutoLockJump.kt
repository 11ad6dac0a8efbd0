/*
 * Locks an unlocked jump lock after the given delay; a null state or non-positive delay skips it.
 */
package com.draroren.librarian.ui.screens.player

import kotlinx.coroutines.delay

internal suspend fun autoLockJump(
    jumpLockState: JumpLockState?,
    jumpLockAutoLockAfterMs: Long
) {
    jumpLockState ?: return

    if (jumpLockAutoLockAfterMs > 0 && !jumpLockState.isLocked) {
        delay(jumpLockAutoLockAfterMs)
        jumpLockState.lock()
    }
}

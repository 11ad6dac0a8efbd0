package com.draroren.librarian.ui.screens.player

import kotlinx.coroutines.Deferred

// The press ended before the timeout, so the hold was too short.
internal suspend fun awaitReleaseCompleted(released: Deferred<Boolean>): Boolean {
    // Whether the pointer lifted or the press was cancelled, finishing early counts as too short.
    released.await()
    return false
}

/*
 * Pairs one book's local and remote playback positions with the remote device and its update time.
 */
package com.draroren.librarian.domain.sync

data class SyncConflict(
    val bookId: Int,
    val localPositionMs: Long,
    val remotePositionMs: Long,
    val remoteDeviceId: String,
    val remoteDeviceName: String?,
    val remoteUpdatedAt: String,
)

package com.draroren.librarian.data.repository

import io.github.aakira.napier.Napier

internal suspend fun SkinRepositoryImpl.deleteSkinFromServerCatching(skinId: String): Result<Unit> = runCatching {
    Napier.i("Deleting skin from server: $skinId", tag = "SkinRepository")
    apiClient.deleteSkinFromServer(skinId).getOrThrow()

    // Also remove the local copy if it is installed; a failed check counts as not installed
    val isInstalled = isSkinInstalled(skinId).getOrElse { false }
    if (isInstalled) {
        // The server copy is already deleted here, so a local delete failure still fails the whole
        // result.
        deleteSkin(skinId).getOrThrow()
    }

    Napier.i("Skin deleted from server: $skinId", tag = "SkinRepository")
}

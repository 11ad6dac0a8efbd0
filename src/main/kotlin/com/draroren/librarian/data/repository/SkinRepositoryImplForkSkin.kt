/*
 * Forks a skin through the API client with a new name and description, returning the resulting
 * gallery skin.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.player2.GallerySkin
import io.github.aakira.napier.Napier

internal suspend fun SkinRepositoryImpl.forkSkinCatching(skinId: String, name: String, description: String): Result<GallerySkin> = runCatching {
    Napier.i("Forking skin: $skinId as '$name'", tag = "SkinRepository")
    // On failure this throws, so runCatching returns the error without the success log.
    apiClient.forkSkin(skinId, name, description).getOrThrow().also {
        Napier.i("Skin forked successfully: ${it.id}", tag = "SkinRepository")
    }
}

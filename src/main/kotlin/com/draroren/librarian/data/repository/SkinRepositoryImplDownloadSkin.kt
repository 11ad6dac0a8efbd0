/*
 * Downloads skin bytes from the store API and saves them to a temporary file, returning that
 * file's path.
 */
package com.draroren.librarian.data.repository

import io.github.aakira.napier.Napier

internal suspend fun SkinRepositoryImpl.downloadSkinCatching(skinId: String): Result<String> = runCatching {
    Napier.i("Downloading skin: $skinId", tag = "SkinRepository")
    // A failed download throws here, so nothing is saved.
    val skinBytes = skinStoreApi.downloadFreeSkin(skinId).getOrThrow()
    skinStorage.saveTempSkinFile(skinId, skinBytes).also {
        Napier.i("Skin downloaded to: $it", tag = "SkinRepository")
    }
}

/*
 * Sends a skin's new name, description and optional public flag to the API client and returns the
 * updated gallery skin, turning any thrown error into a failed Result.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.player2.GallerySkin
import io.github.aakira.napier.Napier

internal class SkinRepositoryImplUpdateSkinMetadata(
  private val skinId: String,
  private val repository: SkinRepositoryImpl,
  private val name: String,
  private val description: String,
  private val isPublic: Boolean?
) {
  suspend operator fun invoke(): Result<GallerySkin> {
    return try {
      Napier.i("Updating skin metadata: $skinId", tag = "SkinRepository")

      // getOrThrow rethrows an API failure so the catch below reports it as the same failed
      // Result.
      val updatedSkin = repository.apiClient.updateSkinMetadata(
        skinId,
        name,
        description,
        isPublic
      ).getOrThrow()

      Result.success(updatedSkin)
    } catch (e: Throwable) {
      Result.failure(e)
    }
  }
}

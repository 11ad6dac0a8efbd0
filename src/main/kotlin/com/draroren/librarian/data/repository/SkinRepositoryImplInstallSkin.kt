package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.first

internal class SkinRepositoryImplInstallSkin(
  private val skinFilePath: String,
  private val repository: SkinRepositoryImpl
) {
  suspend operator fun invoke(): Result<InstalledSkin> {
    return try {
      Napier.i("Installing skin from: $skinFilePath", tag = "SkinRepository")

      // Extract skin ID from file path
      val skinId = skinFilePath.substringAfterLast("/").substringBeforeLast(".")

      // Install skin from file path
      // A failed install throws here, so nothing is loaded or extracted.
      repository.skinStorage.installSkin(skinFilePath, skinId).getOrThrow()

      // Load the installed skin archive and extract it into the skin's directory
      val skinBytes = repository.skinStorage.loadSkin(skinId).getOrThrow()
      repository.zipUtils.extractZip(skinBytes, repository.skinStorage.getSkinPath(skinId))
        .getOrThrow()

      // Refresh installed skins list
      repository.skinManager.loadInstalledSkins()
      // Prefers the entry from the refreshed list; if the skin is absent, one is built from its
      // manifest with the current time, and a manifest failure also ends in Result.failure.
      val installedSkin = repository.skinManager.installedSkins.first()
        .firstOrNull { it.id == skinId }
        ?: repository.skinManager.getSkinManifest(skinId).map { manifest ->
          InstalledSkin(
            skinId,
            manifest,
            repository.skinStorage.getSkinPath(skinId),
            PlatformTime.currentTimeMillis(),
            false,
            false
          )
        }.getOrThrow()

      Napier.i("Skin installed: ${installedSkin.manifest.skinName}", tag = "SkinRepository")
      Result.success(installedSkin)
    } catch (e: Throwable) {
      Result.failure(e)
    }
  }
}

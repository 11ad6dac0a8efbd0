package com.draroren.librarian.domain.player2

import java.util.concurrent.CancellationException

/**
 * Extracts the built-in skin [skinId] into the built-in skins directory and returns its path.
 *
 * Cancellation is rethrown; any other exception is returned as a failed [Result].
 */
internal suspend fun BuiltInSkins.ensureSkinExtracted(
  skinId: String,
  skinStorage: SkinStorage,
  zipUtils: ZipUtils,
): Result<String> {
  return try {
    val asset = getAssetForSkin(skinId) ?: throw IllegalArgumentException("Unknown built-in skin: $skinId")
    val cacheDir = skinStorage.getBuiltInSkinsPath()
    val extractedPath = "$cacheDir/$skinId"
    Result.success(ensureZipExtractedWithChecksum(skinId, asset, extractedPath, zipUtils))
  } catch (e: CancellationException) {
    // Must come before the generic catch. CancellationException is an Exception, so catching it
    // there would turn coroutine cancellation into a failed Result.
    throw e
  } catch (e: Exception) {
    Result.failure(e)
  }
}

/*
 * Builds an InstalledSkin for one built-in skin by extracting it through ensureSkinExtracted, then
 * reading its manifest from the extracted directory, falling back to loadManifest. Any failure
 * yields null; cancellation is rethrown.
 */
package com.draroren.librarian.domain.player2

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

internal suspend fun BuiltInSkins.getSingleBuiltInSkin(
  skinKey: String,
  skinStorage: SkinStorage,
  zipUtils: ZipUtils,
): InstalledSkin? {
  return try {
    val baseDir = skinStorage.getBuiltInSkinsPath()
    // Must match the path ensureSkinExtracted builds, because the manifest is read from this
    // directory and installPath points at it.
    val extractedPath = "$baseDir/$skinKey"

    // Extraction must succeed before the manifest is read from disk; a failed Result is logged and
    // returns null instead of throwing.
    val extractResult = ensureSkinExtracted(skinKey, skinStorage, zipUtils)
    if (extractResult.isFailure) {
      Napier.w(
        "Failed to extract single skin $skinKey: ${extractResult.exceptionOrNull()?.message}",
        tag = "BuiltInSkins",
      )
      return null
    }

    val fsManifest =
      runCatching {
        // A missing manifest.json gives null without a warning, so the fallback runs silently; a
        // file that is present but fails to decode is logged first.
        val mf = getPlatformFile(getPlatformFile(extractedPath), "manifest.json")
        if (mf.exists()) {
          json.decodeFromString(
            SkinManifest.serializer(),
            preprocessSkinManifestJson(mf.readText(), json),
          )
        } else {
          null
        }
      }.onFailure { e ->
        Napier.w("Failed filesystem manifest load for $skinKey: ${e.message}", tag = "BuiltInSkins")
      }.getOrNull()

    // Fall back to the manifest inside the ZIP when the extracted one is missing or unreadable
    val manifest =
      fsManifest
        ?: loadManifest(skinKey).getOrNull()
        ?: run {
          Napier.w("Failed to load manifest for single skin: $skinKey (ZIP and FS)", tag = "BuiltInSkins")
          null
        }

    if (manifest == null) return null

    // The id gets a builtin- prefix, so key retro becomes builtin-retro; installedAt is fixed at
    // 0.
    InstalledSkin(
      id = "builtin-$skinKey",
      manifest = manifest,
      installPath = extractedPath,
      installedAt = 0,
      isIncompatible = false,
      isBuiltIn = true,
    )
  } catch (e: CancellationException) {
    // Rethrown so the generic catch below does not swallow coroutine cancellation.
    throw e
  } catch (e: Exception) {
    Napier.w("Error loading single skin $skinKey: ${e.message}", tag = "BuiltInSkins")
    null
  }
}

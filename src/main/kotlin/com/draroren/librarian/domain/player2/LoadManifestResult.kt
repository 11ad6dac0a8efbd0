package com.draroren.librarian.domain.player2

import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a skin manifest from a skin's zip file.
 *
 * Some zips may use different casing for the manifest file name. This helper
 * logs the zip entries and then attempts a few common variants.
 *
 * @param skinId The ID of the skin whose manifest is to be loaded.
 * @return [Result.success] when the manifest loads, containing the parsed [SkinManifest].
 *         [Result.failure] when the zip cannot be loaded, no manifest entry can be read, or parsing fails.
 */
suspend fun CoroutineScope.loadManifestResult(skinId: String): Result<SkinManifest> = runCatching {
    // Check cache first - avoid re-extracting ZIP for repeated manifest loads
    BuiltInSkins.manifestCache[skinId]?.let { cached ->
        return@runCatching cached
    }

    // getOrThrow inside runCatching turns a failed zip load into this function's failure result.
    val zipBytes = BuiltInSkins.loadSkinZip(skinId).getOrThrow()

    // Log entries to help diagnose casing differences of the manifest file name
    runCatching {
        // Listing is diagnostic only; its failures are swallowed here so they never abort the
        // load.
        BuiltInSkins.zipUtils.listFilesInZip(zipBytes).getOrNull()
    }.onSuccess { entries ->
        if (entries != null) {
            Napier.w("ZIP entries for $skinId: ${entries.joinToString()}", tag = "BuiltInSkins")
        }
    }

    // Try common manifest file name variations
    val candidates = listOf("manifest.json", "Manifest.json", "MANIFEST.json")
    val manifestBytes = run {
        var bytes: ByteArray? = null
        var lastError: Throwable? = null
        // The first name that reads successfully wins. Otherwise only the last read error is kept.
        for (name in candidates) {
            val result = BuiltInSkins.zipUtils.readFileFromZip(zipBytes, name)
            if (result.isSuccess) {
                bytes = result.getOrNull()
                Napier.d("Loaded manifest from $name for $skinId", tag = "BuiltInSkins")
                break
            }
            lastError = result.exceptionOrNull()
        }
        // When no candidate reads, this rethrows the last read error. NoSuchElementException is
        // only a fallback when no error was recorded.
        bytes ?: throw (lastError ?: NoSuchElementException("manifest.json not found in zip"))
    }

    val raw = manifestBytes.decodeToString()
    val jsonText = preprocessSkinManifestJson(raw, BuiltInSkins.json)
    val manifest = BuiltInSkins.json.decodeFromString(SkinManifest.serializer(), jsonText)

    // Cache the manifest for future use
    BuiltInSkins.manifestCache[skinId] = manifest

    // The cache is written only after a successful decode, so any failure leaves it untouched and
    // the next call retries.
    return@runCatching manifest
}

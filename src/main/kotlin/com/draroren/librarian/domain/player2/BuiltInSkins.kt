/*
 * Keeps an index of bundled skins read from a JSON resource, and uses it to load each skin's ZIP
 * and manifest, extract ZIPs into skin storage and list extracted skins as InstalledSkin values.
 * preloadManifestIndex fills manifestMap once; getAssetForSkin and the extraction and listing
 * functions call it first, but getBuiltInSkinIds, builtInKeyFromSkinId and isBuiltIn only read the
 * current map, so before the first preload they see an empty index. Extraction writes a .checksum
 * file and then a marker file into the skin directory, and areAllSkinsExtracted and
 * getAllBuiltInSkins trust a skin only when these are present. Parsed manifests are kept in
 * manifestCache, keyed by the id passed to loadManifest, and fallbackManifest reads its "default"
 * entry.
 */
package com.draroren.librarian.domain.player2

import io.github.aakira.napier.Napier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import jalsatia.composeapp.generated.resources.Res

object BuiltInSkins {

    private const val ZIP_SIZE_MARKER_NAME = ".zip_size"
    /**
     * Name of the empty marker file that ensureZipExtractedWithChecksum creates only after a ZIP
     * has been extracted and its checksum written; a directory without it is treated as not
     * extracted.
     */
    private const val EXTRACTION_MARKER_NAME = ".extracted_v3"

    internal val json = Json {
        // Keys the data classes do not declare are skipped instead of failing decoding, both in
        // the skin index and in every skin manifest parsed here.
        ignoreUnknownKeys = true
    }

    internal val zipUtils = ZipUtils()

    private val manifestLoadMutex = Mutex()
    /**
     * Maps the raw index keys, without the "builtin-" prefix, to their assets; it stays empty
     * until preloadManifestIndex has run.
     */
    private val manifestMap = MutableStateFlow<Map<String, BuiltInSkinAsset>>(emptyMap())
    private val _manifestReady = MutableStateFlow(false)
    val manifestReady: StateFlow<Boolean> = _manifestReady.asStateFlow()
    /**
     * Plain mutable map with no locking, written by loadManifest from Dispatchers.Default.
     */
    internal val manifestCache = mutableMapOf<String, SkinManifest>()

    fun getBuiltInSkinIds(): Set<String> = manifestMap.value.keys

    fun defaultSkinId(): String = "builtin-default"

    /**
     * Double-checked load: the unlocked check makes later calls cheap, and the check inside the
     * lock stops a second coroutine that waited on the mutex from loading again. The ready flag is
     * set even when loadManifestIndex returns an empty map after a failure, so a failed load is
     * not retried in this process.
     */
    suspend fun preloadManifestIndex() {
        if (_manifestReady.value) return
        manifestLoadMutex.withLock {
            if (_manifestReady.value) return
            manifestMap.value = loadManifestIndex()
            _manifestReady.value = true
        }
    }

    internal data class BuiltInSkinAsset(
        val sourceDir: String,
        val fileName: String,
        val checksum: String,
    )

    /**
     * Every top-level key of the index JSON becomes a skin id, and its value must be an object; a
     * missing "file" field, or a value that is not an object, throws and the whole index becomes
     * empty.
     */
    private suspend fun loadManifestIndex(): Map<String, BuiltInSkinAsset> =
        try {
            // Try the current resource path first, then the legacy locations
            val manifestBytes = runCatching { Res.readBytes("files/skins-manifest.json") }
                .recoverCatching {
                    Napier.w(
                        "Legacy manifest path detected; falling back to files/skins/skins-manifest.json",
                        null,
                        "BuiltInSkins",
                    )
                    Res.readBytes("files/skins/skins-manifest.json")
                }
                .recoverCatching {
                    Napier.w(
                        "Legacy manifest path detected; falling back to skins-manifest.json",
                        null,
                        "BuiltInSkins",
                    )
                    Res.readBytes("skins-manifest.json")
                }
                .recoverCatching {
                    Napier.d("Trying files/skins-manifest.json", null, "BuiltInSkins")
                    Res.readBytes("files/skins-manifest.json")
                }
                .getOrThrow()
            val manifestJson = manifestBytes.decodeToString()
            val jsonElement = json.decodeFromString<JsonObject>(manifestJson)
            buildMap {
                jsonElement.forEach { (skinId, element) ->
                    val obj = element.jsonObject
                    put(
                        skinId,
                        BuiltInSkinAsset(
                            sourceDir = obj["sourceDir"]?.jsonPrimitive?.content ?: "",
                            fileName = obj["file"]?.jsonPrimitive?.content
                                ?: error("Missing file entry for built-in skin $skinId"),
                            checksum = obj["checksum"]?.jsonPrimitive?.content ?: "",
                        ),
                    )
                }
            }
        } catch (error: Throwable) {
            // Cancellation is passed on so that a cancelled coroutine is not logged and answered
            // with an empty index like a real failure.
            if (error is CancellationException) throw error
            Napier.e("Failed to load built-in skin manifest: ${error.message}", error, "BuiltInSkins")
            emptyMap()
        }

    /**
     * Expects a raw index key such as "retro", not "builtin-retro"; a prefixed id finds nothing
     * and returns null.
     */
    internal suspend fun getAssetForSkin(skinId: String): BuiltInSkinAsset? {
        preloadManifestIndex()
        return manifestMap.value[skinId]
    }

    /**
     * Load a built-in skin ZIP file from compose resources
     */
    suspend fun loadSkinZip(skinId: String): Result<ByteArray> = runCatching {
        val asset = getAssetForSkin(skinId)
            ?: throw IllegalArgumentException("Unknown built-in skin: $skinId")
        // Reads from the files/skins directory first and, on any failure, from skins; if both
        // fail, the second error becomes the Result's failure, as does an unknown skin id.
        val zipPath = "files/skins/${asset.fileName}"
        runCatching { Res.readBytes(zipPath) }
            .getOrElse { primaryError ->
                val legacyPath = "skins/${asset.fileName}"
                Napier.w("Legacy zip path detected for $skinId; falling back to $legacyPath", null, "BuiltInSkins")
                Res.readBytes(legacyPath)
            }
    }

    /**
     * Load manifest for a built-in skin without extracting the ZIP
     * Uses in-memory caching for faster subsequent access
     */
    suspend fun loadManifest(skinId: String): Result<SkinManifest> = withContext(Dispatchers.Default) {
        // Check cache first
        manifestCache[skinId]?.let { cachedManifest ->
            return@withContext Result.success(cachedManifest)
        }

        runCatching {
            // Strips the prefix only when the rest is "default" or an index key, so
            // "builtin-retro" becomes "retro" once the index has it but stays unchanged otherwise,
            // which then fails the resource lookup below.
            val normalizedSkinId = if (skinId.startsWith("builtin-")) {
                builtInKeyFromSkinId(skinId) ?: skinId
            } else {
                skinId
            }

            Napier.d("ðŸ“– MANIFEST_LOAD: Starting manifest load for $skinId")
            // Any error while reading or parsing the copy in storage is only logged here, so
            // control always moves on to the bundled resources.
            try {
                val skinStorage = SkinStorageImpl()
                val builtInPath = skinStorage.getBuiltInSkinsPath()
                val manifestPath = "$builtInPath/$normalizedSkinId/manifest.json"

                val file = getPlatformFile(manifestPath)
                if (file.exists()) {
                    Napier.d("ðŸ“– MANIFEST_LOAD: Reading manifest from storage...")
                    val content = file.readText()
                    Napier.d("ðŸ“– MANIFEST_LOAD: Manifest read complete")

                    try {
                        Napier.d("ðŸ“– MANIFEST_LOAD: Starting JSON parsing...")
                        val preprocessed = preprocessSkinManifestJson(content, json)
                        val manifest = json.decodeFromString(SkinManifest.serializer(), preprocessed)
                        val defaultProvidedManifest = applyDefaultSpatialProvider(manifest)
                        Napier.d("ðŸ“– MANIFEST_LOAD: JSON parsing complete")
                        Napier.d("ðŸ“– MANIFEST_LOAD: Manifest load complete for $skinId")
                        // The cache key is the id as passed, not the normalized one, so
                        // "builtin-retro" and "retro" are cached as separate entries.
                        manifestCache[skinId] = defaultProvidedManifest
                        return@runCatching defaultProvidedManifest
                    } catch (e: Exception) {
                        Napier.d("ðŸ“– MANIFEST_LOAD: JSON parsing FAILED")
                        Napier.d("ðŸ“– MANIFEST_LOAD: Manifest load failed for $skinId")
                        Napier.e("Error decoding manifest for $skinId: ${e.message}", e, "BuiltInSkins")
                        Napier.d("Manifest content preview:", null, "BuiltInSkins")
                        // Check whether the analytics field is present
                        try {
                            val testJson = json.parseToJsonElement(content)
                            if (testJson is kotlinx.serialization.json.JsonObject && testJson.containsKey("analytics")) {
                                Napier.d("Analytics field present", null, "BuiltInSkins")
                            }
                        } catch (testE: Exception) {
                            Napier.e("JSON test parse error: ${testE.message}", testE, "BuiltInSkins")
                        }
                        // Re-throw to be caught by outer catch
                        throw e
                    }
                }
                Napier.d("BuiltInSkins: Manifest file not found for $skinId at path: $manifestPath")
            } catch (e: Exception) {
                Napier.w("Failed to load manifest from storage for $normalizedSkinId: ${e.message}", null, "BuiltInSkins")
            }

            // Fallback to compose resources
            val asset = getAssetForSkin(normalizedSkinId)
                ?: throw Exception("Unknown built-in skin: $skinId")

            // Bundled manifests are looked up under skins/<sourceDir> first and
            // files/skins/<sourceDir> second, the reverse of the ZIP lookup order.
            val manifestFileName = "skins/${asset.sourceDir}/manifest.json"
            val manifestBytes = runCatching { Res.readBytes(manifestFileName) }
                .getOrElse { primaryError ->
                    val legacyPath = "files/skins/${asset.sourceDir}/manifest.json"
                    Napier.w(
                        "Legacy manifest path detected for $skinId; falling back to $legacyPath",
                        null,
                        "BuiltInSkins",
                    )
                    Res.readBytes(legacyPath)
                }

            try {
                val preprocessed = preprocessSkinManifestJson(manifestBytes.decodeToString(), json)
                val manifest = json.decodeFromString<SkinManifest>(preprocessed)
                val defaultProvidedManifest = applyDefaultSpatialProvider(manifest)
                manifestCache[skinId] = defaultProvidedManifest
                defaultProvidedManifest
            } catch (e: Exception) {
                Napier.e("Error decoding manifest for $skinId from compose resources: ${e.message}", e, "BuiltInSkins")
                throw e
            }
        }
    }

    /**
     * Returns the key without its prefix, or null. For example, "builtin-default" always gives
     * "default", "builtin-retro" gives "retro" only if the loaded index holds "retro", and "retro"
     * or null gives null.
     */
    internal fun builtInKeyFromSkinId(skinId: String?): String? =
        skinId
            ?.takeIf { it.startsWith("builtin-") }
            ?.removePrefix("builtin-")
            ?.takeIf { it == "default" || manifestMap.value.containsKey(it) }

    /**
     * Ensure a built-in skin ZIP is extracted and ready for use
     * Returns the path to the extracted skin directory
     */
    suspend fun ensureSkinExtracted(
        skinId: String,
        skinStorage: SkinStorage,
        zipUtils: ZipUtils,
    ): Result<String> = withContext(Dispatchers.Default) {
        runCatching {
            Napier.d("ðŸ”§ ZIP_EXTRACT: Starting ZIP extraction for $skinId")
            val asset = getAssetForSkin(skinId)
                ?: throw Exception("Unknown built-in skin: $skinId")

            // skinId is used both as the index key and as the directory name, so callers must pass
            // the unprefixed key.
            val extractedPath = "${skinStorage.getBuiltInSkinsPath()}/$skinId"

            if (!getPlatformFile(extractedPath).exists()) {
                Napier.d("ðŸ”§ ZIP_EXTRACT: Completed ZIP extraction for $skinId (new extraction)")
                ensureZipExtractedWithChecksum(skinId, asset, extractedPath, zipUtils)
            } else {
                // An existing directory is redone if a ZIP file sits next to it and its size
                // differs from the ".zip_size" marker (a missing or unparsable marker also counts
                // as different), or if its recorded checksum is not the index's, as after an
                // update of the bundled skin.
                val zipFile = getPlatformFile("${skinStorage.getBuiltInSkinsPath()}/$skinId.zip")
                val sizeMarkerFile = getPlatformFile("$extractedPath/.zip_size")
                val storedSizeText = if (sizeMarkerFile.exists()) sizeMarkerFile.readText().trim() else null
                val storedSize = storedSizeText?.toLongOrNull()
                val currentSize = if (zipFile.exists()) zipFile.size() else null

                val recordedChecksum = getPlatformFile("$extractedPath/.checksum").takeIf { it.exists() }?.readText()?.trim()
                // && binds tighter than ||, so this reads as (ZIP present, size known and
                // different from the stored size) or checksum mismatch. For example, a stored size
                // of 1024 against a 2048-byte ZIP, or a recorded "a1" against an index checksum
                // "b2", each take this branch. ensureZipExtractedWithChecksum then makes its own
                // check and returns early if the marker, checksum and manifest all match.
                if (zipFile.exists() && currentSize != null && storedSize != currentSize || recordedChecksum != asset.checksum) {
                    ensureZipExtractedWithChecksum(skinId, asset, extractedPath, zipUtils)
                } else {
                    Napier.d("ðŸ”§ ZIP_EXTRACT: Skipped ZIP extraction for $skinId (already extracted)")
                    extractedPath
                }
            }
        }.onFailure { error ->
            Napier.e("ðŸ”§ ZIP_EXTRACT: Failed ZIP extraction for $skinId: ${error.message}", error)
        }
    }

    /**
     * Check if all built-in skins are already extracted and ready to use
     */
    suspend fun areAllSkinsExtracted(skinStorage: SkinStorage): Boolean {
        val builtInPath = skinStorage.getBuiltInSkinsPath()
        preloadManifestIndex()
        // all over an empty index yields true. Inside the inline lambda, return false leaves the
        // whole function at once.
        return getBuiltInSkinIds().all { skinId ->
            val asset = manifestMap.value[skinId] ?: return false
            val extractedPath = "$builtInPath/$skinId"
            val file = getPlatformFile(extractedPath)
            val markerFile = getPlatformFile(file, EXTRACTION_MARKER_NAME)
            val checksumFile = getPlatformFile(file, ".checksum")
            val extractedChecksum = if (checksumFile.exists()) checksumFile.readText().trim() else null

            // A skin counts as ready only if the marker exists and the recorded checksum equals
            // the index checksum; a directory with a changed checksum needs extraction again.
            markerFile.exists() && extractedChecksum == asset.checksum
        }
    }

    /**
     * Get a single built-in skin quickly without processing all skins
     */
    suspend fun getSingleBuiltInSkin(
        skinKey: String,
        skinStorage: SkinStorage,
        zipUtils: ZipUtils,
    ): InstalledSkin = withContext(Dispatchers.Default) {
        Napier.d("ðŸ”§ BUILTIN_SKINS: Loading single built-in skin: $skinKey")
        val skinId = "builtin-$skinKey"

        try {
            val manifestResult = loadManifest(skinKey)
            if (manifestResult.isSuccess) {
                InstalledSkin(
                    id = skinId,
                    manifest = manifestResult.getOrNull()!!,
                    installPath = "${skinStorage.getBuiltInSkinsPath()}/$skinKey",
                    installedAt = 0L,
                    isDevelopment = false,
                    isBuiltIn = true,
                )
            } else {
                Napier.e("ðŸ”§ BUILTIN_SKINS: Failed to load manifest for $skinKey")
                // This exception is caught by the surrounding catch and wrapped once more, so the
                // final message nests both texts.
                throw Exception("Failed to load manifest: ${manifestResult.exceptionOrNull()}")
            }
        } catch (e: Exception) {
            Napier.e("ðŸ”§ BUILTIN_SKINS: Failed to load built-in skin $skinKey: ${e.message}")
            throw Exception("Built-in skin $skinKey not available: ${e.message}")
        }
    }

    /**
     * Get all built-in skins as InstalledSkin objects
     * Only loads manifests from already extracted directories
     */
    suspend fun getAllBuiltInSkins(
        skinStorage: SkinStorage,
        zipUtils: ZipUtils,
        eagerExtractSkins: Set<String> = emptySet(),
    ): List<InstalledSkin> {
        preloadManifestIndex()
        val builtInPath = skinStorage.getBuiltInSkinsPath()
        Napier.d("BuiltInSkins: Building skin list from extracted directories in $builtInPath")

        // Extract the requested skins eagerly
        if (eagerExtractSkins.isNotEmpty()) {
            Napier.d("BuiltInSkins: Eagerly extracting ${eagerExtractSkins.size} skins")
            eagerExtractSkins.forEach { skinId ->
                ensureSkinExtracted(skinId, skinStorage, zipUtils)
            }
        }

        // Skins are dropped silently when the marker or manifest.json is missing or parsing fails,
        // so the list may be shorter than the index. Unlike loadManifest, these manifests are not
        // cached.
        return getBuiltInSkinIds().mapNotNull { skinId ->
            try {
                // Check if skin is extracted using the marker file
                val extractedPath = "$builtInPath/$skinId"
                val extractedDir = getPlatformFile(extractedPath)
                val markerFile = getPlatformFile(extractedDir, EXTRACTION_MARKER_NAME)

                if (!markerFile.exists()) {
                    Napier.d("BuiltInSkins: Skipping $skinId (not extracted)")
                    return@mapNotNull null
                }

                // Load manifest from extracted directory
                val manifestFile = getPlatformFile(extractedDir, "manifest.json")
                if (!manifestFile.exists()) {
                    Napier.d("BuiltInSkins: Skipping $skinId (no manifest in extracted directory)")
                    return@mapNotNull null
                }

                val manifestJson = manifestFile.readText()
                val preprocessed = preprocessSkinManifestJson(manifestJson, json)
                val manifest = json.decodeFromString<SkinManifest>(preprocessed)

                InstalledSkin(
                    id = "builtin-$skinId",
                    manifest = manifest,
                    installPath = extractedPath,
                    installedAt = 0L, // Built-in skins don't have install time
                    isDevelopment = false,
                    isBuiltIn = true,
                )
            } catch (e: Exception) {
                Napier.w("BuiltInSkins: Error loading $skinId from extracted directory: ${e.message}")
                null
            }
        }.also { skins ->
            Napier.d("BuiltInSkins: Loaded ${skins.size} skins from extracted directories")
        }
    }

    /**
     * Check if a skin ID is for a built-in skin
     */
    fun isBuiltIn(skinId: String): Boolean = builtInKeyFromSkinId(skinId) != null

    /**
     * Ensure ZIP is extracted and checksum/marker updated.
     */
    internal suspend fun ensureZipExtractedWithChecksum(
        skinId: String,
        asset: BuiltInSkinAsset,
        extractedPath: String,
        zipUtils: ZipUtils,
    ): String {
        Napier.d("BuiltInSkins: ensureZipExtractedWithChecksum called for $skinId")
        Napier.d("BuiltInSkins: extractedPath = $extractedPath")

        val extractedDir = getPlatformFile(extractedPath)
        val markerFile = getPlatformFile(extractedDir, EXTRACTION_MARKER_NAME)
        val checksumFile = getPlatformFile(extractedDir, ".checksum")
        val extractedChecksum = if (checksumFile.exists()) {
            checksumFile.readText().trim()
        } else {
            null
        }

        val manifestFile = getPlatformFile(extractedDir, "manifest.json")
        val filesExist = manifestFile.exists()

        // Extraction happens if any of three holds: no marker, a recorded checksum different from
        // the index (including none recorded), or no manifest.json in the directory.
        val needsExtraction = !markerFile.exists() ||
            extractedChecksum != asset.checksum ||
            !filesExist

        Napier.d("BuiltInSkins: shouldReextract = $needsExtraction (marker exists: ${markerFile.exists()}, recorded checksum: $extractedChecksum, current checksum: ${asset.checksum}, files exist: $filesExist)")

        if (!needsExtraction) {
            Napier.d("BuiltInSkins: Skipping extraction, already extracted")
            return extractedPath
        }

        // The ZIP is loaded before anything is deleted, so an unreadable ZIP throws and leaves the
        // old directory in place.
        val zipBytes = loadSkinZip(skinId).getOrThrow()
        Napier.d("BuiltInSkins: Starting extraction for $skinId")
        Napier.d("(Re)extracting built-in skin: $skinId (checksum change: ${extractedChecksum ?: "none"} -> ${asset.checksum})", tag = "BuiltInSkins")

        if (extractedDir.exists()) {
            Napier.d("BuiltInSkins: Deleting existing directory: $extractedPath")
            // Removing the old directory first keeps files from a previous version out of the new
            // extraction.
            extractedDir.deleteRecursively()
        }

        Napier.d("BuiltInSkins: Creating directory: $extractedPath")
        extractedDir.mkdirs()

        Napier.d("BuiltInSkins: Calling zipUtils.extractZip...")
        val result = zipUtils.extractZip(zipBytes, extractedPath)
        if (result.isSuccess) {
            Napier.d("BuiltInSkins: ZIP extraction succeeded")
        } else {
            Napier.e("BuiltInSkins: ZIP extraction FAILED: ${result.exceptionOrNull()?.message}")
            // Throws the extraction error, so neither the checksum nor the marker is written and
            // the next call tries again.
            result.getOrThrow()
        }

        // Update checksum file after successful extraction
        checksumFile.writeText(asset.checksum)
        try {
            markerFile.createNewFile()
        } catch (error: Exception) {
            // A missing marker is only logged: the extracted path is still returned, but
            // areAllSkinsExtracted and getAllBuiltInSkins will treat the skin as not extracted,
            // and the next ensure call extracts it again.
            Napier.w("Failed to create marker file for $skinId: ${error.message}", tag = "BuiltInSkins")
        }
        return extractedPath
    }

    /**
     * Built in code with empty layouts, so it is available even when no manifest could be read.
     */
    private val minimalFallbackManifest = SkinManifest(
        version = "1.0.0",
        skinName = "Librarian Classic",
        description = "Classic Librarian player layout",
        layout = SkinLayouts(emptyList(), emptyList()),
    )

    val fallbackManifest: SkinManifest
        get() = manifestCache["default"] ?: minimalFallbackManifest

    /**
     * The manifest schema carries no spatial provider of its own, so there is no default to fill
     * in and the manifest is returned as it is.
     */
    private fun applyDefaultSpatialProvider(manifest: SkinManifest): SkinManifest = manifest
}

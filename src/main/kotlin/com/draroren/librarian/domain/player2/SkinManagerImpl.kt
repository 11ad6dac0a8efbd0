/*
 * Keeps the skin catalogue in an in-memory state flow, with SkinStorage holding package bytes and
 * extracted folders and ZipUtils handling archive work. Construction starts a background load that
 * fills the list with the built-in skins, followed by each stored skin whose manifest decodes, and
 * raises a loaded flag whether that load succeeds or fails. Import, create, getActiveSkin and
 * setActiveSkin wait for that load before reading or changing the list; the other operations do
 * not wait. Import, create, save, delete and activate report failure through Result and change the
 * list only after their storage steps succeed.
 */
package com.draroren.librarian.domain.player2

import com.draroren.librarian.util.PlatformTime

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Implementation of SkinManager using SkinStorage and ZipUtils.
 */
class SkinManagerImpl(
    private val skinStorage: SkinStorage,
    private val zipUtils: ZipUtils
) : SkinManager {

    private val _installedSkins = MutableStateFlow<List<InstalledSkin>>(emptyList())
    /**
     * Set in the finally block, so it becomes true even when the initial load throws; this lets
     * callers tell an empty catalogue from one that is not loaded yet.
     */
    private val _installedSkinsLoaded = MutableStateFlow(false)
    override val installedSkinsLoaded = _installedSkinsLoaded.asStateFlow()
    /**
     * Unknown manifest fields are ignored instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val initScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Runs once at construction on the Default dispatcher. The initial load replaces the whole
     * list, so methods that append to it join this job first; otherwise the load could overwrite a
     * skin they had just added.
     */
    private val initJob: Job = initScope.launch {
        try {
            loadInstalledSkins()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a load failure.
            throw e
        } catch (e: Exception) {
            Napier.e("Failed to load installed skins on init", e, tag = "SkinManagerImpl")
        } finally {
            _installedSkinsLoaded.value = true
        }
    }
    private val installedSkinsFlow: StateFlow<List<InstalledSkin>> = _installedSkins.asStateFlow()

    override val installedSkins: Flow<List<InstalledSkin>> = installedSkinsFlow

    /**
     * Rebuilds the list from scratch. Stored skins whose manifest fails to load are silently
     * dropped, every stored skin comes back inactive, and installedAt is set to the load time.
     */
    override suspend fun loadInstalledSkins() {
        val skinIds = skinStorage.listInstalledSkins()
        // The extracted built-in skins come first; deleteSkin refuses them by isBuiltIn.
        val builtInSkins = BuiltInSkins.getAllBuiltInSkins(skinStorage, zipUtils)
        val skins = builtInSkins + skinIds.mapNotNull { skinId ->
            val manifest = getSkinManifest(skinId).getOrNull() ?: return@mapNotNull null
            InstalledSkin(
                id = skinId,
                manifest = manifest,
                installPath = skinStorage.getSkinPath(skinId),
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false
            )
        }
        _installedSkins.value = skins
    }

    override suspend fun importSkin(skinData: ByteArray): Result<InstalledSkin> {
        // Waits for the initial load so that the appended skin survives it.
        initJob.join()
        return runCatching {
            // A thrown validation error becomes a failed Result, and an invalid report becomes an
            // IllegalArgumentException that joins all the error messages.
            val validationResult = validateSkin(skinData).getOrThrow()
            require(validationResult.isValid) {
                "Validation failed: ${validationResult.errors.joinToString { it.message }}"
            }

            // The manifest is decoded again here because validateSkin returns only its report.
            val manifestBytes = zipUtils.readFileFromZip(skinData, "manifest.json").getOrThrow()
            val manifest = json.decodeFromString(
                SkinManifest.serializer(),
                preprocessSkinManifestJson(manifestBytes.decodeToString(), json)
            )

            val skinId = generateUniqueId()
            // The raw package is stored before extraction, and the list is updated only after both
            // steps succeed.
            skinStorage.saveSkin(skinId, skinData).getOrThrow()

            val skinPath = skinStorage.getSkinPath(skinId)
            zipUtils.extractZip(skinData, skinPath).getOrThrow()

            val installedSkin = InstalledSkin(
                id = skinId,
                manifest = manifest,
                installPath = skinPath,
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false
            )

            // update performs an atomic read-modify-write, so concurrent appends are not lost.
            _installedSkins.update { it + installedSkin }
            installedSkin
        }
    }

    override suspend fun exportSkin(skinId: String): Result<ByteArray> {
        // Returns the stored package bytes unchanged, without checking the in-memory list.
        return skinStorage.loadSkin(skinId)
    }

    override suspend fun createUserSkin(
        source: InstalledSkin?,
        workingTitle: String,
        author: String?
    ): Result<InstalledSkin> {
        initJob.join()
        return runCatching {
            // For example, "My Skin!" becomes the slug "my-skin", which gives an id such as
            // "user-my-skin-3fa2c1".
            val skinId = generateUserSkinId(workingTitle)
            val skinPath = skinStorage.getSkinPath(skinId)

            // With no source, the starter manifest keeps its own author unless one is given. With
            // a source, the author is replaced even when null.
            val manifest = if (source == null) {
                StarterSkinFactory.create(workingTitle).let { starter ->
                    if (author != null) starter.copy(author = author) else starter
                }
            } else {
                // Copies the source folder into the new path through an in-memory archive, leaving
                // out the files that isExcludedFromFork flags.
                val sourceZip = zipUtils.createZip(
                    source.installPath,
                    SkinPackageFiles::isExcludedFromFork
                ).getOrThrow()
                zipUtils.extractZip(sourceZip, skinPath).getOrThrow()
                source.manifest.copy(
                    skinName = workingTitle,
                    author = author
                )
            }

            val serialized = SkinSerializer.toJson(manifest)
            // The manifest is written into the folder before repacking, so the new package
            // contains it.
            skinStorage.writeSkinFile(skinId, "manifest.json", serialized.encodeToByteArray())
                .getOrThrow()

            // The package is rebuilt from the folder without the files that isInternalFile flags,
            // so exportSkin and getSkinManifest see the updated content.
            val packageBytes = zipUtils.createZip(
                skinPath,
                SkinPackageFiles::isInternalFile
            ).getOrThrow()
            skinStorage.saveSkin(skinId, packageBytes).getOrThrow()

            val installedSkin = InstalledSkin(
                id = skinId,
                manifest = manifest,
                installPath = skinPath,
                installedAt = PlatformTime.currentTimeMillis(),
                isActive = false,
                isBuiltIn = false
            )

            _installedSkins.update { it + installedSkin }
            installedSkin
        }
    }

    override suspend fun saveSkinManifest(
        skinId: String,
        manifest: SkinManifest
    ): Result<Unit> {
        // Uses the same write-then-repack steps as createUserSkin. If the id is not in the list,
        // storage is still written and the list stays unchanged.
        return runCatching {
            val skinPath = skinStorage.getSkinPath(skinId)
            val serialized = SkinSerializer.toJson(manifest)
            skinStorage.writeSkinFile(skinId, "manifest.json", serialized.encodeToByteArray())
                .getOrThrow()

            val packageBytes = zipUtils.createZip(
                skinPath,
                SkinPackageFiles::isInternalFile
            ).getOrThrow()
            skinStorage.saveSkin(skinId, packageBytes).getOrThrow()

            _installedSkins.update { skins ->
                skins.map { skin ->
                    if (skin.id == skinId) {
                        skin.copy(manifest = manifest)
                    } else {
                        skin
                    }
                }
            }
        }
    }

    override suspend fun deleteSkin(skinId: String): Result<Unit> {
        return runCatching {
            // Looks only at the in-memory list and does not join the initial load, so a stored
            // skin that has not been loaded yet is reported as not found.
            val skin = _installedSkins.value.find { it.id == skinId }
                ?: throw NoSuchElementException("Skin not found: $skinId")

            require(!skin.isBuiltIn) { "Cannot delete built-in skin" }
            require(!skin.isActive) { "Cannot delete active skin. Switch to another skin first." }

            // Storage is deleted first; the entry leaves the list only if that deletion succeeds.
            skinStorage.deleteSkin(skinId).getOrThrow()
            _installedSkins.update { skins -> skins.filter { it.id != skinId } }
        }
    }

    override suspend fun getActiveSkin(): InstalledSkin? {
        initJob.join()
        // Returns null when no skin is active, as after any full reload.
        return _installedSkins.value.find { it.isActive }
    }

    override suspend fun setActiveSkin(skinId: String): Result<Unit> {
        initJob.join()
        return runCatching {
            // The lookup only rejects unknown ids before any flags change.
            val targetSkin = _installedSkins.value.find { it.id == skinId }
                ?: throw NoSuchElementException("Skin not found: $skinId")

            _installedSkins.update { skins ->
                skins.map {
                    // Marks the matching skin active and clears the flag on every other skin.
                    it.copy(isActive = it.id == skinId)
                }
            }
        }
    }

    override suspend fun getSkinManifest(skinId: String): Result<SkinManifest> {
        return runCatching {
            // Reads from the stored package, not from the extracted folder.
            val skinData = skinStorage.loadSkin(skinId).getOrThrow()
            val manifestBytes = zipUtils.readFileFromZip(skinData, "manifest.json").getOrThrow()
            json.decodeFromString(
                SkinManifest.serializer(),
                preprocessSkinManifestJson(manifestBytes.decodeToString(), json)
            )
        }
    }

    /**
     * Errors accumulate across the checks. Failures in listing or reading the archive escape as a
     * failed Result rather than as a report.
     */
    override suspend fun validateSkin(skinData: ByteArray): Result<ValidationResult> {
        return runCatching {
            val errors = mutableListOf<ValidationError>()
            val warnings = mutableListOf<ValidationWarning>()

            // Check file size (50 MB limit)
            val maxSize = 50 * 1024 * 1024
            // The limit is 52,428,800 bytes, so a 52,428,801-byte package fails here without its
            // archive being opened.
            if (skinData.size > maxSize) {
                errors.add(ValidationError("FILE_TOO_LARGE", "File size exceeds 50 MB limit"))
                return@runCatching ValidationResult(false, errors, warnings)
            }

            // Check manifest exists
            val files = zipUtils.listFilesInZip(skinData).getOrThrow()
            if (!files.contains("manifest.json")) {
                errors.add(ValidationError("MISSING_MANIFEST", "Missing manifest.json"))
            }

            // Check for path traversal
            files.forEach { filename ->
                if (!isSafeZipEntryName(filename)) {
                    // Each unsafe entry name adds its own error, which carries the filename.
                    errors.add(
                        ValidationError(
                            "INVALID_PATH",
                            "Invalid file path: $filename",
                            filename
                        )
                    )
                }
            }

            // Validate manifest
            if (files.contains("manifest.json")) {
                val manifestBytes = zipUtils.readFileFromZip(skinData, "manifest.json").getOrThrow()
                // Decode failures become an INVALID_MANIFEST error and stop validation early; any
                // earlier path errors are kept.
                val manifest = try {
                    json.decodeFromString(
                        SkinManifest.serializer(),
                        preprocessSkinManifestJson(manifestBytes.decodeToString(), json)
                    )
                } catch (e: Exception) {
                    errors.add(ValidationError("INVALID_MANIFEST", "Invalid manifest.json: ${e.message}"))
                    return@runCatching ValidationResult(false, errors, warnings)
                }

                // Warnings are collected but never affect isValid.
                val manifestValidation = SkinValidator.validateManifest(manifest)
                errors.addAll(manifestValidation.errors)
                warnings.addAll(manifestValidation.warnings)
            }

            ValidationResult(
                isValid = errors.isEmpty(),
                errors = errors,
                warnings = warnings
            )
        }
    }

    /**
     * Generate a unique skin ID based on timestamp and random suffix.
     */
    private fun generateUniqueId(): String {
        // For example, a timestamp of 12345 and a random value of 42 give "skin_12345_42"; the
        // random part is not padded.
        val timestamp = PlatformTime.currentTimeMillis()
        val random = (0..999999).random()
        return "skin_${timestamp}_$random"
    }

    private fun generateUserSkinId(title: String): String {
        // Characters that are not letters or digits become '-', and the result is trimmed at both
        // ends and cut to 24 characters. For example, "!!!" ends up empty and falls back to
        // "skin".
        val slug = title.lowercase()
            .map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("")
            .trim('-')
            .take(24)
            .ifBlank { "skin" }
        // The range is inclusive and the value is padded to six hex digits, so 10 becomes
        // "00000a".
        val random = (0..0xFFFFFF).random().toString(16).padStart(6, '0')
        return "user-$slug-$random"
    }
}

package com.draroren.librarian.domain.player2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Skins are bundles of image assets + a manifest describing button
 * positions and states.
 */
interface SkinManager {
    /** Reactive list of installed skins. */
    val installedSkins: Flow<List<InstalledSkin>>

    /**
     * Whether the first [loadInstalledSkins] has completed, so consumers can tell
     * "not loaded yet" apart from "there are no skins".
     */
    val installedSkinsLoaded: StateFlow<Boolean>

    /**
     * Import, export and delete report their outcome as a Result value.
     */
    suspend fun importSkin(skinData: ByteArray): Result<InstalledSkin>
    suspend fun exportSkin(skinId: String): Result<ByteArray>
    suspend fun deleteSkin(skinId: String): Result<Unit>

    /**
     * Returns null rather than a failed Result when no skin is active.
     */
    suspend fun getActiveSkin(): InstalledSkin?
    suspend fun setActiveSkin(skinId: String): Result<Unit>

    /**
     * The manifest comes back wrapped in a Result, not as a nullable value.
     */
    suspend fun getSkinManifest(skinId: String): Result<SkinManifest>

    /**
     * Scan the installed skins and populate [installedSkins].
     */
    suspend fun loadInstalledSkins()

    /**
     * Validate a skin payload without installing it.
     */
    suspend fun validateSkin(skinData: ByteArray): Result<ValidationResult>

    /**
     * Fork [source] into a new user skin titled [workingTitle], optionally credited to [author].
     */
    suspend fun createUserSkin(
        source: InstalledSkin?,
        workingTitle: String,
        author: String? = null,
    ): Result<InstalledSkin>

    /**
     * Persist [manifest] into the existing skin [skinId].
     */
    suspend fun saveSkinManifest(
        skinId: String,
        manifest: SkinManifest,
    ): Result<Unit>
}

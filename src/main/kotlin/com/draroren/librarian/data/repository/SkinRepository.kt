package com.draroren.librarian.data.repository

import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.PaginatedSkinsResponse

/**
 * Repository interface for skin gallery, management, and creation
 */
interface SkinRepository {

    // ===== Gallery & Discovery =====

    /**
     * Browse all public skins with pagination
     *
     * @param page Page number
     * @param pageSize Number of skins per page
     * @param sortBy Sort order
     * @param query Optional search query
     */
    suspend fun browseSkins(
        page: Int = 0,
        pageSize: Int = 20,
        sortBy: String = "popular",
        query: String? = null
    ): Result<PaginatedSkinsResponse>

    /**
     * Get detailed information about a specific skin
     */
    suspend fun getSkinDetails(skinId: String): Result<GallerySkin>

    // ===== Download & Installation =====

    /**
     * Download a skin from the gallery
     */
    suspend fun downloadSkin(skinId: String): Result<String>

    /**
     * Install a skin from a file path
     */
    suspend fun installSkin(skinFilePath: String): Result<InstalledSkin>

    /**
     * Get all installed skins
     */
    suspend fun getInstalledSkins(): Result<List<InstalledSkin>>

    /**
     * Delete an installed skin
     */
    suspend fun deleteSkin(skinId: String): Result<Unit>

    /**
     * Check if a skin is already installed
     */
    suspend fun isSkinInstalled(skinId: String): Result<Boolean>

    // ===== Rating =====

    /**
     * Rate a skin
     *
     * @param skinId The skin ID
     * @param rating Rating value
     * @param review Optional review text
     */
    suspend fun rateSkin(
        skinId: String,
        rating: Int,
        review: String? = null
    ): Result<Unit>

    // ===== Creation & Management =====

    /**
     * Get skins created by the current user
     */
    suspend fun getMySkins(
        page: Int = 0,
        pageSize: Int = 20
    ): Result<PaginatedSkinsResponse>

    /**
     * Fork an existing skin to create a new version
     *
     * @param skinId The skin to fork
     * @param name Name for the new skin
     * @param description Optional description
     */
    suspend fun forkSkin(
        skinId: String,
        name: String,
        description: String? = null
    ): Result<GallerySkin>

    /**
     * Update skin metadata (name, description, visibility)
     */
    suspend fun updateSkinMetadata(
        skinId: String,
        name: String? = null,
        description: String? = null,
        isPublic: Boolean? = null
    ): Result<GallerySkin>

    /**
     * Delete a skin from the server
     */
    suspend fun deleteSkinFromServer(skinId: String): Result<Unit>
}

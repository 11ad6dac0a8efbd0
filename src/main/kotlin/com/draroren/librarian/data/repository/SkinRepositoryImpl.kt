/*
 * Implements SkinRepository by moving every call onto Dispatchers.Default and forwarding it to one
 * injected collaborator. Store browsing and details go to skinStoreApi, account-side actions
 * (rating, own skins, forking, metadata) go to apiClient, and local install state comes from
 * skinManager. Each method returns a Result, but only some wrap their work in runCatching, so
 * others pass back whatever their collaborator returns. Download, install and server delete are
 * handed to the helpers downloadSkinCatching, SkinRepositoryImplInstallSkin and
 * deleteSkinFromServerCatching.
 */
package com.draroren.librarian.data.repository

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.SkinStoreApi
import com.draroren.librarian.domain.player2.GallerySkin
import com.draroren.librarian.domain.player2.InstalledSkin
import com.draroren.librarian.domain.player2.PaginatedSkinsResponse
import com.draroren.librarian.domain.player2.SkinManager
import com.draroren.librarian.domain.player2.SkinStorage
import com.draroren.librarian.domain.player2.ZipUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Implementation of SkinRepository.
 * Coordinates between API, storage, and installation.
 */
class SkinRepositoryImpl(
    internal val apiClient: BookApi,
    internal val skinStoreApi: SkinStoreApi,
    internal val skinManager: SkinManager,
    internal val skinStorage: SkinStorage,
    internal val zipUtils: ZipUtils
) : SkinRepository {

    /**
     * The store's Result is returned unchanged; with no runCatching here, an exception thrown by
     * browseSkins itself reaches the caller.
     */
    override suspend fun browseSkins(
        page: Int,
        pageSize: Int,
        sortBy: String,
        query: String?
    ): Result<PaginatedSkinsResponse> = withContext(Dispatchers.Default) {
        // Delegate to the dedicated skinStoreApi
        skinStoreApi.browseSkins(page, pageSize, sortBy, query)
    }

    /**
     * getOrThrow rethrows a failed store Result and runCatching catches it again, so the failure
     * keeps its exception while thrown errors also become a failed Result.
     */
    override suspend fun getSkinDetails(skinId: String): Result<GallerySkin> =
        withContext(Dispatchers.Default) {
            // Delegate to the dedicated skinStoreApi
            runCatching { skinStoreApi.getSkinDetails(skinId).getOrThrow() }
        }

    override suspend fun downloadSkin(skinId: String): Result<String> =
        withContext(Dispatchers.Default) {
            // Whatever Result the helper builds is returned as is.
            downloadSkinCatching(skinId)
        }

    /**
     * The helper object is built from the path and this repository, then invoked at once; the
     * label is needed because plain this inside withContext is the CoroutineScope.
     */
    override suspend fun installSkin(skinFilePath: String): Result<InstalledSkin> =
        withContext(Dispatchers.Default) {
            // Delegate to the high-level SkinManager
            SkinRepositoryImplInstallSkin(skinFilePath, this@SkinRepositoryImpl)()
        }

    /**
     * first() takes the flow's current list and stops collecting; if the flow ends without
     * emitting, the NoSuchElementException becomes a failed Result.
     */
    override suspend fun getInstalledSkins(): Result<List<InstalledSkin>> =
        withContext(Dispatchers.Default) {
            // Delegate to SkinManager for local Flow-based query
            runCatching { skinManager.installedSkins.first() }
        }

    override suspend fun deleteSkin(skinId: String): Result<Unit> =
        withContext(Dispatchers.Default) {
            // Delegate to SkinManager
            skinManager.deleteSkin(skinId)
        }

    override suspend fun isSkinInstalled(skinId: String): Result<Boolean> =
        withContext(Dispatchers.Default) {
            // Query local state via SkinManager flow
            runCatching {
                val installed = skinManager.installedSkins.first()
                // Matches by exact id equality; an empty list gives false.
                installed.any { it.id == skinId }
            }
        }

    override suspend fun rateSkin(
        skinId: String,
        rating: Int,
        review: String?
    ): Result<Unit> = withContext(Dispatchers.Default) {
        runCatching {
            // Delegate to the apiClient
            apiClient.rateSkin(skinId, rating, review).getOrThrow()
            // Forces the block's type to Unit, so the Result type does not depend on what
            // getOrThrow returns.
            Unit
        }
    }

    override suspend fun getMySkins(
        page: Int,
        pageSize: Int
    ): Result<PaginatedSkinsResponse> = withContext(Dispatchers.Default) {
        // Delegate to the apiClient
        apiClient.getMySkins(page, pageSize)
    }

    override suspend fun forkSkin(
        skinId: String,
        name: String,
        description: String?
    ): Result<GallerySkin> = withContext(Dispatchers.Default) {
        apiClient.forkSkin(skinId, name, description)
    }

    override suspend fun updateSkinMetadata(
        skinId: String,
        name: String?,
        description: String?,
        isPublic: Boolean?
    ): Result<GallerySkin> = withContext(Dispatchers.Default) {
        // Null arguments are forwarded as null.
        apiClient.updateSkinMetadata(skinId, name, description, isPublic)
    }

    override suspend fun deleteSkinFromServer(skinId: String): Result<Unit> = withContext(Dispatchers.Default) {
        // Also removes the local copy when it is installed.
        deleteSkinFromServerCatching(skinId)
    }
}

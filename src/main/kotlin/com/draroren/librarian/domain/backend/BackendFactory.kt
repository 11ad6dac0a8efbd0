/*
 * Maps each BackendConfig subtype to the BackendSource implementation that serves it, handing
 * every source the shared HttpClient. The Drive token provider goes only to the Google Drive
 * backend, and the optional TokenManager only to the DraroRen server backend. Every other backend
 * gets just its config and the client.
 */
package com.draroren.librarian.domain.backend

import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.draroren.DraroRenLiteBackend
import com.draroren.librarian.domain.backend.draroren.DraroRenServerBackend
import com.draroren.librarian.domain.backend.audiobookshelf.AudiobookshelfBackend
import com.draroren.librarian.domain.backend.drive.DriveAccessTokenProvider
import com.draroren.librarian.domain.backend.drive.StaticDriveAccessTokenProvider
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxBackend
import com.draroren.librarian.domain.backend.drive.google.GoogleDriveBackend
import com.draroren.librarian.domain.backend.jellyfin.JellyfinBackend
import com.draroren.librarian.domain.backend.plex.PlexBackend
import io.ktor.client.HttpClient

/**
 * Factory that creates [BackendSource] implementations from [BackendConfig].
 */
class BackendFactory(
    private val httpClient: HttpClient,
    private val driveTokenProvider: DriveAccessTokenProvider = StaticDriveAccessTokenProvider(),
    private val tokenManager: TokenManager? = null,
) {
    /**
     * The when has no else branch, so it must cover every BackendConfig subtype, and a new subtype
     * will not compile until it gets a branch here. Each call builds a new source object.
     */
    fun create(config: BackendConfig): BackendSource = when (config) {
        is DraroRenServerConfig -> DraroRenServerBackend(config, httpClient, tokenManager)
        is DraroRenLiteConfig -> DraroRenLiteBackend(config, httpClient)
        is AudiobookshelfConfig -> AudiobookshelfBackend(config, httpClient)
        is PlexConfig -> PlexBackend(config, httpClient)
        is JellyfinConfig -> JellyfinBackend(config, httpClient)
        is GoogleDriveConfig -> GoogleDriveBackend(config, httpClient, driveTokenProvider)
        is DropboxConfig -> DropboxBackend(config, httpClient)
    }
}

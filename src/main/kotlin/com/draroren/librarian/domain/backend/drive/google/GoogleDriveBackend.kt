/*
 * Connects the app to one Google Drive audiobook folder, sending each Drive request with a bearer
 * token from getAccessToken. getAccessToken guards the mutable token fields with a mutex and
 * prefers a changed token from the provider; otherwise it refreshes through PKCE when the token is
 * near expiry. testConnection checks the configuration and the folder, and publishes the result
 * through isConnected. requireItemInBookFolder walks the parent chain of an item to confirm it
 * lies under the folder. The nested browser shares the token logic through a function reference,
 * pages through folder listings, keeps folders and audio files sorted folders-first, and recurses
 * to collect audio files with their relative download paths.
 */
package com.draroren.librarian.domain.backend.drive.google

import com.draroren.librarian.domain.auth.GooglePkce
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.DriveBrowseableBackend
import com.draroren.librarian.domain.backend.GoogleDriveConfig
import com.draroren.librarian.domain.backend.drive.DriveAccessTokenProvider
import com.draroren.librarian.domain.backend.drive.DriveBookBrowser
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.backend.drive.StaticDriveAccessTokenProvider
import com.draroren.librarian.domain.backend.drive.safeDriveDownloadPath
import com.draroren.librarian.util.PlatformTime

import com.draroren.librarian.util.googleUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header


// File name extensions recognized as audio files.
private val AUDIO_EXTENSIONS = setOf(
    ".aac", ".aiff", ".flac", ".m4a", ".m4b", ".mp3", ".ogg", ".opus", ".wav", ".wma",
)

/**
 * Each Drive request in this file gets its token from getAccessToken immediately before the call.
 */
private fun HttpRequestBuilder.driveAuth(accessToken: String) {
    header("Authorization", "Bearer $accessToken")
}

/**
 * The check ignores case, so "Chapter1.MP3" lowercases to "chapter1.mp3" and matches ".mp3". A
 * bare name like "mp3" has no dot and does not match.
 */
private fun isSupportedAudioFile(name: String): Boolean {
    val lower = name.lowercase()
    return AUDIO_EXTENSIONS.any { lower.endsWith(it) }
}

class GoogleDriveBackend(
    private val config: GoogleDriveConfig,
    private val httpClient: HttpClient,
    private val tokenProvider: DriveAccessTokenProvider = StaticDriveAccessTokenProvider()
) : BackendSource, DriveBrowseableBackend {
    override val id: String = config.id
    override val type: BackendType = BackendType.GOOGLE_DRIVE
    override val displayName: String = config.displayName
    override val isPrimary: Boolean = config.isPrimary

    // Mutable copy of the tokens, replaced in place when a refresh succeeds.
    private var currentAccessToken: String = config.accessToken
    private var currentRefreshToken: String = config.refreshToken
    /**
     * A value of zero or less means the expiry is unknown, and getAccessToken then treats the
     * token as due for refresh.
     */
    private var currentExpiresAtEpochMs: Long = config.tokenExpiresAtEpochMs
    /**
     * Held for the whole of getAccessToken, so concurrent callers cannot run two refreshes with
     * the same refresh token or overwrite each other's results.
     */
    private val tokenMutex = Mutex()

    // Connected as soon as an access token and a folder ID are configured.
    private val _isConnected = MutableStateFlow(
        config.accessToken.isNotBlank() && config.bookFolderDriveId != null
    )
    /**
     * This starts from a configuration check only; testConnection later sets it to the outcome of
     * the real request.
     */
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * Returns the access token to use. A token from [tokenProvider] that
     * differs from the current one takes precedence. Otherwise, when a
     * refresh token and a PKCE client ID are available and the token has
     * no known expiry or is within [ROTATION_SKEW_MS] of it, the token is
     * refreshed first.
     */
    suspend fun getAccessToken(): String = tokenMutex.withLock {
        // The current token is passed in. A null or blank result, or the same token, falls through
        // to the expiry logic below.
        val providedToken = tokenProvider.getAccessToken(config.accountEmail, currentAccessToken)
        if (!providedToken.isNullOrBlank() && providedToken != currentAccessToken) {
            currentAccessToken = providedToken
            return@withLock providedToken
        }
        val nowMs = PlatformTime.currentTimeMillis()
        // With the skew of 300000 ms and an expiry at T, a call at T-200000 counts as near expiry
        // because it is later than T-300000, while a call at T-400000 does not.
        val nearExpiry = currentExpiresAtEpochMs <= 0L ||
            nowMs > currentExpiresAtEpochMs - ROTATION_SKEW_MS
        // If the refresh token or the client ID is blank, the current token is returned unchanged,
        // even when it has expired.
        if (currentRefreshToken.isNotBlank() && config.pkceClientId.isNotBlank() && nearExpiry) {
            val refreshed = GooglePkce.refresh(
                httpClient,
                config.pkceClientId,
                currentRefreshToken
            )
            // A failed refresh leaves all three fields as they were, so the old token is returned
            // and the next call tries to refresh again.
            if (refreshed.isSuccess) {
                currentAccessToken = refreshed.accessToken
                // The existing refresh token is kept when the response carries no new one.
                if (refreshed.refreshToken.isNotBlank()) {
                    currentRefreshToken = refreshed.refreshToken
                }
                // The previous expiry is kept when the response gives none.
                if (refreshed.expiresAtEpochMs > 0L) {
                    currentExpiresAtEpochMs = refreshed.expiresAtEpochMs
                }
            }
        }
        currentAccessToken
    }

    val accountEmail: String get() = config.accountEmail

    /**
     * Decided once, at construction, from the configured values; a later testConnection does not
     * create or remove it. Passing ::getAccessToken makes the browser share the mutex-guarded
     * token state.
     */
    override val browser: DriveBookBrowser? =
        if (config.accessToken.isNotBlank() && config.bookFolderDriveId != null) {
            GoogleDriveBookBrowser(
                httpClient = httpClient,
                getAccessToken = ::getAccessToken,
                rootFolderId = config.bookFolderDriveId
            )
        } else {
            null
        }

    /**
     * Every capability hinges on whether a browser exists, so the backend offers either all four
     * or none.
     */
    override val capabilities: Set<BackendCapability>
        get() = if (browser != null) {
            setOf(
                BackendCapability.BROWSE,
                BackendCapability.DOWNLOAD,
                BackendCapability.HISTORY_SYNC,
                BackendCapability.STATS
            )
        } else {
            emptySet()
        }

    /**
     * Checks run in order: token configured, folder ID configured, request succeeds, HTTP status,
     * then folder type. Each failure sets isConnected to false before returning.
     */
    override suspend fun testConnection(): Result<Unit> {
        if (config.accessToken.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Enter a Google Drive access token."))
        }

        if (config.bookFolderDriveId == null) {
            _isConnected.value = false
            return Result.failure(Exception("Enter the Google Drive folder ID that contains your audiobooks."))
        }

        // Failures from the token refresh and from the network are both caught here and reported
        // as unreachable.
        val response = try {
            val accessToken = getAccessToken()
            httpClient.get("$DRIVE_API_BASE/files/${config.bookFolderDriveId}") {
                driveAuth(accessToken)
                // Asks only for the fields the folder check reads.
                parameter("fields", "id,mimeType")
            }
        } catch (e: Exception) {
            _isConnected.value = false
            return Result.failure(Exception("Cannot reach Google Drive: ${e.message}"))
        }

        if (!response.status.isSuccess()) {
            _isConnected.value = false
            // 401 and 403 are reported as a token problem; 400 and 404 as a bad or unreadable
            // folder ID.
            val message = when (response.status.value) {
                401, 403 -> "Google refused that access token. Sign in again, or paste a fresh access token."
                400, 404 -> "That folder ID does not exist, or this account cannot read it. " +
                    "Copy it from the folder URL after \"/folders/\"."

                else -> "Google Drive responded with ${response.status.value}. Check your access token."
            }
            return Result.failure(Exception(message))
        }

        // A body that cannot be decoded, or that has no mimeType, skips the folder check, and the
        // connection counts as successful; only a known non-folder type fails.
        val metadata = runCatching { response.body<GoogleDriveFileMetadata>() }.getOrNull()
        if (metadata?.mimeType != null && metadata.mimeType != GOOGLE_FOLDER_MIME_TYPE) {
            _isConnected.value = false
            return Result.failure(
                Exception(
                    "That Google Drive ID points at a file, not a folder. " +
                        "Open the audiobook folder itself and copy the ID from its URL after \"/folders/\"."
                )
            )
        }

        _isConnected.value = true
        return Result.success(Unit)
    }

    override suspend fun refreshConnectionState() {
        // The Result is discarded; only the update to isConnected matters here.
        testConnection()
    }

    /**
     * Throws on any non-success status. The parents field is what requireItemInBookFolder walks.
     */
    private suspend fun getFileMetadata(fileId: String): GoogleDriveFileMetadata {
        val accessToken = getAccessToken()
        val response = httpClient.get("$DRIVE_API_BASE/files/$fileId") {
            driveAuth(accessToken)
            parameter("fields", "id,name,mimeType,parents")
        }
        if (!response.status.isSuccess()) {
            throw Exception("Google Drive responded with ${response.status.value} while reading file metadata")
        }
        return response.body<GoogleDriveFileMetadata>()
    }

    /**
     * Confirms the item is under the backend's configured audiobook folder
     * by walking its parent chain level by level, up to [MAX_PARENT_DEPTH]
     * levels, so the number of remote calls stays bounded.
     */
    internal suspend fun requireItemInBookFolder(itemId: String): GoogleDriveFileMetadata {
        val rootFolderId = config.bookFolderDriveId
            ?: throw IllegalStateException("Google Drive backend is not configured with an audiobook folder")
        val item = getFileMetadata(itemId)
        // This is a breadth-first frontier, one level per round. seen stops shared parents and
        // cycles from being fetched twice.
        var current = listOf(item)
        val seen = mutableSetOf(itemId)
        repeat(MAX_PARENT_DEPTH) {
            // For a file inside a subfolder of the root, the first round fails because the file's
            // parents hold only the subfolder. The subfolder is then fetched, and the second round
            // matches because its parents include the root.
            if (current.any { it.id == rootFolderId || rootFolderId in it.parents }) {
                return item
            }
            // seen.add returns false for IDs already visited, so each parent is fetched at most
            // once, at one request per parent.
            val parents = current.flatMap { it.parents }.distinct()
                .filter { seen.add(it) }
                .map { getFileMetadata(it) }
            // No unvisited parents means the chain ended without reaching the configured folder.
            if (parents.isEmpty()) {
                throw IllegalArgumentException("Google Drive item is outside the configured audiobook folder")
            }
            current = parents
        }
        // Reached after MAX_PARENT_DEPTH rounds with neither a match nor an end to the chain.
        throw IllegalArgumentException("Google Drive item parent chain is too deep to validate")
    }

    private class GoogleDriveBookBrowser(
        private val httpClient: HttpClient,
        private val getAccessToken: suspend () -> String,
        private val rootFolderId: String
    ) : DriveBookBrowser {
        override suspend fun listRoot(): List<DriveItem> = listFolder(rootFolderId)

        override suspend fun listChildren(folder: DriveItem.Folder): List<DriveItem> {
            // toDriveItem sets driveItemId and remotePath to the same file ID, so the fallback
            // only matters for folders built elsewhere.
            return listFolder(folder.driveItemId ?: folder.remotePath)
        }

        override suspend fun listAudioFilesRecursive(folder: DriveItem.Folder): List<DriveItem.AudioFile> {
            return listAudioFilesRecursive(folder.driveItemId ?: folder.remotePath, relativePath = "")
        }

        /**
         * Recurses depth first, with one listFolder call per folder. relativePath builds up the
         * folder names through safeDriveDownloadPath, and each audio file's downloadFilename is
         * taken from it.
         */
        private suspend fun listAudioFilesRecursive(
            folderId: String,
            relativePath: String
        ): List<DriveItem.AudioFile> {
            val audioFiles = mutableListOf<DriveItem.AudioFile>()
            listFolder(folderId).forEach { item ->
                when (item) {
                    is DriveItem.AudioFile -> audioFiles += item.copy(
                        downloadFilename = safeDriveDownloadPath(relativePath, item.name)
                    )
                    is DriveItem.Folder -> {
                        val childRelativePath = safeDriveDownloadPath(relativePath, item.name)
                        audioFiles += listAudioFilesRecursive(
                            folderId = item.driveItemId ?: item.remotePath,
                            relativePath = childRelativePath
                        )
                    }
                }
            }
            return audioFiles
        }

        private suspend fun listFolder(folderId: String): List<DriveItem> {
            // A single token serves every page of this listing.
            val accessToken = getAccessToken()
            val files = mutableListOf<DriveFile>()
            var pageToken: String? = null
            // Escape the ID for use inside a quoted Drive query string.
            val escapedFolderId = folderId.replace("\\", "\\\\").replace("'", "\\'")
            do {
                val response = httpClient.get("$DRIVE_API_BASE/files") {
                    driveAuth(accessToken)
                    parameter("q", "'$escapedFolderId' in parents and trashed = false")
                    parameter("fields", "nextPageToken,files(id,name,mimeType,size)")
                    parameter("pageSize", 1000)
                    pageToken?.let { parameter("pageToken", it) }
                }
                if (!response.status.isSuccess()) {
                    throw Exception("Google Drive responded with ${response.status.value} while listing folder")
                }
                val page = response.body<DriveFilesResponse>()
                files += page.files
                pageToken = page.nextPageToken
            } while (!pageToken.isNullOrBlank())

            // Entries that are neither folders nor audio files are dropped. Because false sorts
            // before true, folders come first, then names in case-insensitive order.
            return files.mapNotNull { file -> file.toDriveItem() }
                .sortedWith(compareBy<DriveItem> { it !is DriveItem.Folder }.thenBy { it.name.lowercase() })
        }

        private fun DriveFile.toDriveItem(): DriveItem? {
            return when {
                // The folder check comes first, so a folder named "x.mp3" stays a folder.
                mimeType == GOOGLE_FOLDER_MIME_TYPE -> DriveItem.Folder(
                    name = name,
                    remotePath = id,
                    driveItemId = id
                )
                isSupportedAudioFile(name) -> DriveItem.AudioFile(
                    name = name,
                    remotePath = id,
                    driveItemId = id,
                    sizeBytes = size?.toLongOrNull() ?: 0L,
                    mimeType = mimeType
                )
                else -> null
            }
        }
    }

    private companion object {
        /**
         * The getter calls googleUrl again on every access rather than caching the result.
         */
        val DRIVE_API_BASE get() = googleUrl("https://www.googleapis.com/drive/v3")
        const val GOOGLE_FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        /**
         * Bounds the rounds in requireItemInBookFolder, and with them the number of levels it
         * fetches.
         */
        const val MAX_PARENT_DEPTH = 64

        /**
         * How close to expiry [getAccessToken] proactively refreshes the token.
         */
        const val ROTATION_SKEW_MS: Long = 5 * 60 * 1000L
    }
}

/*
 * Connects the app to a Dropbox account over HTTP, keeping an OAuth access token current and
 * listing audiobook folders. Token state starts from the config and changes only inside
 * ensureFreshAccessToken, which holds a mutex. Every request path calls that method first:
 * testConnection, fetchAccountEmail, getTemporaryDownloadLink, and the nested browser, which
 * receives it as a function reference. The browser pages through list_folder with a cursor, maps
 * raw entries to folders and supported audio files, and sorts them. requirePathInBookFolder limits
 * download-link requests to the configured folder.
 */
package com.draroren.librarian.domain.backend.drive.dropbox

import com.draroren.librarian.domain.auth.DropboxPkce
import com.draroren.librarian.domain.backend.BackendCapability
import com.draroren.librarian.domain.backend.BackendSource
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.backend.DriveBrowseableBackend
import com.draroren.librarian.domain.backend.DropboxConfig
import com.draroren.librarian.domain.backend.drive.DriveBookBrowser
import com.draroren.librarian.domain.backend.drive.DriveItem
import com.draroren.librarian.domain.backend.drive.safeDriveDownloadPath
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.dropboxUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.draroren.librarian.domain.sync.DropboxListFolderResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Dropbox backend. Keeps the access token fresh through PKCE refresh and
 * exposes a [DriveBookBrowser] over the configured audiobook folder.
 */
class DropboxBackend(
    private val config: DropboxConfig,
    private val httpClient: HttpClient,
) : BackendSource, DriveBrowseableBackend {
    override val id: String = config.id
    override val type: BackendType = BackendType.DROPBOX
    override val displayName: String = config.displayName
    override val isPrimary: Boolean = config.isPrimary

    /**
     * These copies start from the config and are written only by ensureFreshAccessToken under
     * tokenMutex. The config itself never changes, so checks on config.accessToken elsewhere still
     * see the original token.
     */
    private var currentAccessToken: String = config.accessToken
    private var currentRefreshToken: String = config.refreshToken
    private var currentExpiresAtEpochMs: Long = config.tokenExpiresAtEpochMs
    /**
     * Serializes refreshes so that concurrent callers do not each spend the same refresh token. A
     * caller that waits on the lock sees the updated expiry and skips a second refresh.
     */
    private val tokenMutex = Mutex()

    /**
     * Returns the last known token without refreshing, so it may already be expired.
     */
    val accessToken: String
        get() = currentAccessToken

    val bookFolderPath: String?
        get() = config.bookFolderPath

    /**
     * Returns the current access token, refreshing it first when a refresh
     * token and PKCE client id are available and the token is about to expire
     * (or its expiry is unknown).
     */
    suspend fun ensureFreshAccessToken(): String = tokenMutex.withLock {
        val nowMs = PlatformTime.currentTimeMillis()
        // For example, with a recorded expiry of 1,000,000 ms and a 120,000 ms skew, a refresh
        // happens once now passes 880,000. An expiry of zero or less counts as unknown and forces
        // a refresh on every call.
        val needsRefresh = currentRefreshToken.isNotBlank() &&
            config.pkceClientId.isNotBlank() &&
            (currentExpiresAtEpochMs <= 0L || nowMs > currentExpiresAtEpochMs - TOKEN_REFRESH_SKEW_MS)
        if (needsRefresh) {
            // If the refresh does not succeed, the old token is kept and returned unchanged, and
            // the caller's request then fails on its own.
            val refreshed = DropboxPkce.refresh(httpClient, config.pkceClientId, currentRefreshToken)
            if (refreshed.isSuccess) {
                currentAccessToken = refreshed.accessToken
                // A blank refresh token in the response keeps the previous one. A non-positive
                // expiry keeps the old expiry, so an unknown expiry stays unknown and triggers
                // another refresh next time.
                if (refreshed.refreshToken.isNotBlank()) {
                    currentRefreshToken = refreshed.refreshToken
                }
                if (refreshed.expiresAtEpochMs > 0L) {
                    currentExpiresAtEpochMs = refreshed.expiresAtEpochMs
                }
            }
        }
        currentAccessToken
    }

    /**
     * Built once at construction, from config values only. Passing the method reference means
     * every listing fetches a token through the refresh path rather than capturing a fixed token.
     */
    override val browser: DriveBookBrowser? =
        if (config.accessToken.isNotBlank() && config.bookFolderPath != null) {
            DropboxDriveBookBrowser(httpClient, ::ensureFreshAccessToken, config.bookFolderPath)
        } else {
            null
        }

    /**
     * Returns either all four capabilities or none, depending only on whether a browser was built.
     */
    override val capabilities: Set<BackendCapability>
        get() = if (browser != null) {
            setOf(
                BackendCapability.BROWSE,
                BackendCapability.DOWNLOAD,
                BackendCapability.HISTORY_SYNC,
                BackendCapability.STATS,
            )
        } else {
            emptySet()
        }

    /**
     * The initial value comes from a config check alone, with no network call. Only testConnection
     * changes it afterwards.
     */
    private val _isConnected = MutableStateFlow(
        config.accessToken.isNotBlank() && config.bookFolderPath != null,
    )
    override val isConnected: StateFlow<Boolean> = _isConnected

    /**
     * Config problems are reported before any network traffic. Every exit path sets _isConnected,
     * so the flow always reflects the last test.
     */
    override suspend fun testConnection(): Result<Unit> {
        if (config.accessToken.isBlank()) {
            _isConnected.value = false
            return Result.failure(Exception("Enter a Dropbox access token."))
        }
        if (config.bookFolderPath == null) {
            _isConnected.value = false
            return Result.failure(Exception("Enter the Dropbox folder path that contains your audiobooks."))
        }
        return try {
            val token = ensureFreshAccessToken()
            val response = httpClient.post("$DROPBOX_API_BASE/files/list_folder") {
                dropboxAuth(token)
                header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                // The positional flags are non-recursive, no deleted entries, no shared-member
                // flags, mounted folders included, and non-downloadable files excluded. Only the
                // single listing page's status is checked.
                setBody(
                    DropboxListFolderRequest(
                        normalizePath(config.bookFolderPath),
                        false,
                        false,
                        false,
                        true,
                        false,
                    ),
                )
            }
            if (response.status.isSuccess()) {
                _isConnected.value = true
                Result.success(Unit)
            } else {
                _isConnected.value = false
                // Maps the common Dropbox error statuses to setup guidance. Any other non-success
                // status gets the generic message with its code.
                val message = when (response.status.value) {
                    401 -> "Dropbox rejected that access token. Generate a new one in your app's Settings tab and paste it here."
                    403 -> "Dropbox refused this request - the app is missing the 'files.metadata.read' permission. Enable it on the Permissions tab and regenerate the token."
                    409 -> "That folder path does not exist, or this token cannot see it. With App folder access the path is relative to the app folder; with Full Dropbox access it is relative to the account root."
                    else -> "Dropbox responded with ${response.status.value}. Check your access token and folder path."
                }
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            _isConnected.value = false
            Result.failure(Exception("Cannot reach Dropbox: ${e.message}"))
        }
    }

    /** Returns the account's e-mail address, or null when it cannot be fetched. */
    suspend fun fetchAccountEmail(): String? = try {
        val token = ensureFreshAccessToken()
        // The request is posted with no body; only the bearer header is set.
        val response = httpClient.post("$DROPBOX_API_BASE/users/get_current_account") {
            dropboxAuth(token)
        }
        if (!response.status.isSuccess()) {
            null
        } else {
            // The lenient decoder ignores unknown keys, so only the email field must match. A
            // blank email becomes null, and so does any decoding failure, through the catch.
            val email = accountJson
                .decodeFromString(DropboxCurrentAccount.serializer(), response.body<String>())
                .email
            email.takeIf { it.isNotBlank() }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Discards the Result; the only lasting effect is the update to isConnected.
     */
    override suspend fun refreshConnectionState() {
        testConnection()
    }

    /**
     * The folder check runs before any token refresh or request, so an out-of-folder path throws
     * IllegalArgumentException without touching the network. A non-success status throws
     * IllegalStateException from check.
     */
    suspend fun getTemporaryDownloadLink(path: String): String {
        requirePathInBookFolder(path)
        val token = ensureFreshAccessToken()
        val response = httpClient.post("$DROPBOX_API_BASE/files/get_temporary_link") {
            dropboxAuth(token)
            header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            setBody(DropboxPathRequest(path))
        }
        check(response.status.isSuccess()) {
            "Dropbox responded with ${response.status.value} while requesting a download link"
        }
        return response.body<DropboxTemporaryLinkResponse>().link
    }

    /** Rejects paths that are not the configured book folder or inside it (case-insensitive). */
    fun requirePathInBookFolder(path: String) {
        // With no book folder configured, or one that normalizes to the root, every path is
        // accepted.
        val root = normalizePath(config.bookFolderPath ?: "")
        if (root.isEmpty()) return
        val candidate = normalizePath(path)
        val rootLower = root.lowercase()
        val candidateLower = candidate.lowercase()
        // For example, with root "Books" normalized to "/books", the path "/Books/A/x.m4b" passes.
        // "/Bookshelf/x" fails because the prefix must be followed by a slash.
        require(candidateLower == rootLower || candidateLower.startsWith("$rootLower/")) {
            "Dropbox path is outside the configured audiobook folder"
        }
    }

    /**
     * Dropbox [DriveBookBrowser]: list_folder with a cursor loop. Paths resolve
     * against either the account root or the app folder, depending on how the
     * token's app was granted access.
     */
    private class DropboxDriveBookBrowser(
        private val httpClient: HttpClient,
        private val getAccessToken: suspend () -> String,
        private val rootPath: String,
    ) : DriveBookBrowser {
        /**
         * A root path of "" or "/" normalizes to "", which list_folder treats as the top level.
         */
        override suspend fun listRoot(): List<DriveItem> =
            listFolder(normalizePath(rootPath))

        override suspend fun listChildren(folder: DriveItem.Folder): List<DriveItem> =
            listFolder(folder.remotePath)

        override suspend fun listAudioFilesRecursive(folder: DriveItem.Folder): List<DriveItem.AudioFile> =
            listAudioFilesRecursive(folder.remotePath, relativePath = "")

        /**
         * Walks depth-first with one listing chain per folder and no depth limit. relativePath
         * accumulates folder names through safeDriveDownloadPath, and each file's downloadFilename
         * becomes its path relative to the starting folder.
         */
        private suspend fun listAudioFilesRecursive(
            folderPath: String,
            relativePath: String,
        ): List<DriveItem.AudioFile> {
            val files = mutableListOf<DriveItem.AudioFile>()
            for (item in listFolder(folderPath)) {
                when (item) {
                    is DriveItem.AudioFile -> files += item.copy(
                        downloadFilename = safeDriveDownloadPath(relativePath, item.name),
                    )
                    is DriveItem.Folder -> files += listAudioFilesRecursive(
                        folderPath = item.remotePath,
                        relativePath = safeDriveDownloadPath(relativePath, item.name),
                    )
                }
            }
            return files
        }

        private suspend fun listFolder(path: String): List<DriveItem> {
            val allEntries = mutableListOf<DropboxEntry>()
            // One token is fetched per listing and reused for every continuation page.
            val token = getAccessToken()

            val firstHttpResponse = httpClient.post("$DROPBOX_API_BASE/files/list_folder") {
                dropboxAuth(token)
                header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                setBody(DropboxListFolderRequest(path, false, false, false, true, false))
            }
            if (!firstHttpResponse.status.isSuccess()) {
                throw Exception(
                    "Dropbox responded with ${firstHttpResponse.status.value} while listing folder",
                )
            }
            var response: DropboxListFolderResult = firstHttpResponse.body()
            allEntries += response.entries

            // A blank cursor stops the loop even when hasMore is true, so the result may then be
            // partial. Any failing page throws and discards the entries already collected.
            while (response.hasMore && response.cursor.isNotBlank()) {
                val nextHttpResponse = httpClient.post("$DROPBOX_API_BASE/files/list_folder/continue") {
                    dropboxAuth(token)
                    header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    setBody(DropboxContinueRequest(response.cursor))
                }
                if (!nextHttpResponse.status.isSuccess()) {
                    throw Exception(
                        "Dropbox responded with ${nextHttpResponse.status.value} while continuing folder listing",
                    )
                }
                response = nextHttpResponse.body()
                allEntries += response.entries
            }

            // In compareBy, false sorts before true, so folders come first. Names then sort
            // case-insensitively within each group.
            return allEntries
                .mapNotNull(::toDriveItem)
                .sortedWith(compareBy<DriveItem> { it !is DriveItem.Folder }.thenBy { it.name.lowercase() })
        }

        private fun toDriveItem(entry: DropboxEntry): DriveItem? {
            // Entries with neither a display path nor a lowercase path are dropped. Tags other
            // than "folder" and "file", such as deleted items, are also dropped.
            val path = entry.pathDisplay ?: entry.pathLower ?: return null
            return when (entry.tag) {
                "folder" -> DriveItem.Folder(entry.name, path, entry.id)
                "file" -> {
                    if (!isSupportedAudioFile(entry.name)) return null
                    // A missing size becomes 0. downloadFilename is left empty until
                    // listAudioFilesRecursive fills it in.
                    DriveItem.AudioFile(entry.name, path, entry.id, entry.size ?: 0L, "")
                }
                else -> null
            }
        }
    }

    private companion object {
        /**
         * A getter, so dropboxUrl is called again on each access instead of being cached.
         */
        private val DROPBOX_API_BASE get() = dropboxUrl("https://api.dropboxapi.com/2")

        /** Refresh this long before the access token's recorded expiry. */
        private const val TOKEN_REFRESH_SKEW_MS = 120_000L

        /**
         * Used only for the account response, whose JSON has more fields than
         * DropboxCurrentAccount declares.
         */
        val accountJson = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Adds the Dropbox bearer token to the request.
 */
internal fun HttpRequestBuilder.dropboxAuth(accessToken: String) {
    header(HttpHeaders.Authorization, "Bearer $accessToken")
}

/**
 * Trims whitespace and adds a leading slash. For example, "  Audio " becomes "/Audio", while ""
 * and "/" both become "". Trailing slashes are kept.
 */
private fun normalizePath(path: String): String {
    val trimmed = path.trim()
    if (trimmed.isEmpty() || trimmed == "/") return ""
    return if (trimmed.startsWith("/")) trimmed else "/$trimmed"
}

private val AUDIO_EXTENSIONS = setOf(
    ".aac", ".aiff", ".flac", ".m4a", ".m4b", ".mp3", ".ogg", ".opus",
    ".wav", ".wma",
)

/**
 * Lowercases the name first, so "Book.MP3" matches ".mp3". Only the end of the name is checked.
 */
private fun isSupportedAudioFile(name: String): Boolean {
    val lower = name.lowercase()
    return AUDIO_EXTENSIONS.any { lower.endsWith(it) }
}

/** Body of `files/list_folder`. */
@Serializable
internal data class DropboxListFolderRequest(
    val path: String,
    val recursive: Boolean,
    @SerialName("include_deleted") val includeDeleted: Boolean,
    @SerialName("include_has_explicit_shared_members") val includeHasExplicitSharedMembers: Boolean,
    @SerialName("include_mounted_folders") val includeMountedFolders: Boolean,
    @SerialName("include_non_downloadable_files") val includeNonDownloadableFiles: Boolean,
)

/** One entry of a `files/list_folder` page: a file, a folder or a deleted item. */
@Serializable
data class DropboxEntry(
    @SerialName(".tag") val tag: String,
    val name: String,
    val id: String? = null,
    @SerialName("path_lower") val pathLower: String? = null,
    @SerialName("path_display") val pathDisplay: String? = null,
    val size: Long? = null,
    @SerialName("server_modified") val serverModified: String? = null,
)

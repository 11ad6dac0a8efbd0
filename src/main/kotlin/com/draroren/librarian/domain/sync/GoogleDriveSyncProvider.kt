/*
 * Implements the Drive-backed SyncProvider over the Drive v3 REST API, using a fresh access token
 * from getAccessToken for each push or pull. Push resolves or creates a two-level folder chain,
 * wraps events and stats in one LightweightSyncFile, and uploads it as a multipart/related
 * request. Pull only looks folders up, never creates them, and pages through the folder listing.
 * It downloads files newer than sinceMs and drops those whose deviceId matches this device. It
 * derives the next cursor from the Drive modification times, which parseDriveTimestampMs converts
 * to epoch milliseconds.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.googleUrl
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * SyncProvider backed by the user's Google Drive.
 *
 * Files are stored in a "librarian-sync/events/" folder in the user's Drive.
 *
 * Push: bundles the given events and book stats into one JSON file and uploads it to Drive.
 * Pull: lists event files newer than the cursor, downloads and parses those written by other devices.
 */
class GoogleDriveSyncProvider(
    private val httpClient: HttpClient,
    private val accountEmail: String,
    private val deviceId: String,
    // Returns an access token, or a blank string when auth is unavailable.
    private val getAccessToken: suspend () -> String,
) : SyncProvider {
    override val id = "google_drive"
    override val displayName = "Google Drive"
    /**
     * Depends only on accountEmail, so a configured provider can still fail later when the token
     * comes back blank; when false, push returns (0, 0) and pull returns the no-argument result.
     */
    override val isConfigured: Boolean get() = accountEmail.isNotBlank() // token fetched at push/pull time

    // Finds a folder by name under a parent, or null if it does not exist.
    private suspend fun findFolder(token: String, parentId: String?, name: String): String? {
        // With no parent the search is limited to items directly under the Drive root, so a
        // same-named folder nested elsewhere is not picked up.
        val parentQuery = if (parentId != null) " and '$parentId' in parents" else " and 'root' in parents"
        val response = httpClient.get("$DRIVE_API/files") {
            bearerAuth(token)
            parameter(
                "q",
                "name='$name' and mimeType='application/vnd.google-apps.folder' and trashed=false" +
                    parentQuery,
            )
            parameter("fields", "files(id)")
        }
        if (!response.status.isSuccess()) {
            // Throwing rather than returning null matters, because getOrCreateFolder creates a
            // folder only on a null result; a failed lookup therefore cannot lead to a duplicate
            // folder.
            throw Exception("Google Drive responded with ${response.status.value} while looking for folder '$name'")
        }
        // If several matching folders exist, the first one listed is used; an empty list yields
        // null.
        return compactJson.decodeFromString<DriveFolderListResponse>(response.bodyAsText()).files.firstOrNull()?.id
    }

    /**
     * Any exception from the lookup or the creation is logged and collapsed to null, which push
     * turns into a user-facing error result.
     */
    private suspend fun getOrCreateFolder(token: String, parentId: String?, name: String): String? =
        try {
            findFolder(token, parentId, name) ?: createFolder(token, parentId, name)
        } catch (e: Exception) {
            Napier.e("GoogleDriveSync: getOrCreateFolder failed: ${e.message}", tag = "GoogleDriveSync")
            null
        }

    /**
     * A null parentId gives an empty parents list, so the new folder is created without an
     * explicit parent.
     */
    private suspend fun createFolder(token: String, parentId: String?, name: String): String? {
        return try {
            val metadata = compactJson.encodeToString(
                DriveFolderCreateMeta(
                    name = name,
                    mimeType = "application/vnd.google-apps.folder",
                    parents = listOfNotNull(parentId),
                )
            )
            val resp = httpClient.post("$DRIVE_API/files") {
                bearerAuth(token)
                setBody(TextContent(metadata, ContentType.Application.Json))
            }
            if (!resp.status.isSuccess()) {
                Napier.e("GoogleDriveSync: createFolder '$name' failed with HTTP ${resp.status}", tag = "GoogleDriveSync")
                return null
            }
            val body = resp.bodyAsText()
            // Only the id is read from the create response.
            compactJson.decodeFromString<DriveFileIdResponse>(body).id
        } catch (e: Exception) {
            Napier.e("GoogleDriveSync: createFolder failed: ${e.message}", tag = "GoogleDriveSync")
            null
        }
    }

    override suspend fun push(
        events: List<ListeningEvent>,
        bookStats: List<BookStats>,
    ): LightweightSyncResult {
        // Returning before the token is fetched means an empty push makes no network calls.
        if (!isConfigured || (events.isEmpty() && bookStats.isEmpty())) return LightweightSyncResult(0, 0)
        val token = getAccessToken()
        // The failed count reflects events only; book stats are never counted in either pushed or
        // failed.
        if (token.isBlank()) return LightweightSyncResult(0, events.size, "Drive auth required")

        return withContext(Dispatchers.Default) {
            try {
                // Push uses get-or-create, so the first push on an account builds the
                // librarian-sync/events hierarchy that pull later looks for.
                val rootFolderId = getOrCreateFolder(token, null, "librarian-sync")
                    ?: return@withContext LightweightSyncResult(0, events.size, "Could not access sync folder")
                val eventsFolderId = getOrCreateFolder(token, rootFolderId, "events")
                    ?: return@withContext LightweightSyncResult(0, events.size, "Could not access events folder")

                val exportedAtMs = PlatformTime.currentTimeMillis()
                val file = LightweightSyncFile(
                    deviceId = deviceId,
                    exportedAtMs = exportedAtMs,
                    events = events,
                    bookStats = bookStats,
                )
                // The device id and the millisecond timestamp keep names distinct across devices
                // and across pushes; for example, deviceId "abc" at 1700000000000 gives
                // "librarian-events-abc-1700000000000.json". That name matches both the prefix and
                // the ".json" suffix that pull filters on.
                val filename = "librarian-events-$deviceId-$exportedAtMs.json"
                val jsonContent = compactJson.encodeToString(file)

                val metadata = compactJson.encodeToString(
                    DriveUploadMeta(
                        name = filename,
                        parents = listOf(eventsFolderId),
                    )
                )
                // Multipart upload to Drive
                val boundary = "librarian_boundary"
                // Drive's multipart upload expects the metadata part first and the file content
                // second, each separated by the boundary; the closing delimiter carries the
                // trailing "--".
                val body = buildString {
                    append("--$boundary\r\n")
                    append("Content-Type: application/json; charset=UTF-8\r\n\r\n")
                    append(metadata)
                    append("\r\n--$boundary\r\n")
                    append("Content-Type: application/json\r\n\r\n")
                    append(jsonContent)
                    append("\r\n--$boundary--")
                }

                val resp = httpClient.post("$DRIVE_UPLOAD_API/files") {
                    bearerAuth(token)
                    parameter("uploadType", "multipart")
                    headers { append("Content-Type", "multipart/related; boundary=$boundary") }
                    setBody(TextContent(body, ContentType.parse("multipart/related; boundary=$boundary")))
                }

                // As with failures, success is reported as the number of events, whatever the
                // number of book stats.
                if (resp.status.isSuccess()) {
                    Napier.i("GoogleDriveSync: pushed ${events.size} events as $filename", tag = "GoogleDriveSync")
                    LightweightSyncResult(pushed = events.size, failed = 0)
                } else {
                    Napier.w("GoogleDriveSync: push failed HTTP ${resp.status}", tag = "GoogleDriveSync")
                    LightweightSyncResult(pushed = 0, failed = events.size, error = "HTTP ${resp.status}")
                }
            } catch (e: Exception) {
                Napier.e("GoogleDriveSync: push failed: ${e.message}", tag = "GoogleDriveSync")
                LightweightSyncResult(pushed = 0, failed = events.size, error = UserErrors.message(e))
            }
        }
    }

    override suspend fun pull(sinceMs: Long): LightweightSyncPullResult {
        if (!isConfigured) return LightweightSyncPullResult()
        val token = getAccessToken()
        if (token.isBlank()) {
            return LightweightSyncPullResult(
                error = "Google Drive sign-in is required"
            )
        }
        return withContext(Dispatchers.Default) {
            try {
                // A missing folder means nothing has been pushed yet, so this returns an empty
                // result with no error instead of creating folders.
                val rootFolderId = findFolder(token, null, "librarian-sync") ?: return@withContext LightweightSyncPullResult()
                val eventsFolderId = findFolder(token, rootFolderId, "events") ?: return@withContext LightweightSyncPullResult()
                val files = mutableListOf<DriveSyncFileEntry>()
                var pageToken: String? = null
                // Pages of up to 1000 entries are accumulated until Drive stops returning a
                // non-blank nextPageToken. A failure on any page aborts the whole pull and
                // discards the entries already collected.
                do {
                    val listResp = httpClient.get("$DRIVE_API/files") {
                        bearerAuth(token)
                        parameter("q", "'$eventsFolderId' in parents and name contains 'librarian-events-' and trashed = false")
                        parameter("fields", "nextPageToken,files(id,name,modifiedTime)")
                        parameter("pageSize", 1_000)
                        pageToken?.let { parameter("pageToken", it) }
                    }
                    if (!listResp.status.isSuccess()) {
                        return@withContext LightweightSyncPullResult(
                            error = "Google Drive responded with ${listResp.status.value} while listing sync files",
                        )
                    }
                    val page = compactJson.decodeFromString<DriveSyncFileListResponse>(listResp.bodyAsText())
                    files.addAll(page.files)
                    pageToken = page.nextPageToken
                } while (!pageToken.isNullOrBlank())

                val cursorCandidates = mutableListOf<Long>()
                val failedFileTimes = mutableListOf<Long>()
                // The query's "contains" condition is narrowed here to an exact prefix plus a
                // ".json" suffix.
                val collectedFiles = files
                    .filter { it.name.startsWith("librarian-events-") && it.name.endsWith(".json") }
                    .mapNotNull { fileEntry ->
                        val modifiedMs = fileEntry.modifiedTime?.let(::parseDriveTimestampMs)
                        // Every entry with a parseable time becomes a cursor candidate, including
                        // files skipped as old or as this device's own. Entries without a usable
                        // time are always downloaded and never move the cursor.
                        if (modifiedMs != null) cursorCandidates += modifiedMs
                        // A file modified exactly at the cursor counts as already seen: with
                        // sinceMs = 5000, a file at 5000 is skipped and one at 5001 is downloaded.
                        if (modifiedMs != null && modifiedMs <= sinceMs) return@mapNotNull null
                        try {
                            val downloadResp = httpClient.get("$DRIVE_API/files/${fileEntry.id}") {
                                bearerAuth(token)
                                parameter("alt", "media")
                            }
                            if (!downloadResp.status.isSuccess()) {
                                // error() throws IllegalStateException, which the catch below
                                // handles like any other read failure for this file.
                                error("download responded with ${downloadResp.status.value}")
                            }
                            val parsed = compactJson.decodeFromString<LightweightSyncFile>(downloadResp.bodyAsText())
                            // Files written by this device are skipped.
                            parsed.takeIf { it.deviceId != deviceId }
                        } catch (e: Throwable) {
                            // The broad Throwable catch would otherwise swallow coroutine
                            // cancellation, so cancellation is rethrown.
                            if (e is CancellationException) throw e
                            Napier.w("GoogleDriveSync: failed to read file ${fileEntry.name}: ${e.message}", tag = "GoogleDriveSync")
                            // Unreadable files are recorded apart from cursorCandidates, and both
                            // lists go to lightweightPullCursor. Files dropped only because they
                            // came from this device are not recorded here.
                            if (modifiedMs != null) failedFileTimes += modifiedMs
                            null
                        }
                    }

                // Events and stats are concatenated in listing order, with no deduplication at
                // this step.
                val allEvents = collectedFiles.flatMap { it.events }
                val allBookStats = collectedFiles.flatMap { it.bookStats }
                if (allEvents.isNotEmpty() || allBookStats.isNotEmpty()) {
                    Napier.i("GoogleDriveSync: pulled ${allEvents.size} events, ${allBookStats.size} book stats from ${collectedFiles.size} files", tag = "GoogleDriveSync")
                }
                LightweightSyncPullResult(
                    events = allEvents,
                    bookStats = allBookStats,
                    maxFileTimestampMs = lightweightPullCursor(cursorCandidates, failedFileTimes),
                )
            } catch (e: Exception) {
                // This catches failures outside the per-file handling, such as a findFolder HTTP
                // error or an undecodable listing page.
                Napier.e("GoogleDriveSync: pull failed: ${e.message}", tag = "GoogleDriveSync")
                LightweightSyncPullResult(error = UserErrors.message(e))
            }
        }
    }
}

private const val TAG = "GoogleDriveSync"
private const val FOLDER_NAME = "librarian-sync"
private const val EVENTS_FOLDER_NAME = "events"
private const val FILE_PREFIX = "librarian-events-"
/**
 * As getters, these call googleUrl again on every access instead of caching the result.
 */
private val DRIVE_API get() = googleUrl("https://www.googleapis.com/drive/v3")
private val DRIVE_UPLOAD_API get() = googleUrl("https://www.googleapis.com/upload/drive/v3")

// Matches RFC 3339 timestamps with optional fractional seconds; the fraction is padded or truncated to
// milliseconds. Only UTC ("Z") timestamps are accepted.
private val DRIVE_TIMESTAMP_REGEX =
    Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""")

/**
 * kotlin.time.Instant is experimental, so its use needs this opt-in.
 */
@OptIn(ExperimentalTime::class)
internal fun parseDriveTimestampMs(value: String): Long? {
    // The regex is anchored at both ends, so the whole trimmed string must match.
    val match = DRIVE_TIMESTAMP_REGEX.find(value.trim()) ?: return null
    // The fraction is padded then cut to three digits, truncating rather than rounding: ".5"
    // becomes "500", ".123456" becomes "123", and no fraction becomes "000".
    val fractionalMillis = (match.groupValues[2] + "000").take(3)
    // Numeric offsets such as "+02:00" pass the regex but are rejected here, so only "Z"
    // timestamps produce a value.
    val offset = match.groupValues[3].takeIf { it == "Z" }
        ?: return null
    // Values that fit the pattern but are not real times, such as month 13, make Instant.parse
    // throw, and that is returned as null.
    return runCatching {
        Instant.parse("${match.groupValues[1]}.$fractionalMillis$offset").toEpochMilliseconds()
    }.getOrNull()
}

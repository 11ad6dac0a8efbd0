/*
 * Relays listening events and book stats between devices through a folder in the user's Dropbox.
 * Each push serializes one LightweightSyncFile and uploads it under a name built from the device
 * id and the current time. Each pull goes through listSyncFolder, which follows pagination, then
 * downloads every matching file modified after the cursor and merges those written by other
 * devices. Both fetch a token from getAccessToken on every call and report HTTP and parsing
 * failures as error strings in their result objects. The next pull cursor is computed from the
 * listed and failed file times by lightweightPullCursor.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.backend.drive.dropbox.DropboxEntry
import com.draroren.librarian.domain.backend.drive.dropbox.DropboxPathRequest
import com.draroren.librarian.domain.backend.drive.dropbox.dropboxAuth
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import com.draroren.librarian.util.dropboxUrl
import com.draroren.librarian.util.compactJson
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dropbox implementation of [SyncProvider] - uses the user's own Dropbox account
 * as the relay for cross-device event sync. Each push uploads the events as a new JSON file
 * under `/librarian-sync/events/`, and pulls list that folder and download any files from
 * other devices.
 *
 * Uses Dropbox HTTP API v2 directly through [httpClient].
 *
 * @param getAccessToken Returns a valid Dropbox access token; blank means unauthenticated.
 */
class DropboxSyncProvider(
    private val httpClient: HttpClient,
    private val getAccessToken: suspend () -> String,
    private val deviceId: String,
) : SyncProvider {
    override val id = "dropbox"
    override val displayName = "Dropbox"

    override val isConfigured: Boolean = true // configured dynamically via getAccessToken

    override suspend fun push(
        events: List<ListeningEvent>,
        bookStats: List<BookStats>,
    ): LightweightSyncResult {
        // With nothing to send, this returns zero counts before fetching a token or making any
        // request.
        if (events.isEmpty() && bookStats.isEmpty()) return LightweightSyncResult(0, 0)

        val accessToken = getAccessToken()
        // A blank token counts every event as failed and sends nothing; book stats are not
        // reflected in either count.
        if (accessToken.isBlank()) return LightweightSyncResult(0, events.size, "Dropbox auth required")

        // Encoding and upload run on Dispatchers.Default, and the catch turns any Exception,
        // network or serialization, into a failure for the whole batch.
        return withContext(Dispatchers.Default) {
            try {
                // One timestamp serves both exportedAtMs and the file name. For device "abc" at
                // 5000 ms the path is /librarian-sync/events/librarian-events-abc-5000.json, which
                // matches the prefix and suffix filter that pull applies.
                val now = PlatformTime.currentTimeMillis()
                val syncFile =
                    LightweightSyncFile(
                        deviceId = deviceId,
                        exportedAtMs = now,
                        events = events,
                        bookStats = bookStats,
                    )
                val json = compactJson.encodeToString(LightweightSyncFile.serializer(), syncFile)
                val path = "/librarian-sync/events/librarian-events-$deviceId-$now.json"

                val response =
                    httpClient
                        .post(DROPBOX_UPLOAD_URL) {
                            // Dropbox upload takes its parameters as JSON in the Dropbox-API-Arg
                            // header and the raw file bytes as the body. The "add" mode with
                            // autorename makes a name clash produce a renamed file instead of
                            // overwriting an existing one.
                            dropboxAuth(accessToken)
                            header(
                                "Dropbox-API-Arg",
                                compactJson.encodeToString(
                                    DropboxUploadArg.serializer(),
                                    DropboxUploadArg(path = path, mode = "add", autorename = true),
                                ),
                            )
                            contentType(ContentType.Application.OctetStream)
                            setBody(json)
                        }

                // On success every event is counted as pushed; book stats are uploaded in the same
                // file but are not counted.
                if (response.status.isSuccess()) {
                    Napier.i(
                        "DropboxSync: pushed ${events.size} events, ${bookStats.size} book stats as $path",
                        tag = DROPBOX_TAG,
                    )
                    LightweightSyncResult(events.size, 0)
                } else {
                    // A non-2xx status fails the whole batch and puts the status in the error
                    // text; nothing is retried.
                    Napier.w("DropboxSync: push failed HTTP ${response.status}", tag = DROPBOX_TAG)
                    LightweightSyncResult(
                        0,
                        events.size,
                        "HTTP ${response.status}",
                    )
                }
            } catch (e: Exception) {
                Napier.e("DropboxSync: push failed: ${e.message}", tag = DROPBOX_TAG)
                LightweightSyncResult(
                    0,
                    events.size,
                    UserErrors.message(e),
                )
            }
        }
    }

    override suspend fun pull(sinceMs: Long): LightweightSyncPullResult {
        val accessToken = getAccessToken()
        if (accessToken.isBlank()) {
            return LightweightSyncPullResult(
                error = "Dropbox auth required",
            )
        }

        return withContext(Dispatchers.Default) {
            try {
                // List all files in the sync/events/ folder.
                val listTimes = mutableListOf<Long>()
                // listTimes records the server time of every matching listed file, including files
                // skipped as already seen. failedTimes records files whose download or decoding
                // failed. Both feed lightweightPullCursor for the returned cursor.
                val failedTimes = mutableListOf<Long>()
                val listResult = listSyncFolder(accessToken)
                // A listing error ends the pull at once with no events and no cursor value.
                listResult.error?.let { error ->
                    return@withContext LightweightSyncPullResult(
                        error = error,
                    )
                }
                val syncFiles = mutableListOf<LightweightSyncFile>()

                for (entry in listResult.entries) {
                    // Only file entries named librarian-events-*.json are considered, so folders
                    // and unrelated files in the folder are ignored.
                    if (entry.tag != "file") continue
                    if (!entry.name.startsWith("librarian-events-") ||
                        !entry.name.endsWith(".json")
                    ) {
                        continue
                    }

                    // An entry without a lower-case path is skipped before its time is recorded.
                    val path = entry.pathLower ?: continue
                    // When serverModified is null, entryTime is null and the cursor check below
                    // cannot apply, so such a file is downloaded on every pull. Example: with
                    // sinceMs 1000, an entry at 1000 is skipped and one at 1001 is downloaded.
                    val entryTime = entry.serverModified?.let(::parseDriveTimestampMs)
                    entryTime?.let(listTimes::add)

                    // Skip files whose Dropbox server_modified timestamp is not newer than our
                    // cursor - this avoids re-downloading files we already processed.
                    if (entryTime != null && entryTime <= sinceMs) continue

                    val syncFile =
                        try {
                            // Download the file.
                            val downloadResponse =
                                httpClient
                                    .post(DROPBOX_DOWNLOAD_URL) {
                                        dropboxAuth(accessToken)
                                        // The download endpoint also takes its path in the
                                        // Dropbox-API-Arg header; the request has no body.
                                        header(
                                            "Dropbox-API-Arg",
                                            compactJson.encodeToString(
                                                DropboxPathRequest.serializer(),
                                                DropboxPathRequest(path = path),
                                            ),
                                        )
                                    }

                            // A bad status is thrown with error() so it takes the same catch path
                            // as a decode failure.
                            if (!downloadResponse.status.isSuccess()) {
                                error("download responded with ${downloadResponse.status.value}")
                            }
                            // A file written by this device becomes null and is skipped by the
                            // continue below without being recorded as failed.
                            compactJson
                                .decodeFromString<LightweightSyncFile>(downloadResponse.bodyAsText())
                                .takeIf { it.deviceId != deviceId }
                        } catch (error: Throwable) {
                            // Cancellation is rethrown so it is not logged as a per-file failure.
                            // Any other throwable logs the file name, records its time in
                            // failedTimes and moves on to the next entry.
                            if (error is CancellationException) throw error
                            Napier.w(
                                "DropboxSync: failed to read ${entry.name}: ${error.message}",
                                tag = DROPBOX_TAG,
                            )
                            entryTime?.let(failedTimes::add)
                            null
                        } ?: continue
                    syncFiles += syncFile
                }

                // Events and stats are concatenated in listing order; no deduplication happens
                // here.
                val allRemoteEvents = syncFiles.flatMap { it.events }
                val allRemoteBookStats = syncFiles.flatMap { it.bookStats }

                if (allRemoteEvents.isNotEmpty() || allRemoteBookStats.isNotEmpty()) {
                    Napier.i(
                        "DropboxSync: pulled ${allRemoteEvents.size} events, " +
                            "${allRemoteBookStats.size} book stats from ${syncFiles.size} files",
                        tag = DROPBOX_TAG,
                    )
                }

                LightweightSyncPullResult(
                    events = allRemoteEvents,
                    bookStats = allRemoteBookStats,
                    maxFileTimestampMs = lightweightPullCursor(listTimes, failedTimes),
                )
            } catch (e: Exception) {
                // Failures outside the per-file block, such as a listing body that cannot be
                // decoded, become an error result with no events.
                Napier.e("DropboxSync: pull failed: ${e.message}", tag = DROPBOX_TAG)
                LightweightSyncPullResult(
                    error = UserErrors.message(e),
                )
            }
        }
    }

    /**
     * Either carries the collected entries with a null error, or an empty list with a message
     * explaining why listing failed.
     */
    private class DropboxListingResult(
        val entries: List<DropboxEntry>,
        val error: String?,
    )

    /**
     * List Dropbox sync/events/ folder, handling pagination (`has_more` + `cursor`).
     */
    private suspend fun listSyncFolder(accessToken: String): DropboxListingResult {
        /**
         * The first page comes from list_folder with a JSON body built from DropboxListFolderArg;
         * later pages use list_folder/continue.
         */
        var response =
            httpClient
                .post(DROPBOX_LIST_FOLDER_URL) {
                    dropboxAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody(DropboxListFolderArg(path = "/librarian-sync/events"))
                }

        if (!response.status.isSuccess()) {
            val errorBody = response.bodyAsText()
            // A missing folder means no device has pushed yet - that's an empty listing, not a
            // failure. Anything else (expired token, missing scope, server error) is reported.
            if (response.status.value == 409 && errorBody.contains("path/not_found")) {
                return DropboxListingResult(entries = emptyList(), error = null)
            }
            val reason =
                when (response.status.value) {
                    // 401 and 403 get specific reconnect and permission messages; any other status
                    // keeps its raw value in the text.
                    401 -> "Dropbox rejected the access token - reconnect the Dropbox account"
                    403 -> "Dropbox refused the request - the app is missing the files.metadata.read permission"
                    else -> "Dropbox responded with ${response.status} while listing the sync folder"
                }
            return DropboxListingResult(emptyList(), reason)
        }

        /**
         * The decoded page supplies hasMore and the cursor that drives the loop below.
         */
        var result: DropboxListFolderResult = response.body()

        val allEntries = mutableListOf<DropboxEntry>()
        allEntries.addAll(result.entries)

        // Paginate while there are more results.
        while (result.hasMore && result.cursor.isNotBlank()) {
            response =
                httpClient
                    .post(DROPBOX_LIST_FOLDER_CONTINUE_URL) {
                        dropboxAuth(accessToken)
                        contentType(ContentType.Application.Json)
                        setBody(DropboxContinueArg(cursor = result.cursor))
                    }

            // A failed continue page returns the entries gathered so far with no error, so the
            // pull still processes them; only an empty collection becomes an error.
            if (!response.status.isSuccess()) {
                // Keep what we got so far rather than discarding the whole listing.
                return if (allEntries.isEmpty()) {
                    DropboxListingResult(
                        emptyList(),
                        "Dropbox responded with ${response.status} while listing the sync folder",
                    )
                } else {
                    DropboxListingResult(allEntries, null)
                }
            }
            result = response.body()
            allEntries.addAll(result.entries)
        }

        return DropboxListingResult(allEntries, null)
    }
}

private const val DROPBOX_TAG = "DropboxSync"
/**
 * These are getters, so dropboxUrl is called again on every access rather than once at load time.
 */
private val DROPBOX_UPLOAD_URL get() = dropboxUrl("https://content.dropboxapi.com/2/files/upload")
private val DROPBOX_DOWNLOAD_URL get() = dropboxUrl("https://content.dropboxapi.com/2/files/download")
private val DROPBOX_LIST_FOLDER_URL get() = dropboxUrl("https://api.dropboxapi.com/2/files/list_folder")
private val DROPBOX_LIST_FOLDER_CONTINUE_URL get() =
    dropboxUrl("https://api.dropboxapi.com/2/files/list_folder/continue")

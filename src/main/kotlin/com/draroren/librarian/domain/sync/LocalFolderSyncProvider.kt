/*
 * Writes this device's listening events and book stats as JSON files into a shared folder and
 * reads the files that other devices left there. Push encodes a single LightweightSyncFile, writes
 * it under the events subfolder, and then prunes this device's old files. Pull lists the same
 * subfolder, decodes only files from other devices modified after the cursor, and merges their
 * contents. It records the timestamps of files that failed to read and passes them, with all
 * listed timestamps, to lightweightPullCursor to get the next cursor. isOwnSyncFile decides which
 * files belong to this device for both pruning and pull filtering.
 */
package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.metadata.PlatformFileOperations
import com.draroren.librarian.domain.model.BookStats
import com.draroren.librarian.domain.model.ListeningEvent
import com.draroren.librarian.util.compactJson
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

private const val TAG = "LocalFolderSync"

private const val EVENTS_SUBPATH = "librarian-sync/events"

/**
 * Event file names are this prefix, then the device id, a dash, a millisecond timestamp and
 * ".json".
 */
private const val FILE_PREFIX = "librarian-events-"

/**
 * Retention period for this device's own events files: 30 days.
 */
const val OWN_FILE_RETENTION_MS = 30L * 24 * 60 * 60 * 1_000

/**
 * True iff [fileName] looks like a lightweight-sync events file owned by
 * [deviceId] (i.e. `librarian-events-<deviceId>-<digits>.json`).
 */
fun isOwnSyncFile(fileName: String, deviceId: String): Boolean {
    val prefix = "$FILE_PREFIX$deviceId-"
    // removePrefix returns the same string when the prefix is absent, so an unchanged name means
    // the file is not this device's.
    val tail = fileName.removePrefix(prefix).takeIf { it != fileName } ?: return false
    // With deviceId "abc", "librarian-events-abc-1700.json" leaves "1700" and matches, while
    // "librarian-events-abc-.json" leaves "" and does not. A name with no ".json" suffix still
    // matches if the rest is all digits.
    val digits = tail.removeSuffix(".json")
    return digits.isNotEmpty() && digits.all { it.isDigit() }
}

/**
 * Lightweight sync provider that writes JSON sync files to a folder.
 *
 * Each push writes a new JSON file named
 * `librarian-events-{deviceId}-{epoch}.json`; old own-device files are pruned.
 * Pull reads events files from other devices that are newer than the cursor and
 * returns both listening events and book stats updates.
 */
class LocalFolderSyncProvider(
    private val fileOperations: PlatformFileOperations,
    private val folderPath: String,
    private val deviceId: String
) : SyncProvider {

    override val id: String = "local_folder"
    override val displayName: String = "Local Folder"

    override val isConfigured: Boolean
        get() = folderPath.isNotBlank()

    override suspend fun push(events: List<ListeningEvent>, bookStats: List<BookStats>): LightweightSyncResult {
        // Nothing is written when there is nothing to send, so empty pushes create no files.
        if (!isConfigured || (events.isEmpty() && bookStats.isEmpty())) {
            return LightweightSyncResult(pushed = 0, failed = 0)
        }

        return try {
            val eventsDir = fileOperations.ensureDirectory(folderPath, "librarian-sync/events")
            // The same value goes into exportedAtMs and into the file name, so the name and the
            // payload agree.
            val now = PlatformTime.currentTimeMillis()
            val syncFile = LightweightSyncFile(
                deviceId = deviceId,
                exportedAtMs = now,
                events = events,
                bookStats = bookStats
            )
            val jsonBytes = compactJson.encodeToString(LightweightSyncFile.serializer(), syncFile).encodeToByteArray()
            val fileName = "librarian-events-$deviceId-$now.json"
            fileOperations.writeFile(eventsDir, fileName, jsonBytes)

            Napier.i(
                "LocalFolderSync: pushed ${events.size} events, ${bookStats.size} book stats " +
                    "to $fileName",
                tag = "LocalFolderSync"
            )
            // Pruning runs after the write, so the new file's modification time is one of the
            // values that can set the pruning baseline. Pruning errors are logged and swallowed,
            // so they never turn a successful push into a failure.
            pruneOwnFiles(eventsDir)

            // Only events are counted, and book stats written in the same file are not included in
            // pushed.
            LightweightSyncResult(pushed = events.size, failed = 0)
        } catch (e: Exception) {
            Napier.e("LocalFolderSync: push failed", e, tag = "LocalFolderSync")
            LightweightSyncResult(pushed = 0, failed = events.size, error = UserErrors.message(e))
        }
    }

    /**
     * Remove own-device sync files older than 30 days.
     * Uses the newest file's timestamp as "now" to avoid wall-clock inconsistency.
     */
    private suspend fun pruneOwnFiles(eventsDir: String) {
        try {
            val files = fileOperations.listFiles(eventsDir)
            val ownFiles = files.filter { isOwnSyncFile(it.name, deviceId) }
            if (ownFiles.isEmpty()) return
            // Ages are measured against the newest own file, not the clock. If the newest file is
            // at day 40, a file from day 5 is 35 days older and is deleted, and one from day 15 is
            // kept.
            val relativeNow = ownFiles.maxOf { it.lastModified }
            val stale = ownFiles.filter { (relativeNow - it.lastModified) > OWN_FILE_RETENTION_MS }
            for (file in stale) {
                // deletePath reports failure as a Result, so one undeletable file is logged and
                // the loop moves on to the rest.
                fileOperations.deletePath(file.path).onFailure { e ->
                    Napier.w(
                        "LocalFolderSync: could not delete old ${file.name}: ${e.message}",
                        tag = "LocalFolderSync"
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so cancelling the coroutine is
            // not turned into a warning.
            throw e
        } catch (e: Exception) {
            Napier.w("LocalFolderSync: pruning old files failed: ${e.message}", tag = "LocalFolderSync")
        }
    }

    override suspend fun pull(sinceMs: Long): LightweightSyncPullResult {
        if (!isConfigured) return LightweightSyncPullResult()

        return try {
            val eventsDir = fileOperations.ensureDirectory(folderPath, "librarian-sync/events")
            val eventFiles = fileOperations.listFiles(eventsDir)
                .filter { it.name.startsWith("librarian-events-") && it.name.endsWith(".json") }

            val allEvents = mutableListOf<ListeningEvent>()
            val allBookStats = mutableListOf<BookStats>()
            val failedTimestamps = mutableListOf<Long>()
            var filesRead = 0

            // Only parse files from other devices that are newer than the cursor.
            val filesToRead = eventFiles.filter { it.lastModified > sinceMs && !isOwnSyncFile(it.name, deviceId) }
            for (file in filesToRead) {
                val result = runCatching {
                    val content = fileOperations.readFile(eventsDir, file.name)
                        ?: error("no readable content")
                    val syncFile = compactJson.decodeFromString(LightweightSyncFile.serializer(), content.decodeToString())
                    // Defense-in-depth: ignore any stray own-device file that reached the parse step.
                    if (syncFile.deviceId == deviceId) null else syncFile
                }
                result.onFailure { e ->
                    if (e is CancellationException) throw e
                    Napier.w(
                        "LocalFolderSync: failed to read ${file.name}, will retry: ${e.message}",
                        tag = "LocalFolderSync"
                    )
                    // The failed file's timestamp goes to the cursor calculation so the next pull
                    // can try that file again.
                    failedTimestamps.add(file.lastModified)
                }.onSuccess { syncFile ->
                    if (syncFile != null) {
                        allEvents.addAll(syncFile.events)
                        allBookStats.addAll(syncFile.bookStats)
                        filesRead++
                    }
                }
            }

            // Timestamps of every listed events file, including own and skipped files, are passed
            // in with the failed ones.
            val maxFileTimestamp = lightweightPullCursor(eventFiles.map { it.lastModified }, failedTimestamps)

            if (allEvents.isNotEmpty() || allBookStats.isNotEmpty()) {
                Napier.i(
                    "LocalFolderSync: pulled ${allEvents.size} events, ${allBookStats.size} book stats " +
                        "from $filesRead files",
                    tag = "LocalFolderSync"
                )
            }
            LightweightSyncPullResult(
                events = allEvents,
                bookStats = allBookStats,
                maxFileTimestampMs = maxFileTimestamp
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e("LocalFolderSync: pull failed", e, tag = "LocalFolderSync")
            LightweightSyncPullResult(error = UserErrors.message(e))
        }
    }
}

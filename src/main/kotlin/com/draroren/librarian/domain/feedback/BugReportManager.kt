/*
 * Builds and sends user feedback reports, attaching diagnostic context gathered from the audio
 * player, token manager, download manager, backend manager and the global log and network
 * collectors. submit first decides whether a download problem is present. It then builds the
 * related data, which is always sent, and optionally the heavier full data, and posts one
 * FeedbackRequest through BookApi. That download-trouble decision steers every later step: which
 * download entry is described, which logs are favoured, and whether successful media transfers
 * stay in the network capture. Log messages, stack traces, backend and request URLs and request
 * bodies pass through SensitiveDataRedactor before they are put into the request.
 */
package com.draroren.librarian.domain.feedback

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.ApiCallEntry
import com.draroren.librarian.data.remote.dto.BookSnapshot
import com.draroren.librarian.data.remote.dto.FeedbackFullData
import com.draroren.librarian.data.remote.dto.FeedbackRelatedData
import com.draroren.librarian.data.remote.dto.FeedbackRequest
import com.draroren.librarian.data.remote.dto.SessionError
import com.draroren.librarian.domain.audio.AudioPlayer
import com.draroren.librarian.domain.auth.TokenManager
import com.draroren.librarian.domain.backend.DraroRenLiteConfig
import com.draroren.librarian.domain.backend.DraroRenServerConfig
import com.draroren.librarian.domain.backend.AudiobookshelfConfig
import com.draroren.librarian.domain.backend.BackendConfig
import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.PlexConfig
import com.draroren.librarian.domain.debug.AppLogCollector
import com.draroren.librarian.domain.debug.LogEntry
import com.draroren.librarian.domain.debug.LogLevel
import com.draroren.librarian.domain.debug.NetworkTracker
import com.draroren.librarian.domain.debug.SensitiveDataRedactor
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.PlatformTime
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Assembles and submits feedback reports.
 *
 * Uses the existing [BookApi] for HTTP calls.
 */
@OptIn(ExperimentalTime::class)
class BugReportManager(
    private val bookApi: BookApi,
    private val audioPlayer: AudioPlayer,
    private val tokenManager: TokenManager,
    private val deviceIdProvider: DeviceIdProvider?,
    private val appVersion: String,
    private val platformOs: String,
    private val backendManager: BackendManager? = null,
    private val downloadManager: DownloadManager? = null,
) {

    /**
     * Check if user is currently experiencing a download problem.
     * Returns true if the message mentions downloads, active downloads have errors,
     * or recent logs contain download trouble entries.
     */
    fun hasDownloadTrouble(category: FeedbackCategory? = null, message: String? = null): Boolean {
        // Check for explicit download-related message
        if (message != null && isDownloadRelatedMessage(message)) return true

        // all problems with downloading is considered as download trouble
        if (downloadManager?.downloadProgress?.value?.values?.any { it.status == DownloadStatus.FAILED || it.error != null } == true) return true

        // check recent logs for download related tags and download errors entries
        val recentLogs = AppLogCollector.logs.value.take(200)

        // Only the first 200 entries of the collector's list are considered, so trouble logged
        // further down is not seen; a single matching entry is enough to return true.
        return recentLogs.any { isDownloadTroubleLog(it) }
    }

    suspend fun submit(
        category: FeedbackCategory,
        message: String,
        includeRelatedData: Boolean,
        includeFullData: Boolean,
    ): Result<Unit> {
        // The decision is computed once and passed down, so related data and full data agree on it
        // even if logs or download state change while they are built.
        val hasDownloadTrouble = hasDownloadTrouble(category, message)
        // Escalate to full data when related data consent is given and download trouble is detected
        val effectiveFullData = includeFullData || (includeRelatedData && hasDownloadTrouble)
        // Both branches build related data. includeRelatedData only controls whether user
        // identity, book snapshot, errors and activity are filled in; app version, platform and
        // backend info are always sent.
        val relatedData = if (includeRelatedData) buildRelatedData(includeRelatedData, hasDownloadTrouble) else buildRelatedData(false, hasDownloadTrouble)
        // Example: includeRelatedData true, includeFullData false and a failed download present
        // gives effectiveFullData true, so full logs and API calls are attached anyway.
        val fullData = if (effectiveFullData) buildFullData(hasDownloadTrouble) else null

        val request = FeedbackRequest(
            category = category.apiValue,
            message = message,
            relatedData = relatedData,
            fullData = fullData,
        )
        // map turns the success value into Unit; a failed Result from submitFeedback is returned
        // unchanged.
        return bookApi.submitFeedback(request)
            .map { } // Discard the response body on success
    }

    private suspend fun buildRelatedData(
        includeUserData: Boolean,
        hasDownloadTrouble: Boolean = false,
    ): FeedbackRelatedData {
        val profile = tokenManager.getUserProfile()
        val playbackInfo = audioPlayer.playbackInfo.value
        val book = playbackInfo.book

        // Get download info for troubled downloads
        val downloadProgressMap = downloadManager?.downloadProgress?.value
        // Picks one download to describe: the first failed or errored one, otherwise the first
        // paused one, otherwise any entry. It stays null without trouble, without a download
        // manager, or when the map is empty.
        val currentDownload = if (hasDownloadTrouble) {
            downloadProgressMap?.values?.firstOrNull {
                it.status == DownloadStatus.FAILED || it.error != null
            } ?: downloadProgressMap?.values?.firstOrNull { it.status == DownloadStatus.PAUSED }
            ?: downloadProgressMap?.values?.firstOrNull()
        } else null

        // A playing book takes priority over the download entry. For a download, the position and
        // duration fields carry bytes downloaded and total bytes, and a non-positive total becomes
        // null. Empty title or author become null, and the status plus any error go into
        // chapterTitle, e.g. status FAILED with error "timeout" gives "Download: FAILED
        // (timeout)".
        val bookSnapshot = when {
            // Has active playback - include playback snapshot
            book != null -> BookSnapshot(
                bookId = book.id,
                title = book.title,
                author = book.author,
                positionMs = playbackInfo.totalBookPositionMs,
                durationMs = playbackInfo.totalBookDurationMs,
                chapterTitle = playbackInfo.currentChapter?.title,
            )
            // Has download problem - include download book info
            currentDownload != null -> BookSnapshot(
                bookId = currentDownload.bookId,
                title = currentDownload.bookTitle.ifEmpty { null },
                author = currentDownload.bookAuthor.ifEmpty { null },
                positionMs = currentDownload.bytesDownloaded,
                durationMs = currentDownload.totalBytes.takeIf { it > 0 },
                chapterTitle = "Download: ${currentDownload.status}${currentDownload.error?.let { " ($it)" } ?: ""}",
            )
            else -> null
        }

        val allLogs = AppLogCollector.logs.value

        // When download trouble exists, prioritize download-related logs so user's problem is captured.
        // The current download state entry goes first in recentActivity.
        val sessionErrors = if (hasDownloadTrouble) {
            // Combine errors with download problem-related logs (errors, failures, retries, pauses), newest first
            val generalErrors = allLogs.filter { it.level >= LogLevel.ERROR }
            // A download log at ERROR level matches both filters, so distinctBy on id removes the
            // duplicate before the list is sorted by descending id and cut to 25.
            val downloadTroubleLogs = allLogs.filter { isDownloadTroubleLog(it) }
            (generalErrors + downloadTroubleLogs)
                .distinctBy { it.id }
                .sortedByDescending { it.id }
                .take(25)
                .map { log ->
                    val prefix = if (log.level != LogLevel.ERROR) "[${log.level}] " else ""
                    // Entries whose level is not ERROR get a prefix with their level, so warning
                    // and info lines pulled in by the trouble filter stand apart from real errors.
                    SessionError(
                        timestamp = log.timestamp.toString(),
                        tag = log.tag,
                        message = SensitiveDataRedactor.redactText(prefix + log.message),
                        stackTrace = log.throwable?.let { SensitiveDataRedactor.redactText(it) },
                    )
                }
        } else {
            // Without trouble, only the first 20 entries at ERROR or above in the collector's
            // order are sent, with no prefix and no download priority.
            allLogs.filter { it.level >= LogLevel.ERROR }.take(20).map { log ->
                SessionError(
                    timestamp = log.timestamp.toString(),
                    tag = log.tag,
                    message = SensitiveDataRedactor.redactText(log.message),
                    stackTrace = log.throwable?.let { SensitiveDataRedactor.redactText(it) },
                )
            }
        }

        // With trouble the list is the state line, up to 20 download lines and up to 15 other
        // INFO-or-above lines, cut to 30. For example 1 + 20 + 15 = 36 entries keeps only 9 of the
        // other lines, so download context survives the cap first.
        val recentActivity = if (hasDownloadTrouble) {
            // Current download state entry first (with all current fields)
            val stateEntry = currentDownload?.let {
                // progress is a fraction, so 0.437 becomes 43 by truncation, not rounding.
                val progPct = (it.progress * 100).toInt()
                val errSuffix = it.error?.let { e -> ", error=$e" } ?: ""
                listOf(
                    "[INFO/DownloadManager] Download state for '${it.bookTitle}' (ID: ${it.bookId}): " +
                        "status=${it.status}, progress=$progPct%, " +
                        "bytes=${it.bytesDownloaded}/${it.totalBytes}, " +
                        "files=${it.completedFileCount}/${it.totalFileCount}$errSuffix"
                )
            } ?: emptyList()

            // Download logs
            val downloadActivity = allLogs
                .filter { isDownloadLog(it) }
                .take(20)
                .map { "[${it.level}/${it.tag}] ${SensitiveDataRedactor.redactText(it.message)}" }

            // Other recent logs for context
            val otherActivity = allLogs
                .filter { it.level >= LogLevel.INFO && !isDownloadLog(it) }
                .take(15)
                .map { "[${it.level}/${it.tag}] ${SensitiveDataRedactor.redactText(it.message)}" }

            (stateEntry + downloadActivity + otherActivity).take(30)
        } else {
            // Without trouble, the first 30 INFO-or-above entries are sent as "[level/tag]
            // message" lines.
            allLogs.filter { it.level >= LogLevel.INFO }.take(30).map { log ->
                "[${log.level}/${log.tag}] ${SensitiveDataRedactor.redactText(log.message)}"
            }
        }

        // Get backend info from BackendManager
        val primarySource = backendManager?.primaryBackend()
        // The config looked up by the primary source's id supplies the type name. Without a config
        // the source's own type name is used, and both are null without a backend manager.
        val backendConfig = primarySource?.let { backendManager?.getConfig(it.id) }
        val backendType = backendConfig?.type?.name ?: primarySource?.type?.name

        val backendUrl = backendConfig?.feedbackUrl()

        // includeUserData gates the identity and device fields plus snapshot, errors and activity;
        // version, platform and backend fields are sent regardless.
        return FeedbackRelatedData(
            userId = if (includeUserData) profile?.id else null,
            userEmail = if (includeUserData) profile?.email else null,
            deviceId = if (includeUserData) deviceIdProvider?.getDeviceId() else null,
            deviceName = if (includeUserData) deviceIdProvider?.getDeviceName() else null,
            appVersion = appVersion,
            platformOs = platformOs,
            backendType = backendType,
            backendUrl = backendUrl,
            bookSnapshot = if (includeUserData) bookSnapshot else null,
            sessionErrors = if (includeUserData) sessionErrors else emptyList(),
            recentActivity = if (includeUserData) recentActivity else emptyList(),
        )
    }

    /** Redacted server URL of the backend, or null for unknown backend types. */
    private fun BackendConfig.feedbackUrl(): String? {
        // DraroRenServerConfig exposes its address as apiUrl, and the other three known types as
        // serverUrl. Any other config yields null, so no URL is sent.
        val rawUrl = when (this) {
            is DraroRenServerConfig -> apiUrl
            is DraroRenLiteConfig -> serverUrl
            is AudiobookshelfConfig -> serverUrl
            is PlexConfig -> serverUrl
            else -> null
        }
        return rawUrl?.let { SensitiveDataRedactor.redactUrl(it) }
    }

    private fun buildFullData(hasDownloadTrouble: Boolean = false): FeedbackFullData {
        val allLogs = AppLogCollector.logs.value

        val logs = if (hasDownloadTrouble) {
            // Capture current download state so the failing book's status/progress/bytes/files
            // appears even if AppLogCollector misses entries.
            val downloadProgressMap = downloadManager?.downloadProgress?.value
            // Unlike the related data there is no paused preference here: the first failed or
            // errored entry wins, otherwise the first entry of any status.
            val currentDownload = downloadProgressMap?.values?.firstOrNull {
                it.status == DownloadStatus.FAILED || it.error != null
            } ?: downloadProgressMap?.values?.firstOrNull()

            // The state entry is timestamped with the current time and prepended after the sort,
            // so it always comes first and the list can hold 301 entries.
            val downloadStateEntry = currentDownload?.let {
                listOf(
                    com.draroren.librarian.data.remote.dto.LogEntry(
                        timestamp = Instant.fromEpochMilliseconds(PlatformTime.currentTimeMillis()).toString(),
                        level = "INFO",
                        tag = "DownloadManager",
                        message = "Current download state for '${it.bookTitle}' (ID: ${it.bookId}): status=${it.status}, " +
                            "progress=${(it.progress * 100).toInt()}%, " +
                            "bytes=${it.bytesDownloaded}/${it.totalBytes}, " +
                            "files=${it.completedFileCount}/${it.totalFileCount}" +
                            (it.error?.let { e -> ", error=$e" } ?: ""),
                        throwable = null,
                    )
                )
            } ?: emptyList()

            // When download trouble exists, prioritize download-related logs
            // so the user's problem is captured; keep the rest for context.
            val downloadLogs = allLogs.filter { isDownloadLog(it) }.take(200)
            // otherLogs keeps the newest entries that fit beside the download logs, so the
            // take(300) after sorting by descending id never drops a download log.
            val otherLogs = allLogs.filter { !isDownloadLog(it) }
                .sortedByDescending { it.id }
                .take(300 - downloadLogs.size)

            (downloadLogs + otherLogs)
                .distinctBy { it.id }
                .sortedByDescending { it.id }
                .take(300)
                .map { entry ->
                    com.draroren.librarian.data.remote.dto.LogEntry(
                        timestamp = entry.timestamp.toString(),
                        level = entry.level.name,
                        tag = entry.tag,
                        message = SensitiveDataRedactor.redactText(entry.message),
                        throwable = entry.throwable?.let { SensitiveDataRedactor.redactText(it) },
                    )
                }.let { downloadStateEntry + it }
        } else {
            // Without trouble, the first 200 entries are sent in the collector's order, with no
            // re-sorting and no download priority.
            allLogs.take(200).map { entry ->
                com.draroren.librarian.data.remote.dto.LogEntry(
                    timestamp = entry.timestamp.toString(),
                    level = entry.level.name,
                    tag = entry.tag,
                    message = SensitiveDataRedactor.redactText(entry.message),
                    throwable = entry.throwable?.let { SensitiveDataRedactor.redactText(it) },
                )
            }
        }

        // Network capture: filter out noise (including successful large downloads/streams)
        val downloadUrlPatterns = listOf("/download", "/stream", "/audio", ".mp3", ".m4b", ".ogg")
        val relevantRequests = NetworkTracker.requests.value.filter { req ->
            val isSuccess = req.statusCode in 200..299
            val isDownloadUrl = downloadUrlPatterns.any { req.url.contains(it, ignoreCase = true) }
            // Successful 2xx requests whose URL contains a media pattern are dropped unless there
            // is trouble. For example, a 200 for /audio/part1.mp3 is removed, while a 416 for the
            // same URL or any non-media call is kept; with trouble nothing is filtered.
            hasDownloadTrouble || !(isSuccess && isDownloadUrl)
        }

        // Only the first 20 remaining requests are kept. Bodies are redacted first and then cut to
        // MAX_API_CALL_BYTES characters, since String.take counts characters.
        val apiCalls = relevantRequests.take(20).map { req ->
            ApiCallEntry(
                timestamp = req.timestamp.toString(),
                method = req.method,
                url = SensitiveDataRedactor.redactUrl(req.url),
                statusCode = req.statusCode,
                requestBody = SensitiveDataRedactor.redactBody(req.requestBody)?.take(MAX_API_CALL_BYTES),
                responseBody = SensitiveDataRedactor.redactBody(req.responseBody)?.take(MAX_API_CALL_BYTES),
                durationMs = req.durationMs,
            )
        }

        return FeedbackFullData(
            logs = logs,
            apiCalls = apiCalls,
        )
    }

    /** Identify download-related log entries emitted by the desktop Ketch wrapper and app download code. */
    internal fun isDownloadLog(entry: LogEntry): Boolean {
        // Checks run from strongest signal to weakest: a tag match first, then known markers in
        // the message, then a plain mention of download.
        val tag = entry.tag
        val msg = entry.message
        // High-signal tags from desktop downloads and app download managers
        if (tag.equals("SimpleDownloadManager", ignoreCase = true) ||
            tag.equals("DownloadTransferJobService", ignoreCase = true) ||
            tag.equals("DownloadForegroundWorker", ignoreCase = true) ||
            tag.equals("IOSDownloadManager", ignoreCase = true) ||
            tag.equals("DesktopDownloadManager", ignoreCase = true) ||
            tag.equals("DownloadError", ignoreCase = true) ||
            tag.contains("Download", ignoreCase = true) ||
            tag.contains("Ketch", ignoreCase = true)
        ) {
            return true
        }
        // Messages from download managers, including explicit [DownloadError] markers
        if (msg.contains("[DownloadError]", ignoreCase = true) ||
            msg.contains("KetchDownloadManager", ignoreCase = true) ||
            msg.contains("SimpleDownloadManager", ignoreCase = true)
        ) {
            return true
        }
        // Conservative fallback: any message containing "download" but not obviously from other systems (player/audio stream)
        if (msg.contains("download", ignoreCase = true)) {
            // Example: tag "PlayerService" with message "download complete" returns false, while
            // tag "Sync" with "download started" returns true.
            val lowerTag = tag.lowercase()
            return !lowerTag.contains("player") && !lowerTag.contains("audioservice") &&
                !lowerTag.contains("media3") && !lowerTag.contains("cover")
        }
        // Reached only when neither the tag nor the message mentions downloads in any checked
        // form.
        return false
    }

    /**
     * Download-specific entries that indicate a problem: errors, warnings, and messages
     * mentioning failures, corruption, timeouts, retries, resumable pauses or storage issues.
     */
    internal fun isDownloadTroubleLog(entry: LogEntry): Boolean {
        // Only entries already classed as download logs qualify. Among them, ERROR and above and
        // WARNING count outright, relying on the ordering of LogLevel.
        if (!isDownloadLog(entry)) return false
        if (entry.level >= LogLevel.ERROR) return true
        if (entry.level == LogLevel.WARNING) return true

        // Lower levels need one of these substrings of the lowercased message. For example, an
        // INFO line "Retrying chunk 3" becomes "retrying chunk 3" and matches "retry".
        val msgLower = entry.message.lowercase()
        return msgLower.contains("fail") ||
            msgLower.contains("error") ||
            msgLower.contains("corrupt") ||
            msgLower.contains("timeout") ||
            msgLower.contains("timed out") ||
            msgLower.contains("retry") ||
            msgLower.contains("pausing resumable") ||
            msgLower.contains("enospc") ||
            msgLower.contains("storage") ||
            msgLower.contains("not satisfiable")
    }

    private fun isDownloadRelatedMessage(message: String): Boolean {
        val lower = message.lowercase()
        // Matching is by substring on the lowercased text, so "Can't Download this book" and
        // "downloaded twice" both count as download-related.
        return lower.contains("download") ||
            lower.contains("downloading") ||
            lower.contains("can't download") ||
            lower.contains("cannot download") ||
            lower.contains("failed to download")
    }

    companion object {
        /**
         * Caps each redacted request and response body in apiCalls, measured in characters of the
         * String.
         */
        private const val MAX_API_CALL_BYTES = 5000
    }
}

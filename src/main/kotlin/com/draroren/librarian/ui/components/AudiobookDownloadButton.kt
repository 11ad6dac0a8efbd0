/*
 * Shows one icon button whose look and tap action both follow a single download status for the
 * given book. The status comes from the download manager's progress map when that map has an entry
 * for the book, and otherwise from the book's own downloaded flag. A tap launches a coroutine that
 * starts, pauses, resumes or retries the download through the manager, depending on that status.
 * Failures that look like a missing download directory go to the optional callback, and other
 * failures are only logged.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.domain.tracking.ActionTracker
import com.draroren.librarian.ui.util.stringResource
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Interactive button for downloading/pausing/resuming an audiobook
 * Displays different states based on download status
 */
@Suppress("LongMethod")
@Composable
fun AudiobookDownloadButton(
    book: Book,
    modifier: Modifier = Modifier,
    downloadManager: DownloadManager = koinInject(),
    actionTracker: ActionTracker = koinInject(),
    onDownloadDirectoryNotSet: ((String) -> Unit)? = null
) {
    // Keeps the id in a local so the progress lookup, the remember keys and the pause and resume
    // calls all use the same value.
    val bookId = book.id
    // Collects the manager's progress map into Compose state. The initial empty map means that,
    // before the first emission, every lookup misses and the status falls back to the book's flag.
    val downloadProgressMap by downloadManager
        .downloadProgress
        .collectAsState(initial = emptyMap())
    // Looks up this book's entry, which is null when the manager is not tracking it. Recomputed
    // only when a new map instance arrives.
    val progress = remember(downloadProgressMap) { downloadProgressMap[bookId] }

    // Derive status from progress if available, otherwise fallback to book state
    val status = remember(progress, book.isDownloaded) {
        // A tracked entry always wins. A PAUSED entry yields PAUSED even if the book is marked
        // downloaded, while no entry with isDownloaded true yields COMPLETED and no entry with
        // isDownloaded false yields QUEUED.
        progress?.status ?: if (book.isDownloaded) {
            DownloadStatus.COMPLETED
        } else {
            DownloadStatus.QUEUED
        }
    }

    // Falls back to 0f when there is no entry, so a determinate indicator drawn with this value
    // starts empty.
    val progressValue = remember(progress) { progress?.progress ?: 0f }
    // This scope belongs to the composition, so a launched action is cancelled if the button
    // leaves the screen.
    val scope = rememberCoroutineScope()

    // The click lambda is rebuilt whenever any key changes, above all status. A tap therefore acts
    // on the status seen at the last recomposition, not on a status read at tap time.
    val onClick = remember(status, scope, book, downloadManager, actionTracker, onDownloadDirectoryNotSet, bookId) {
        {
            Napier.d("AudiobookDownloadButton: Button clicked for book: ${book.title} (ID: ${book.id})")
            Napier.d("AudiobookDownloadButton: Current status: $status")

            // Runs the manager's suspend calls off the click callback. Taps in quick succession
            // each launch their own coroutine.
            scope.launch {
                // The catch only sees thrown exceptions. Failures returned inside a Result are
                // handled in the branches below.
                try {
                    // The action is chosen from the same status that picks the icon, so each icon
                    // taps through to the branch of the same status.
                    when (status) {
                        DownloadStatus.QUEUED -> {
                            Napier.d("AudiobookDownloadButton: Starting download...")
                            // Returns a Result, so success and failure are checked on it rather
                            // than by catching.
                            val result = downloadManager.startDownload(book)
                            Napier.d("AudiobookDownloadButton: Download result: $result")

                            // Only track successful downloads
                            if (result.isSuccess) {
                                actionTracker.trackBookDownloaded(book.id, book.title)
                            }
                            // The user-facing message is matched, ignoring case, against three
                            // phrases. For example, a message containing "Missing Permissions"
                            // matches and goes to the callback, while any other text is only
                            // logged as an error.
                            if (result.isFailure) {
                                val error = UserErrors.message(result.exceptionOrNull())
                                if (error.contains("No download location configured", ignoreCase = true) ||
                                    error.contains("missing permissions", ignoreCase = true) ||
                                    error.contains("No download directory selected", ignoreCase = true)
                                ) {
                                    Napier.w("AudiobookDownloadButton: Download directory not set: $error")
                                    // When no callback was passed, the warning log is the only
                                    // effect.
                                    onDownloadDirectoryNotSet?.invoke(error)
                                } else {
                                    Napier.e("AudiobookDownloadButton: Download failed with error: '$error'")
                                }
                            }
                        }

                        // Starts the download the same way as QUEUED, but the result is only
                        // logged: it is neither tracked nor routed to the callback.
                        DownloadStatus.QUEUED_FOR_WIFI -> {
                            val result = downloadManager.startDownload(book)
                            Napier.d("AudiobookDownloadButton: Download result (Wi-Fi): $result")
                        }

                        // Both downloading states count as in progress, so a tap pauses either
                        // one.
                        DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADING_PLAYABLE -> {
                            downloadManager.pauseDownload(bookId)
                        }

                        DownloadStatus.PAUSED -> {
                            // Resumes by id only, so the book object is not needed here.
                            downloadManager.resumeDownload(bookId)
                        }

                        DownloadStatus.COMPLETED -> {
                            // Already downloaded, no action needed
                        }

                        DownloadStatus.PREPARING, DownloadStatus.EXTRACTING -> {
                            // Processing, no action needed
                        }

                        // Retries with the same directory check as QUEUED, but a successful retry
                        // is not tracked.
                        DownloadStatus.FAILED -> {
                            Napier.d("AudiobookDownloadButton: Retrying failed download...")
                            val result = downloadManager.startDownload(book)
                            Napier.d("AudiobookDownloadButton: Retry result: $result")

                            if (result.isFailure) {
                                val error = UserErrors.message(result.exceptionOrNull())
                                if (error.contains("No download location configured", ignoreCase = true) ||
                                    error.contains("missing permissions", ignoreCase = true) ||
                                    error.contains("No download directory selected", ignoreCase = true)
                                ) {
                                    Napier.w("AudiobookDownloadButton: Download directory not set: $error")
                                    onDownloadDirectoryNotSet?.invoke(error)
                                } else {
                                    Napier.e("AudiobookDownloadButton: Retry failed with error: '$error'")
                                }
                            }
                        }

                        // Restarts with the same failure handling as a retry and, likewise, does
                        // not track success.
                        DownloadStatus.CANCELLED -> {
                            // Allow restarting cancelled downloads
                            Napier.d("AudiobookDownloadButton: Restarting cancelled download...")
                            val result = downloadManager.startDownload(book)
                            Napier.d("AudiobookDownloadButton: Restart result: $result")

                            if (result.isFailure) {
                                val error = UserErrors.message(result.exceptionOrNull())
                                if (error.contains("No download location configured", ignoreCase = true) ||
                                    error.contains("missing permissions", ignoreCase = true) ||
                                    error.contains("No download directory selected", ignoreCase = true)
                                ) {
                                    Napier.w("AudiobookDownloadButton: Download directory not set: $error")
                                    onDownloadDirectoryNotSet?.invoke(error)
                                } else {
                                    Napier.e("AudiobookDownloadButton: Restart failed with error: '$error'")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The logged status is the one captured when the lambda was built.
                    Napier.e("AudiobookDownloadButton: Action failed for status $status", e)
                }
            }
        }
    }

    // The button forwards taps to the remembered lambda, so a recomposition that keeps the same
    // keys reuses the same action.
    ExpressiveIconButton(
        onClick = { onClick() },
        modifier = modifier
    ) {
        // The first matching branch picks the content, and each status listed here matches exactly
        // one branch.
        when {
            // PREPARING shows an indeterminate spinner, since no progress value is passed.
            status == DownloadStatus.PREPARING -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }

            // Both queued states share the download icon, just as both start a download on tap.
            status == DownloadStatus.QUEUED ||
                status == DownloadStatus.QUEUED_FOR_WIFI -> {
                Icon(
                    imageVector = Icons.Default.CloudDownload,
                    contentDescription = stringResource("download_cd"),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // Only here does the spinner show progressValue. For example, an entry with progress
            // 0.5f draws a half-filled ring.
            status.isActiveDownload() -> {
                CircularProgressIndicator(
                    progress = { progressValue },
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }

            // The play arrow marks a paused download, which a tap resumes.
            status == DownloadStatus.PAUSED -> {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = stringResource("resume_download_cd"),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // A completed download shows an icon but does nothing on tap.
            status == DownloadStatus.COMPLETED -> {
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = stringResource("downloaded_cd"),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // EXTRACTING has no progress of its own and shows the same indeterminate spinner as
            // PREPARING.
            status == DownloadStatus.EXTRACTING -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }

            // The error tint is the only visual difference from the QUEUED and CANCELLED icons.
            // The content description also differs.
            status == DownloadStatus.FAILED -> {
                Icon(
                    imageVector = Icons.Default.CloudDownload,
                    contentDescription = stringResource("retry_download_cd"),
                    tint = MaterialTheme.colorScheme.error
                )
            }

            // Same icon and tint as QUEUED, with its own content description.
            status == DownloadStatus.CANCELLED -> {
                Icon(
                    imageVector = Icons.Default.CloudDownload,
                    contentDescription = stringResource("download_again_cd"),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            else -> {}
        }
    }
}

/**
 * True for exactly DOWNLOADING and DOWNLOADING_PLAYABLE, the same pair the click handler pauses.
 */
private fun com.draroren.librarian.domain.model.DownloadStatus.isActiveDownload(): Boolean =
    this == com.draroren.librarian.domain.model.DownloadStatus.DOWNLOADING ||
        this == com.draroren.librarian.domain.model.DownloadStatus.DOWNLOADING_PLAYABLE

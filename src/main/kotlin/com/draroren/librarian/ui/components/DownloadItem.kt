/*
 * Draws one row of the downloads list and holds the helpers the row relies on. The row never calls
 * DownloadManager itself, and its buttons only run the lambdas it is given. DownloadActionClick is
 * a ready-made lambda that runs the pause-or-resume call in a coroutine scope the caller owns. The
 * status enum becomes a strings.properties key that is looked up through stringResource, unless
 * the row carries an error message, which is shown instead. logFailure lets callers of the
 * manager's Result-returning calls report a failure without handling success.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.util.stringResource
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Logs a failed download-manager call; a success is silent. */
internal fun Result<Unit>.logFailure(operation: String, bookId: Int) {
    // The warning carries the operation name, the book id and the exception's message under the
    // "Downloads" tag, with the throwable attached for its stack trace.
    exceptionOrNull()?.let { Napier.w("$operation failed for book $bookId: ${it.message}", it, tag = "Downloads") }
}

/** Click handler that pauses an active download or resumes/retries a waiting one. */
class DownloadActionClick(
    private val coroutineScope: CoroutineScope,
    private val downloadInfo: DownloadProgress,
    private val downloadManager: DownloadManager
) : Function0<Unit> {
    override operator fun invoke() {
        // launch returns at once, so the click never blocks the UI thread. The work lives and is
        // cancelled with the given scope, and each click starts its own coroutine.
        coroutineScope.launch { pauseOrResumeDownload(downloadManager, downloadInfo) }
    }
}

/** The strings.properties key of a download's status label. */
private fun downloadStatusKey(status: DownloadStatus): String = when (status) {
    // The when has no else branch, so a new DownloadStatus value fails to compile until it gets a
    // key here.
    DownloadStatus.PREPARING -> "download_status_preparing"
    DownloadStatus.QUEUED -> "download_status_queued"
    DownloadStatus.QUEUED_FOR_WIFI -> "download_status_queued_wifi"
    DownloadStatus.DOWNLOADING -> "download_status_downloading"
    DownloadStatus.DOWNLOADING_PLAYABLE -> "download_status_playable"
    DownloadStatus.EXTRACTING -> "download_status_extracting"
    DownloadStatus.COMPLETED -> "download_status_completed"
    DownloadStatus.FAILED -> "download_status_failed"
    DownloadStatus.CANCELLED -> "download_status_cancelled"
    DownloadStatus.PAUSED -> "download_status_paused"
}

/** One row of the downloads list: title, status, progress and its actions. */
@Composable
fun DownloadItem(
    progress: DownloadProgress,
    downloadManager: DownloadManager,
    onDownloadClick: () -> Unit,
    onCancelClick: () -> Unit,
    onNavigateToBook: (Int) -> Unit,
    onClearClick: (() -> Unit)? = null,
) {
    // Tapping the card anywhere outside its buttons opens the book by its bookId.
    Card(onClick = { onNavigateToBook(progress.bookId) }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(progress.bookTitle, style = MaterialTheme.typography.titleSmall)
                if (progress.bookAuthor.isNotBlank()) Text(progress.bookAuthor, style = MaterialTheme.typography.bodySmall)
                // A non-null error replaces the status label, so a failed row shows the error
                // message instead of the failed label.
                Text(progress.error ?: stringResource(downloadStatusKey(progress.status)), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (progress.status != DownloadStatus.COMPLETED) {
                    // The bar is drawn for every status except COMPLETED, PAUSED and FAILED
                    // included. Progress is passed as a lambda, so it is read when the bar draws.
                    LinearProgressIndicator(progress = { progress.progress }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                }
            }
            // A non-null onClearClick switches the row to a single delete button in place of the
            // pause/play and cancel pair.
            if (onClearClick != null) {
                IconButton(onClick = onClearClick) { Icon(Icons.Default.Delete, contentDescription = stringResource("delete")) }
            } else {
                // Only the two downloading states count as active. Every other status, PAUSED,
                // QUEUED and FAILED among them, shows the play icon, and both icons call the same
                // onDownloadClick.
                val active = progress.status == DownloadStatus.DOWNLOADING || progress.status == DownloadStatus.DOWNLOADING_PLAYABLE
                IconButton(onClick = onDownloadClick) { Icon(if (active) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null) }
                IconButton(onClick = onCancelClick) { Icon(Icons.Default.Close, contentDescription = stringResource("common_cancel")) }
            }
        }
    }
}

/*
 * Draws a small circular badge showing one book's download state. The state comes from the
 * download manager's live progress map, falling back to the book's own downloaded flag. Active
 * work shows a progress ring, a few settled states show a tinted icon with a content description,
 * and a missing, queued or cancelled state draws nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.util.stringResource
import org.koin.compose.koinInject

@Composable
fun BookDownloadStatusBadge(
    book: Book,
    modifier: Modifier = Modifier,
    downloadManager: DownloadManager = koinInject()
) {
    // Collecting the flow recomposes the badge whenever any entry changes; until the first
    // emission the map is empty, so only isDownloaded decides the state.
    val progressMap by downloadManager.downloadProgress.collectAsState(emptyMap())
    val progressInfo = progressMap[book.id]
    
    // A live entry takes precedence over the stored flag, so a downloaded book whose entry is
    // FAILED shows the retry icon rather than play.
    val status = progressInfo?.status ?: if (book.isDownloaded) DownloadStatus.COMPLETED else null

    // Returning here emits no Box at all, so the caller's modifier takes no space for these
    // states.
    if (status == null || status == DownloadStatus.QUEUED || status == DownloadStatus.CANCELLED) return

    // Processing states fall through to null here because the progress ring below draws them
    // instead of an icon.
    val iconData = when (status) {
        DownloadStatus.COMPLETED -> Icons.Default.PlayArrow to stringResource("downloaded_cd")
        DownloadStatus.QUEUED_FOR_WIFI -> Icons.Default.CloudDownload to stringResource("download_cd")
        DownloadStatus.PAUSED -> Icons.Default.Pause to stringResource("resume_download_cd")
        DownloadStatus.FAILED -> Icons.Default.ErrorOutline to stringResource("retry_download_cd")
        else -> null
    }
    
    val isProcessing = status == DownloadStatus.DOWNLOADING || 
                       status == DownloadStatus.DOWNLOADING_PLAYABLE || 
                       status == DownloadStatus.EXTRACTING || 
                       status == DownloadStatus.PREPARING

    val contentTint = if (status == DownloadStatus.FAILED) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }

    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)),
        contentAlignment = Alignment.Center
    ) {
        if (isProcessing) {
            // A missing entry gives 0f, drawing an empty ring rather than skipping the indicator.
            CircularProgressIndicator(
                progress = { progressInfo?.progress ?: 0f },
                modifier = Modifier
                    .size(16.dp)
                    .padding(1.dp),
                strokeWidth = 2.dp
            )
        } else if (iconData != null) {
            // Any status matched by neither the processing check nor the icon table leaves an
            // empty tinted circle.
            Icon(
                imageVector = iconData.first,
                contentDescription = iconData.second,
                modifier = Modifier.size(16.dp),
                tint = contentTint
            )
        }
    }
}

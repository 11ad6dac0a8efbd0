/*
 * Prebuilt composable lambdas for the download manager UI: action icons and sample progress cards
 * filled with fixed data. Each is stored once as a val in a nested object, so callers reuse the
 * same lambda instance wherever a @Composable () -> Unit slot is expected. Nothing composes when
 * the object is initialised. The string lookups, theme reads and card rendering run only when a
 * lambda is invoked inside composition. The sample cards pass empty lambdas for their two
 * callbacks, so their buttons do nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import com.draroren.librarian.ui.util.stringResource

/**
 * Singleton composable lambdas used by the download manager UI.
 */
internal object ComposableSingletons {

    // Icon composables - cached to avoid recreation
    internal object DownloadManagerUIKt {
        /**
         * Icon is given no tint here, so it uses the surrounding content color. The description is
         * looked up by key through stringResource at invocation.
         */
        internal val moveUpIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = stringResource("download_action_move_up")
        ) }

        internal val moveDownIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = stringResource("download_action_move_down")
        ) }

        internal val pauseIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Pause,
            contentDescription = stringResource("download_action_pause")
        ) }

        /**
         * Resume and activate both draw PlayArrow but use different description keys. That lets
         * assistive tools tell the two actions apart even though they look the same.
         */
        internal val resumeIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource("download_action_resume")
        ) }

        internal val activateIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource("download_action_activate")
        ) }

        /**
         * Draws the same vector with the same description key as activateIcon, as a separate
         * lambda instance.
         */
        internal val activateIconTwo: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource("download_action_activate")
        ) }

        internal val retryIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource("download_action_retry")
        ) }

        internal val cancelIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource("download_action_cancel")
        ) }

        /**
         * This val and the three below repeat pauseIcon, resumeIcon, retryIcon and cancelIcon with
         * identical vectors and keys, as independent instances.
         */
        internal val pauseIconTwo: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Pause,
            contentDescription = stringResource("download_action_pause")
        ) }

        internal val resumeIconTwo: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource("download_action_resume")
        ) }

        internal val retryIconTwo: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource("download_action_retry")
        ) }

        internal val cancelIconTwo: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource("download_action_cancel")
        ) }

        /**
         * The tint is read from the current MaterialTheme color scheme on each invocation, so it
         * follows theme changes. onPrimaryContainer is the color meant for content drawn on a
         * primary container surface.
         */
        internal val tintedActivateIcon: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource("download_action_activate"),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        ) }

        // Sample download cards with fixed data
        internal val downloadingCard: @Composable () -> Unit = {
            BookDownloadProgressCard(
            progress = DownloadProgress(
                bookId = 1,
                title = "The Great Gatsby",
                status = DownloadStatus.DOWNLOADING,
                progress = 0.65f,
                bytesDownloaded = 68157440,
                totalBytes = 104857600,
                speed = 2097152,
                eta = 17
            ),
            {},
            {}
        ) }

        /**
         * The fields agree with each other: 103809024 is 99 MiB of the 104857600-byte (100 MiB)
         * total, matching progress 0.99. In downloadingCard above, 68157440 bytes is 65 MiB,
         * matching 0.65. The remaining 35 MiB at a speed of 2097152 bytes (2 MiB) per unit gives
         * 17.5, stored as eta 17.
         */
        internal val failedCard: @Composable () -> Unit = {
            BookDownloadProgressCard(
            progress = DownloadProgress(
                bookId = 1,
                title = "The Great Gatsby",
                status = DownloadStatus.FAILED,
                progress = 0.99f,
                bytesDownloaded = 103809024,
                totalBytes = 104857600,
                error = "Response already received: HttpClientCall[https://downloads.example/api/v1/books/1/download/info.txt, 200 ]"
            ),
            {},
            {}
        ) }

        /**
         * Only the progress argument is passed, so the mini card is shown without callbacks. The
         * fields agree: 47185920 bytes is 45 MiB of 100 MiB, matching progress 0.45.
         */
        internal val miniDownloadingCard: @Composable () -> Unit = {
            MiniBookDownloadProgressCard(progress = DownloadProgress(
                bookId = 1,
                title = "The Great Gatsby",
                status = DownloadStatus.DOWNLOADING,
                progress = 0.45f,
                bytesDownloaded = 47185920,
                totalBytes = 104857600
            )) }
    }
}

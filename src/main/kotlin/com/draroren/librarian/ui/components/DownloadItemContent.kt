/*
 * Renders one row of a lazy download list. It reads the DownloadProgress at the given index and
 * passes it to DownloadItem together with click handlers built from the captured scope and
 * manager. Each handler object is remembered, keyed on the scope, the manager and the entry, so a
 * recomposition reuses it until one of those changes.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.draroren.librarian.domain.download.DownloadManager
import com.draroren.librarian.domain.download.DownloadProgress
import com.draroren.librarian.domain.model.DownloadStatus
import kotlinx.coroutines.CoroutineScope

class DownloadItemContent(
    private val items: List<DownloadProgress>,
    private val downloadManager: DownloadManager,
    private val coroutineScope: CoroutineScope,
    private val onNavigateToBook: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, it: Int) {
        // The index must lie within items, or this lookup throws.
        val downloadInfo = items[it]
        DownloadItem(
            progress = downloadInfo,
            downloadManager = downloadManager,
            onDownloadClick = remember(coroutineScope, downloadInfo, downloadManager) {
                DownloadActionClick(
                    coroutineScope,
                    downloadInfo,
                    downloadManager
                )
            },
            onCancelClick = remember(coroutineScope, downloadManager, downloadInfo) {
                CancelDownloadClick(
                    coroutineScope,
                    downloadManager,
                    downloadInfo
                )
            },
            onNavigateToBook = onNavigateToBook,
            onClearClick = if (downloadInfo.status == DownloadStatus.COMPLETED) {
                // Only a COMPLETED entry gets a clear handler; for any other status, null is
                // passed instead.
                remember(coroutineScope, downloadManager, downloadInfo) {
                    ClearDownloadClick(
                        coroutineScope,
                        downloadManager,
                        downloadInfo
                    )
                }
            } else {
                null
            }
        )
    }
}

/*
 * When a book has no cover, rescans its content path through the repository and, if a cover turns
 * up, publishes the rescanned book as lastLoadedBook in the view model's UI state; otherwise it
 * only logs.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.update

internal suspend fun rescanMissingCover(updatedBook: Book, viewModel : PlayerViewModel, contentPath : String) {
    // Cover is still missing — re-scan to find it
    Napier.i(
        "No cover found for '${updatedBook.title}', triggering rescan for cover",
        tag = "PlayerVM",
    )
    // A thrown exception and a failed result both become null, so either falls through to the
    // error log.
    val rescannedBook = runCatching {
        viewModel.bookRepository.scanAndImportBook(
            bookId = updatedBook.id,
            contentPath = contentPath,
            serverBook = null,
        )
    }.getOrNull()?.getOrNull()
    // Either source counts as a cover; a null localCoverPath counts as missing.
    if (rescannedBook != null && (rescannedBook.localCoverPath?.isNotBlank() == true || rescannedBook.coverUrl.isNotBlank())) {
        Napier.i(
            "Rescan found cover for '${updatedBook.title}': localCoverPath='${rescannedBook.localCoverPath}' coverUrl='${rescannedBook.coverUrl}'",
            tag = "PlayerVM",
        )
        viewModel._uiState.update {
            it.copy(lastLoadedBook = rescannedBook)
        }
    } else {
        Napier.e(
            "Cover still missing after rescan: bookId=${updatedBook.id} title='${updatedBook.title}' contentPath='$contentPath'",
            tag = "PlayerVM",
        )
    }
}

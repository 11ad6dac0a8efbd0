/*
 * Opens the player at a chapter's start position. The selected book is first mapped to a playable
 * id through the repository, and the requested, API and resolved ids are logged before navigation.
 */
package com.draroren.librarian.ui.navigation

import androidx.navigation.NavHostController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.resolvePlayableBookIdForNavigation
import io.github.aakira.napier.Napier

/**
 * Resolves canonical playable id and opens player at the selected chapter start.
 */
suspend fun navigateToDetailsChapter(
    book: Book,
    bookRepository: BookRepository,
    startPositionMs: Long,
    navController: NavHostController
) {
    val resolvedBookId = resolvePlayableBookIdForNavigation(book, bookRepository)
    Napier.i(
        "Details Chapter: requestedId=${book.id}, apiId=${book.apiId}, resolvedPlayableId=$resolvedBookId, positionMs=$startPositionMs, title='${book.title}'",
        tag = "LibrarianNavGraph"
    )
    // If no playable id resolves, the elvis return exits after logging, so the player never opens.
    navController.navigate(Screen.player(resolvedBookId ?: return, startPositionMs))
}

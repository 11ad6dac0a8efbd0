/*
 * Opens the player for a selected book with no start position. The book is first mapped to a
 * playable id through the repository, and the ids are logged.
 */
package com.draroren.librarian.ui.navigation

import androidx.navigation.NavHostController
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.resolvePlayableBookIdForNavigation
import io.github.aakira.napier.Napier

/**
 * Resolves the canonical playable id from user-selected book identity, then navigates
 * to the player.
 */
suspend fun navigateToDetailsPlay(
    book: Book,
    bookRepository: BookRepository,
    navController: NavHostController
) {
    val resolvedBookId = resolvePlayableBookIdForNavigation(book, bookRepository)
    Napier.i(
        "Details Play: requestedId=${book.id}, apiId=${book.apiId}, resolvedPlayableId=$resolvedBookId, title='${book.title}'",
        tag = "LibrarianNavGraph"
    )
    // A null resolved id returns early after logging, so the current screen stays unchanged.
    navController.navigate(Screen.player(resolvedBookId ?: return))
}

/*
 * Publishes the id used for the book details view, resolved through the repository from the book
 * in the current playback info; null is published unchanged.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.ui.util.resolveBookIdForDetails

internal suspend fun ProduceStateScope<Int?>.resolveDetailsBookId(
    bookRepository: BookRepository,
    uiState: State<PlayerUiState>,
) {
    value = resolveBookIdForDetails(
        uiState.value.playbackInfo.book,
        bookRepository,
    )
}

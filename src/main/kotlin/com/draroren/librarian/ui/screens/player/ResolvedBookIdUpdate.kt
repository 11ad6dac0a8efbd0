package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.resolveBookIdForDetails

import kotlinx.coroutines.flow.update

internal suspend fun PlayerViewModel.applyResolvedBookId(book: Book) {
    val resolved = resolveBookIdForDetails(book, bookRepository)
    // update retries on concurrent changes and replaces only detailsBookId.
    _uiState.update {
        it.copy(detailsBookId = resolved)
    }
}

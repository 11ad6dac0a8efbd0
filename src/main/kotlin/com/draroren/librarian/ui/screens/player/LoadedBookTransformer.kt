package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Transforms a PlayerUiState snapshot into a Flow that either observes the loaded book from the
 * repository (when a book ID is present) or emits a single null.  Also resets the
 * [bookConfirmedInDb] ref whenever the loaded-book ID changes.
 */
class LoadedBookTransformer(
    private val lastObservedBookId: Ref.ObjectRef<Int?>,
    private val bookConfirmedInDb: Ref.BooleanRef,
    private val viewModel: PlayerViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<Book?>, state: PlayerUiState) {
        val bookId = state.lastLoadedBook?.id
        // The confirmation is reset on every id change, including to null. A null from the new
        // book's flow before its first row is then not taken for a deletion.
        if (bookId != lastObservedBookId.element) {
            bookConfirmedInDb.element = false
            lastObservedBookId.element = bookId
        }
        // With no loaded book a single null is emitted. Otherwise emitAll suspends until the
        // repository flow completes.
        val bookFlow = bookId?.let { viewModel.bookRepository.observeBook(it) } ?: flowOf(null)
        collector.emitAll(bookFlow)
    }
}

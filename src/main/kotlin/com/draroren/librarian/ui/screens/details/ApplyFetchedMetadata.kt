/*
 * Forwards a fetched metadata result for one book to the enrich view model, adding no logic of its
 * own.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.domain.metadata.GoogleBooksResult
import com.draroren.librarian.domain.model.Book

internal suspend fun applyFetchedMetadata(
    enrichViewModel: EnrichMetadataViewModel,
    book: Book,
    result: GoogleBooksResult
) {
    enrichViewModel.applyMetadata(book, result)
}

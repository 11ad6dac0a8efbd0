/*
 * Suspend wrapper that hands one book to the reconciler's sync and awaits it.
 */
package com.draroren.librarian.ui.screens.library

import com.draroren.librarian.domain.integrity.BookIntegrityReconciler
import com.draroren.librarian.domain.model.Book

internal suspend fun syncBook(
    reconciler: BookIntegrityReconciler,
    book: Book,
) {
    reconciler.sync(book)
}

/*
 * Passes the book to the integrity reconciler's sync call and suspends until it finishes. Any
 * exception reaches the caller.
 */
package com.draroren.librarian.ui.screens.details

import com.draroren.librarian.domain.integrity.BookIntegrityReconciler
import com.draroren.librarian.domain.model.Book

private suspend fun syncBookIntegrity(integrityReconciler: BookIntegrityReconciler, book: Book) {
    integrityReconciler.sync(book)
}

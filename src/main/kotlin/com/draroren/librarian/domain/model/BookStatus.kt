/*
 * Serializable enum of a book's reading progress: not started, reading or finished.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class BookStatus {
    NotStarted,
    Reading,
    Finished,
}

/*
 * Immutable value describing one local entry by name, path and NodeType.
 */
package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.Book

/**
 * Optional fields default to false, null or zero, so callers may omit them.
 */
data class LocalNode(
    val name: String,
    val path: String,
    val type: NodeType,
    val hasLibrarianJson: Boolean = false,
    val inferredBook: Book? = null,
    val sizeBytes: Long = 0,
    val lastModified: Long = 0,
)

/*
 * Serializable snapshot of cached books and when they were last refreshed.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Input without version still decodes, taking the default of 1.
 */
@Serializable
data class LibraryCache(
    val books: List<CachedBookEntry>,
    val lastRefreshedAt: Long,
    val version: Int = 1
)

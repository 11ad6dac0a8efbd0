/*
 * Serializable batch of integer ids and title queries; either list may be missing, defaulting to
 * empty.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BatchRequest(
    val bookIds: List<Int> = emptyList(),
    val queries: List<BatchQuery> = emptyList(),
)

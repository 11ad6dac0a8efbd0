/*
 * Serializable sort direction with exactly two values: ascending and descending.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class SortOrder { ASC, DESC }

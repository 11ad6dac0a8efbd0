/*
 * Enumerates six serializable sort keys, from relevance through duration.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Sort options
 */
@Serializable
enum class SortOption {
  RELEVANCE,
  TITLE,
  AUTHOR,
  DATE_ADDED,
  RATING,
  DURATION
}

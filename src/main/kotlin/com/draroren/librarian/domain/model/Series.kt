package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * Domain model for Series
 */
@Serializable
data class Series(
  val id: Int,
  val name: String,
  val description: String?,
  val bookCount: Int,
  val completedBooks: Int,
  val primaryAuthor: Author?,
  val genres: List<String>,
  val isFavorite: Boolean = false
)

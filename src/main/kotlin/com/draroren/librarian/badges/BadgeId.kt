/*
 * Wraps a badge's string identifier in a serializable value type.
 */
package com.draroren.librarian.badges

import kotlinx.serialization.Serializable

@Serializable
data class BadgeId(
  val value: String,
)

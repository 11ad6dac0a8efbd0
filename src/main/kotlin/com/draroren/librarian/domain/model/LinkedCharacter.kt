/*
 * Immutable value pointing at a character by id, with relationship and notes text that default to
 * empty.
 */
package com.draroren.librarian.domain.model

data class LinkedCharacter(
    val characterId: Int,
    val relationship: String = "",
    val notes: String = ""
)

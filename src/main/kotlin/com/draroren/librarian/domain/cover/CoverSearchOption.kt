package com.draroren.librarian.domain.cover

/**
 * A web search the user can open to find a cover by hand: label, ready-made search URL and a
 * short provider id.
 */
data class CoverSearchOption(
    val name: String,
    val url: String,
    val id: String = "",
)

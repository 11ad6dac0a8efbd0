package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

/**
 * Serializable text-match conditions; a condition left null is not set.
 */
@Serializable
data class TextMatchRule(
    val exact: String? = null,
    val contains: String? = null,
    val notContains: String? = null,
    val startsWith: String? = null,
    val endsWith: String? = null,
    val regex: String? = null,
    val ignoreCase: Boolean = true,
)

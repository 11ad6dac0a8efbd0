/*
 * Holds one kotlinx-serializable skin rule; every field has a default, so a bare SkinRule() is
 * valid.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class SkinRule(
    val id: String? = null,
    val enabled: Boolean = true,
    val priority: Int = 0,
    val criteria: SkinRuleCriteria = SkinRuleCriteria()
)

package com.draroren.librarian.domain.settings

import com.draroren.librarian.domain.player2.SkinRuleCriteria
import kotlinx.serialization.Serializable

/**
 * One of the user's own condition→skin rules: [criteria] mapped to [skinId],
 * with the bookkeeping fields [enabled] and [priority].
 */
@Serializable
data class UserSkinRule(
    val id: String,
    val name: String = "Skin Rule",
    val skinId: String,
    val enabled: Boolean = true,
    val priority: Int = 0,
    val criteria: SkinRuleCriteria = SkinRuleCriteria(),
)

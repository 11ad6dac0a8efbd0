/*
 * Serializable record that turns one rule of one packaged skin on or off.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
data class PackagedSkinRuleOverride(
    val skinId: String,
    val ruleId: String,
    val enabled: Boolean
)

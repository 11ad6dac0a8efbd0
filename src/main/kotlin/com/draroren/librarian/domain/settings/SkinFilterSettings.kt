/*
 * Serializable flags for which skin statuses to show; by default only release is shown, while beta
 * and alpha are hidden.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

@Serializable
data class SkinFilterSettings(
    val showReleaseStatus: Boolean = true,
    val showBetaStatus: Boolean = false,
    val showAlphaStatus: Boolean = false,
)

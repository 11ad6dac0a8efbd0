/*
 * Serializable screen record that pairs an id with a layout, with access defaulting to an empty
 * list.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class SecondaryScreen(
    val id: String,
    val layout: SkinLayouts,
    val access: List<String> = emptyList(),
)

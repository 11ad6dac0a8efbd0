/*
 * Serializable scroll settings; any field missing from the input takes its declared default.
 */
package com.draroren.librarian.domain.player2

import kotlinx.serialization.Serializable

@Serializable
data class ScrollConfig(
    val enabled: Boolean = true,
    val speed: Int = 30,
    val pauseDuration: Long = 2000L,
)

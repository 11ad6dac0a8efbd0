package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * First visible item index and its scroll offset for one screen's list.
 */
@Serializable
data class ScrollPosition(
    val index: Int = 0,
    val offset: Int = 0,
)

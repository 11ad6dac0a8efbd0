/*
 * Serializable record of one device's millisecond position in a book; progress and chapter fields
 * take their defaults when absent.
 */
package com.draroren.librarian.domain.sync

import kotlinx.serialization.Serializable

@Serializable
data class DevicePosition(
    val bookId: Int,
    val deviceId: String,
    val deviceName: String?,
    val positionMs: Long,
    val progressPercentage: Float = 0f,
    val currentChapter: Int? = null,
    val currentChapterName: String? = null,
    val updatedAt: String,
)
